package dev.mivovex.mc.engine.impl;

import dev.mivovex.core.scatter.ScatterPlanner;
import dev.mivovex.mc.world.McStateSpace;
import dev.mivovex.server.engine.TinkerService;
import dev.mivovex.server.engine.impl.EngineEditService;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Factory for MC-side engine internals: the scatter survival check and the
 * edit-backed tinker service, returned as core types.
 */
public final class PaperEngineParts {
    /**
     * Static factory only; it has no instances.
     */
    private PaperEngineParts() {}

    /**
     * The block state ids are passed unchanged to the MC-side survival check.
     */
    public static ScatterPlanner.SurvivalCheck survivalCheck(McStateSpace states, ServerLevel world, int[] blockStates) {
        return ScatterSurvival.survivalCheck(states, world, blockStates);
    }

    /**
     * Returned as the core TinkerService type, so callers never name the MC-side TinkerEdits
     * class.
     */
    public static TinkerService<ServerPlayer> tinker(EngineEditService<ServerPlayer, ServerLevel> edits, McHost host) {
        return new TinkerEdits(edits, host);
    }
}
