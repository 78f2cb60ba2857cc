// Stand-in for the Paper 1.21.1 API (Bukkit).
package org.bukkit;


public interface World {
    String getName();
    Chunk[] getLoadedChunks();
}
