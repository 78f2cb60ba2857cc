// Stand-in for the Paper 1.21.1 API (Bukkit).
package org.bukkit;

public interface Chunk {
    int getX();
    int getZ();
    World getWorld();
}
