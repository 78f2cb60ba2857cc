/*
 * Queues a block-light recheck for every cell of one section, for use after writes that bypass the
 * world's own light updates.
 */
package dev.mivovex.mc.world;

import dev.mivovex.core.buffer.SectionBuffer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.lighting.LevelLightEngine;

/**
 * Relights a section after direct writes, through the server's light engine queue.
 */
public final class Relighter {

    private Relighter() {}

    /** Queues a light check for every cell of a loaded section; returns how many were queued. */
    public static int relightSection(ServerLevel world, int sx, int sy, int sz) {
        int index = world.getSectionIndexFromSectionY(sy);
        if (index < 0 || index >= world.getSectionsCount() || !WorldChecks.isChunkLoaded(world, sx, sz)) return 0;
        LevelLightEngine light = world.getChunkSource().getLightEngine();
        // The cell index i holds x in bits 0-3, z in bits 4-7 and y above them: i = 0x123 gives x
        // 3, z 2, y 1.
        for (int i = 0; i < SectionBuffer.CELLS; i++) light.checkBlock(new BlockPos(sx << 4 | i & 15, sy << 4 | i >> 8, sz << 4 | i >> 4 & 15));
        return SectionBuffer.CELLS;
    }
}
