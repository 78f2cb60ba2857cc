/*
 * Turns an edit mask into a per-cell test, binding its surface rules once and, only for rules that
 * use slope with a world at hand, measuring each tested column's slope from the ground heights of
 * it and its four neighbours.
 */
package dev.mivovex.core.edit;

import dev.mivovex.core.brush.SurfaceScan;
import dev.mivovex.core.mask.EditMask;
import dev.mivovex.core.mask.SurfaceRules;
import dev.mivovex.core.state.StateSpace;
import dev.mivovex.core.world.WorldReader;

import java.util.Objects;

/** Which cells of a region an operation touches: every cell, or those a mask accepts. */
public record CellMask(EditMask mask) {

    /** Every cell. */
    public static final CellMask ANY = new CellMask(EditMask.OFF);

    public CellMask {
        Objects.requireNonNull(mask);
    }

    /** The mask as a test of a cell's state before the write; a null world counts every slope as flat. */
    public CellPredicate bind(StateSpace states, WorldReader world) {
        // An off mask skips binding rules altogether.
        if (mask.isOff()) return CellPredicate.ALWAYS;
        SurfaceRules rules = SurfaceRules.bind(mask, states);
        boolean slope = rules.usesSlope() && world != null;
        return (x, y, z, before) -> rules.test(x, y, z, before, slope ? slope(world, x, z) : 0, world);
    }

    /** The largest step, in blocks, from a column's ground to a loaded neighbour's; 0 without ground. */
    static int slope(WorldReader world, int x, int z) {
        StateSpace states = world.states();
        int top = world.topYExclusive() - 1, bottom = world.bottomY();
        int y = SurfaceScan.scan(world, states, x, z, top, bottom, null);
        if (y == SurfaceScan.NONE) return 0;
        int steepest = 0;
        // Checks +x, -x, +z, -z in turn; unloaded or groundless neighbours are skipped. Ground at
        // 64 with neighbours at 66 and 61 gives 3.
        for (int d = 0; d < 4; d++) {
            int nx = x + (d == 0 ? 1 : d == 1 ? -1 : 0), nz = z + (d == 2 ? 1 : d == 3 ? -1 : 0);
            if (!world.isLoaded(nx >> 4, nz >> 4)) continue;
            int ny = SurfaceScan.scan(world, states, nx, nz, top, bottom, null);
            if (ny != SurfaceScan.NONE) steepest = Math.max(steepest, Math.abs(ny - y));
        }
        return steepest;
    }
}
