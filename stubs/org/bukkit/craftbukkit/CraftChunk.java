// Stand-in for CraftBukkit (Paper 1.21.1 server).
package org.bukkit.craftbukkit;

import org.bukkit.Chunk;
import org.bukkit.World;

public record CraftChunk(World getWorld, int getX, int getZ) implements Chunk {
}
