package dev.mivovex.paper.perm;

import dev.mivovex.core.Box;
import dev.mivovex.server.perm.ChunkPermits;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Which cells of a region a player may change, per the installed protection plugin.
 *
 * <p>Asked per region, not per block; the answer is a {@link CellTest} evaluated per cell.</p>
 */
public interface Protection {

    /** Which cells of {@code part} the player may change. */
    CellTest cells(ServerPlayer player, ServerLevel world, Box part);

    /** Whether a cell may change. */
    @FunctionalInterface
    interface CellTest extends ChunkPermits.CellTest {
        /**
         * PaperPermissions compares against these exact instances to take the uniform path. Return
         * them for uniform answers; any other test is rasterised.
         */
        CellTest ALLOW = (x, y, z) -> true;
        CellTest DENY = (x, y, z) -> false;

        @Override
        boolean allowed(int x, int y, int z);
    }

    /** Nothing installed: everything is permitted. */
    Protection NONE = new Protection() {
        // Returns the shared ALLOW instance, so every edit takes the uniform path.
        @Override public Protection.CellTest cells(ServerPlayer player, ServerLevel world, Box part) { return Protection.CellTest.ALLOW; }
        @Override public String name() { return "none"; }
    };

    /** The protection's name. */
    String name();
}
