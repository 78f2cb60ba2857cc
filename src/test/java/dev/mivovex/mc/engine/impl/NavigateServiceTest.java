/*
 * Builds a level with only chunk 0,0 loaded and stands a viewer at 0.5, 101.6, 0.5. It places a
 * two-high stone wall at x 5 and one stone at x 6 just past it. It then asks NavigateService.spot
 * where each mode lands when looking east. JUMP must stop on top of the wall, and THROUGH must
 * stop on the cell above the floor past the wall. Looking west into chunk -1,0 must give the
 * UNLOADED marker without loading that chunk.
 */
package dev.mivovex.mc.engine.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import dev.mivovex.protocol.v2.C2S;
import dev.mivovex.protocol.v2.NavigateMode;

import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NavigateServiceTest {

    @TempDir
    Path dir;

    @Test
    void jumpLandsOnTheBlockHitAndThroughPastTheWall() {
        ServerLevel world = new MinecraftServer(dir).createLevel("world", Level.OVERWORLD);
        world.getChunk(0, 0);
        // a wall two high at x 5, a floor cell just past it
        for (BlockPos pos : new BlockPos[] {new BlockPos(5, 100, 0), new BlockPos(5, 101, 0), new BlockPos(6, 100, 0)}) {
            world.setBlock(pos, Blocks.STONE.defaultBlockState(), 3);
        }
        LoadedOnlyView view = new LoadedOnlyView(world);
        // In Minecraft yaw -90 faces +x (east) and yaw 90 faces -x (west). The wall cells at y 100
        // and 101 make JUMP land on y 102 above them.
        assertEquals(new BlockPos(5, 102, 0), NavigateService.spot(view, world, east(NavigateMode.JUMP, -90)));
        assertEquals(new BlockPos(6, 101, 0), NavigateService.spot(view, world, east(NavigateMode.THROUGH, -90)));
        // west lies in a chunk that is not loaded
        assertSame(NavigateService.UNLOADED, NavigateService.spot(view, world, east(NavigateMode.JUMP, 90)));
        // Chunk -1,0 is still absent afterwards, so the lookup through LoadedOnlyView did not load
        // it.
        assertNull(world.getChunkSource().getChunkNow(-1, 0));
    }

    private static C2S.Navigate east(NavigateMode mode, float yaw) {
        return new C2S.Navigate(mode, 0.5, 101.6, 0.5, yaw, 0, 32);
    }
}
