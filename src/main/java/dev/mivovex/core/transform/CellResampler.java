package dev.mivovex.core.transform;

import dev.mivovex.core.BlockPos;

import java.util.Objects;

/**
 * Rebuilds a cuboid's cells where an {@link Orientation} turns them, mapping target cells back to
 * the source cells they take from.
 */
public interface CellResampler {

    /**
     * The source cuboid as a sampler sees it: a state for each cell, and whether that state counts
     * as solid.
     */
    interface SourceCells {
        int state(int x, int y, int z);
        /** Whether a cell in this state counts as solid. */
        boolean solid(int state);
    }

    /** Source cells that are all solid, each reporting state 0. */
    SourceCells ALL = new SourceCells() {
        // Both methods ignore their arguments, so every cell counts as solid whatever state it
        // holds.
        @Override public int state(int x, int y, int z) { return 0; }
        @Override public boolean solid(int state) { return true; }
    };

    /** The orientation's own sampler, taking the nearest source cell. */
    static CellResampler nearest(Orientation orientation, int sx, int sy, int sz) {
        // A null orientation throws here, before any sampler is built. The other two factories
        // check it the same way.
        return Objects.requireNonNull(orientation).sampler(sx, sy, sz);
    }

    /** A sampler that turns by shears. */
    static CellResampler exact(Orientation orientation, int sx, int sy, int sz) {
        // Builds a ShearTurn directly rather than asking the orientation for its sampler.
        return new ShearTurn(Objects.requireNonNull(orientation), sx, sy, sz);
    }

    /** The orientation's own sampler, smoothed. */
    static CellResampler smooth(Orientation orientation, int sx, int sy, int sz) {
        // Wraps the same sampler that nearest returns for these sizes.
        return new SmoothSampler(Objects.requireNonNull(orientation).sampler(sx, sy, sz));
    }

    /** The orientation being applied. */
    Orientation orientation();
    /** The size of the turned cuboid. */
    BlockPos size();
    /** The turned cuboid's offset. */
    BlockPos offset();
    /** The size of the cuboid being turned. */
    BlockPos sourceSize();
    /** Whether a target cell holds anything, writing the source cell it comes from to {@code out}. */
    boolean source(int tx, int ty, int tz, SourceCells cells, int[] out);
    /** The most source cells {@link #takers} can report for one target. */
    int maxTakers();
    /** Writes the source cells a target cell takes from to {@code out} and returns how many. */
    int takers(int tx, int ty, int tz, SourceCells cells, int[] out);
    /**
     * The axis box bounding <code>[minX,maxX] × [minY,maxY] × [minZ,maxZ]</code> after the turn.
     */
    int[] turnedBox(int minX, int minY, int minZ, int maxX, int maxY, int maxZ);
    /** A spot on the source, turned onto the target. */
    void forward(double x, double y, double z, double[] out);
    /** A spot on the target, turned back onto the source. */
    void back(double x, double y, double z, double[] out);
}
