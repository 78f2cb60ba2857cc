/*
 * Carries state across the steps of one stroke. It holds per-column heightmap records keyed by
 * packed x and z, and a cached filter binding that is reused while the mask and state space stay
 * the same. It also holds the flatten plane that the first FLATTEN step fixes.
 */
package dev.mivovex.core.brush;

import dev.mivovex.core.state.StateSpace;
import dev.mivovex.core.world.WorldReader;

import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;

/** What lives for one stroke: per-column heightmap records, the bound surface filter, the flatten plane. */
public final class StrokeState {

    private final Long2LongOpenHashMap heightmap = new Long2LongOpenHashMap();
    private SurfaceMask boundMask;
    private StateSpace boundStates;
    private ColumnFilter.Bound bound;
    private SurfacePlane plane;

    public StrokeState() {
        // MIN_VALUE marks an untouched column, so a real packed record must never equal it.
        heightmap.defaultReturnValue(Long.MIN_VALUE);
    }

    /** A column's packed base and goal, or {@link Long#MIN_VALUE} when the stroke has not touched it. */
    public long heightmapColumn(int x, int z) {
        return heightmap.get(column(x, z));
    }

    public void setHeightmapColumn(int x, int z, long packedBaseAndGoal) {
        heightmap.put(column(x, z), packedBaseAndGoal);
    }

    /** The filter of a surface mask on a world, never null; the binding is kept for the stroke. */
    public ColumnFilter filter(SurfaceMask mask, StateSpace states, WorldReader world) {
        // Rebinding happens only when the mask or state space is a different object (identity, not
        // equals), so the rules are not resolved again on every step.
        if (bound == null || mask != boundMask || states != boundStates) {
            bound = ColumnFilter.bind(mask, states);
            boundMask = mask;
            boundStates = states;
        }
        return bound.on(world);
    }

    /** The flatten plane the stroke's first step chose, or null before. */
    SurfacePlane plane() {
        return plane;
    }

    void plane(SurfacePlane plane) {
        this.plane = plane;
    }

    private static long column(int x, int z) {
        // x fills the high 32 bits and z the low 32; z is masked so that a negative z cannot spill
        // its sign bits over x.
        return (long) x << 32 | (z & 0xFFFFFFFFL);
    }
}
