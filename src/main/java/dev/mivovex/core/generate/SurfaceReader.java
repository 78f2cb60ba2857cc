package dev.mivovex.core.generate;

import dev.mivovex.core.brush.SurfaceScan;
import dev.mivovex.core.world.WorldReader;

import java.util.Objects;

/**
 * The ground level of a column, or {@link #NONE} or {@link #UNLOADED} where there is none to read.
 */
@FunctionalInterface
public interface SurfaceReader {

    /** Reads the ground level of a column. */
    int ground(int x, int z);

    /** Whether a ground value is an actual height. */
    static boolean known(int ground) {
        // UNLOADED sits one above NONE, so both stay apart from any real height.
        return ground != NONE && ground != UNLOADED;
    }

    /** Over a world, answering {@link #UNLOADED} for any column that is not loaded. */
    static SurfaceReader of(WorldReader world) {
        Objects.requireNonNull(world);
        return (x, z) -> {
            // The arithmetic shift gives the 16-block chunk and floors negatives, so x = -1 falls
            // in chunk -1.
            if (!world.isLoaded(x >> 4, z >> 4)) {
                return UNLOADED;
            }
            int top = world.topYExclusive() - 1;
            int bottom = world.bottomY();
            // A world with no height range has no ground anywhere.
            if (top < bottom) {
                return NONE;
            }
            return SurfaceScan.scan(
                    world, world.states(), x, z, top, bottom, null);
        };
    }

    /** No ground in the column. */
    int NONE = Integer.MIN_VALUE;

    /** The ground of a column that is not loaded, told apart from {@link #NONE}. */
    int UNLOADED = NONE + 1;
}
