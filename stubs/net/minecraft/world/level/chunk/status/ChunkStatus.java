// Stand-in for the Minecraft 1.21.1 server (Mojang names).
package net.minecraft.world.level.chunk.status;

public final class ChunkStatus {
    public static final ChunkStatus BIOMES = new ChunkStatus(), FULL = new ChunkStatus();

    private ChunkStatus() {}
}
