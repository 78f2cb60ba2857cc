/*
 * Reads block-state ids of single cells from a server world without loading chunks, keeping the
 * last section read in cachedKey and cached. get packs the section coordinates into a key with
 * BlockBuffer.key and fetches the section again only when that key changes. heightHint uses the
 * chunk's WORLD_SURFACE heightmap, and isLoaded defers to WorldChecks.
 */
package dev.mivovex.mc.world;

import dev.mivovex.core.buffer.BlockBuffer;
import dev.mivovex.core.state.StateSpace;
import dev.mivovex.server.platform.LiveReader;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Reads the loaded part of a world: cells of chunks that are not loaded read as air, and nothing
 * is ever loaded. The last section read is kept until {@link #invalidate}.
 */
public final class McWorldReader implements LiveReader {

    private final ServerLevel world;
    private final McStateSpace states;
    /**
     * get also fetches again while cached is null, so the first call always reads a section.
     */
    private long cachedKey = Long.MIN_VALUE;
    private LevelChunkSection cached;

    public McWorldReader(ServerLevel world, McStateSpace states) {
        this.world = world;
        this.states = states;
    }

    @Override public int get(int x, int y, int z) {
        // A y outside the build range has no section in the chunk, so it is answered before the
        // lookup.
        if (y < world.getMinBuildHeight() || y >= world.getMaxBuildHeight()) return states.air();
        // >> 4 rounds toward negative infinity, and & 15 below gives the matching offset: x = -1
        // is chunk -1, offset 15.
        long key = BlockBuffer.key(x >> 4, y >> 4, z >> 4);
        if (key != cachedKey || cached == null) {
            LevelChunk chunk = world.getChunkSource().getChunkNow(x >> 4, z >> 4);
            // An unloaded chunk leaves the cache as it was.
            if (chunk == null) return states.air();
            cached = chunk.getSection(world.getSectionIndex(y));
            cachedKey = key;
        }
        return Block.getId(cached.getBlockState(x & 15, y & 15, z & 15));
    }

    @Override public StateSpace states() { return states; }

    @Override public int bottomY() { return world.getMinBuildHeight(); }

    @Override public int topYExclusive() { return world.getMaxBuildHeight(); }

    @Override public boolean isLoaded(int chunkX, int chunkZ) { return WorldChecks.isChunkLoaded(world, chunkX, chunkZ); }

    @Override public int heightHint(int x, int z) {
        LevelChunk chunk = world.getChunkSource().getChunkNow(x >> 4, z >> 4);
        // One above the surface, capped at the top cell: a surface of 70 gives 71.
        return chunk == null ? world.getMaxBuildHeight() - 1
                : Math.min(world.getMaxBuildHeight() - 1, chunk.getHeight(Heightmap.Types.WORLD_SURFACE, x & 15, z & 15) + 1);
    }

    @Override public void invalidate() {
        cached = null;
        cachedKey = Long.MIN_VALUE;
    }
}
