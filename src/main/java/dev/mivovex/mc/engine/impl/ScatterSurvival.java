/*
 * Reports whether a scattered block state would survive where it is planned, using the game's own
 * survival check against a loaded-only view of the world. The returned check assumes the state
 * into its cell for the length of one call.
 */
package dev.mivovex.mc.engine.impl;

import dev.mivovex.core.scatter.ScatterPlanner;
import dev.mivovex.mc.world.McStateSpace;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Whether a scattered state would stay where it is planned: the game's own survival rule, asked of
 * a loaded-only view of the world with the state assumed in its cell.
 */
final class ScatterSurvival {

    private ScatterSurvival() {}

    /**
     * Builds the check once per planning run and shares one view, one resolved-state map and one
     * mutable position across every call to it. blockStates lists the state ids to resolve before
     * the first call.
     */
    static ScatterPlanner.SurvivalCheck survivalCheck(McStateSpace states, ServerLevel world, int[] blockStates) {
        LoadedOnlyView view = new LoadedOnlyView(world);
        // The states the rules draw from are resolved once; others are resolved as they come.
        Int2ObjectOpenHashMap<BlockState> resolved = new Int2ObjectOpenHashMap<>();
        for (int state : blockStates) resolved.put(state, states.state(state));
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Each call fills the shared position, assumes the state into the view and asks the block
        // whether it can survive there.
        return (x, y, z, state) -> {
            BlockState block = resolved.computeIfAbsent(state, states::state);
            pos.set(x, y, z);
            view.assume(pos, block);
            try {
                return block.canSurvive(view, pos);
            } finally {
                view.forget();
            }
        };
    }
}
