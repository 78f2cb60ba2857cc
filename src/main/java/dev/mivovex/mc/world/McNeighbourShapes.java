/*
 * Recomputes a block state's connection shape by passing it through the game's own updateShape
 * once per direction, each result feeding the next, with the neighbour states taken from a
 * WorldReader rather than the live world. Handles go in and out as global state ids through
 * McStateSpace, and the ServerLevel only serves as the level context given to the shape updates.
 */
package dev.mivovex.mc.world;

import dev.mivovex.core.edit.NeighbourShapes;
import dev.mivovex.core.world.WorldReader;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Reshapes a state to its neighbours (stairs, fences, walls, panes ...) with the blocks' own shape
 * updates, the six neighbours read through the given reader.
 */
public final class McNeighbourShapes implements NeighbourShapes {

    private static final Direction[] DIRECTIONS = Direction.values();

    private final ServerLevel world;
    private final McStateSpace states;

    public McNeighbourShapes(ServerLevel world, McStateSpace states) {
        this.world = world;
        this.states = states;
    }

    @Override public int reshape(int x, int y, int z, int state, WorldReader reader) {
        BlockState shaped = states.state(state);
        BlockPos pos = new BlockPos(x, y, z);
        for (Direction d : DIRECTIONS) {
            int nx = x + d.getStepX(), ny = y + d.getStepY(), nz = z + d.getStepZ();
            // Neighbours above or below the reader's height range, or in a chunk it has not
            // loaded, are skipped, so the state keeps whatever shape it had on that side.
            if (ny < reader.bottomY() || ny >= reader.topYExclusive() || !reader.isLoaded(nx >> 4, nz >> 4)) continue;
            try {
                shaped = shaped.updateShape(d, states.state(reader.get(nx, ny, nz)), world, pos, new BlockPos(nx, ny, nz));
            } catch (RuntimeException thirdParty) {
                // A block whose update fails keeps the shape it has so far.
            }
        }
        return Block.getId(shaped);
    }
}
