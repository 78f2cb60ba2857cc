// Stand-in for the Paper 1.21.1 API (Bukkit).
package org.bukkit;

import java.util.UUID;

public interface World {
    String getName();
    UUID getUID();
    Chunk[] getLoadedChunks();
}
