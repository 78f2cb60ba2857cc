package dev.mivovex.core.generate;

import dev.mivovex.core.BlockPos;
import dev.mivovex.core.path.PathFrame;
import dev.mivovex.core.path.PathKind;
import dev.mivovex.core.path.PathSample;
import dev.mivovex.core.path.PathSampler;
import dev.mivovex.core.path.PathSpec;
import dev.mivovex.core.state.StateFlags;
import dev.mivovex.core.state.StateSpace;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Sweeps a block profile along a path, cutting the profile into slices along its forward axis and laying one slice
 * per step along the path.
 */
public final class SweepKernel {

    /** The most cells a profile may hold. */
    public static final int MAX_PROFILE_CELLS = 32_768;

    /** The spacing of the path samples, in blocks. */
    static final double SAMPLE_SPACING = 0.125;

    private SweepKernel() {}

    /** A block profile as parallel coordinate and state arrays. */
    public record Profile(int[] xs, int[] ys, int[] zs, int[] states) {
        public Profile(int[] xs, int[] ys, int[] zs, int[] states) {
            // The arrays are cloned before checking, so later writes to the caller's arrays cannot
            // reach the profile.
            xs = xs.clone();
            ys = ys.clone();
            zs = zs.clone();
            states = states.clone();
            if (ys.length != xs.length || zs.length != xs.length || states.length != xs.length)
                throw new IllegalArgumentException("Uneven profile");
            if (xs.length > MAX_PROFILE_CELLS) throw new IllegalArgumentException(
                    "A profile holds at most " + MAX_PROFILE_CELLS + " blocks");
            this.xs = xs;
            this.ys = ys;
            this.zs = zs;
            this.states = states;
        }

        /** The number of cells. */
        public int size() {return xs.length;}
    }

    /**
     * What to sweep, together with the path it is swept along.
     *
     * @param profile     the cross-section to sweep
     * @param points      the waypoints the path passes through
     * @param kind        the kind of path that joins them
     * @param sag         how far a hanging path sags; ignored for other kinds
     * @param followSlope whether the cross-section tilts with the slope of the path
     */
    public record Spec(
            Profile profile,
            List<BlockPos> points,
            PathKind kind,
            double sag,
            boolean followSlope) {
        public Spec {
            Objects.requireNonNull(profile);
            Objects.requireNonNull(kind);
            // List.copyOf rejects a null list or a null point.
            points = List.copyOf(points);
            // Validate the path eagerly, so a bad point surfaces here rather than on the first generate call.
            new PathSpec(points, kind, kind == PathKind.HANGING ? sag : 0.0);
        }

        /** The path this sweep runs along, with the sag applied for a hanging path and nothing for the rest. */
        public PathSpec path() {
            return new PathSpec(points, kind, kind == PathKind.HANGING ? sag : 0.0);
        }
    }

    /**
     * Sweeps the spec&rsquo;s profile along its path.
     *
     * @param spec          the profile and its path
     * @param states        the states the profile is drawn in
     * @param maxCells      the most cells the result may hold
     * @param bottomY       the lowest layer that may be written
     * @param topYExclusive one above the highest
     */
    public static GeneratedResult generate(Spec spec, StateSpace states, long maxCells, int bottomY, int topYExclusive) {
        Objects.requireNonNull(spec);
        Objects.requireNonNull(states);
        Profile profile = spec.profile();
        // Air cells are skipped; block-entity cells are left out and counted.
        List<int[]> kept = new ArrayList<>(profile.size());
        long leftOut = 0;
        for (int i = 0; i < profile.size(); i++) {
            int state = profile.states()[i];
            int flags = states.flags(state);
            if (!StateFlags.has(flags, StateFlags.AIR)) {
                if (StateFlags.has(flags, StateFlags.BLOCK_ENTITY)) {
                    leftOut++;
                } else {
                    kept.add(new int[] {profile.xs()[i], profile.ys()[i], profile.zs()[i], state});
                }
            }
        }
        // With nothing left to draw, the result is empty but still reports the cells left out.
        if (kept.isEmpty()) {
            return new GeneratedResult(GeneratedSource.empty(), leftOut);
        }
        PathSpec path = spec.path();
        List<PathSample> samples;
        try {
            samples = PathSampler.sample(
                    path, SAMPLE_SPACING);
        } catch (IllegalArgumentException tooLong) {
            // Any IllegalArgumentException from sampling is reported as an oversized result.
            throw new GeneratedTooLargeException(maxCells);
        }
        boolean closed = PathSampler.closed(path);
        int[] min = {Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE};
        int[] max = {Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE};
        for (int[] c : kept) {
            for (int k = 0; k < 3; k++) {
                min[k] = Math.min(min[k], c[k]);
                max[k] = Math.max(max[k], c[k]);
            }
        }
        // The profile's forward axis: its longer horizontal side, or on a tie the one nearer the path's first heading.

        double[] first = heading(samples);
        int sizeX = max[0] - min[0] + 1;
        int sizeZ = max[2] - min[2] + 1;
        // The forward axis is X when the X extent is smaller. For example, a profile 3 wide in X
        // and 5 in Z gets 3 slices along X. Ties go to the axis the first heading leans on more,
        // and X wins a tie in the heading too.
        boolean alongX = sizeX < sizeZ || (sizeX == sizeZ && StrictMath.abs(first[0]) >= StrictMath.abs(first[2]));
        // A zero heading component counts as positive.
        int sign = (alongX ? first[0] : first[2]) >= 0 ? 1 : -1;
        double[] forward = alongX ? new double[] {sign, 0, 0} : new double[] {0, 0, sign};
        // right is forward turned a quarter: +X forward gives right (0, +1) and +Z gives (-1, 0).
        int rightX = (int) -forward[2];
        int rightZ = (int) forward[0];
        // The lateral anchor is the middle of the profile's footprint, rounded up.
        int anchorX = (int) Math.floorDiv((long) min[0] + max[0] + 1L, 2L);
        int anchorZ = (int) Math.floorDiv((long) min[2] + max[2] + 1L, 2L);
        int depth = alongX ? sizeX : sizeZ;
        // Each cell goes to the slice at its depth along the forward axis.
        List<List<int[]>> bySlice = new ArrayList<>(depth);
        for (int i = 0; i < depth; i++) {
            bySlice.add(new ArrayList<>());
        }
        for (int[] c : kept) {
            // Slice 0 is always the rear face relative to forward, whichever sign forward has, and
            // slices run 0 to depth-1.
            int slice = alongX
                    ? sign > 0 ? c[0] - min[0] : max[0] - c[0]
                    : sign > 0 ? c[2] - min[2] : max[2] - c[2];
            bySlice.get(slice).add(c);
        }
        SectionSweep.Section[] sections = new SectionSweep.Section[depth];
        for (int i = 0; i < depth; i++) {
            List<int[]> cells = bySlice.get(i);
            double[] lateral = new double[cells.size()];
            double[] heights = new double[cells.size()];
            int[] cellStates = new int[cells.size()];
            for (int k = 0; k < cells.size(); k++) {
                int[] c = cells.get(k);
                lateral[k] = (c[0] - anchorX) * rightX + (c[2] - anchorZ) * rightZ;
                // Heights count from 1 at the profile's lowest layer.
                heights[k] = c[1] - min[1] + 1;
                cellStates[k] = c[3];
            }
            sections[i] = new SectionSweep.Section(lateral, heights, cellStates);
        }
        List<PathFrame.Frame> frames =
                spec.followSlope()
                        ? PathFrame.followSlope(
                        samples, closed, forward)
                        : PathFrame.upright(
                        samples, closed, forward);
        double length = samples.get(samples.size() - 1).along();
        // A quarter block of margin at each end of the path.
        double from = -0.25;
        // The slice is chosen by rounding along and wrapping it by depth, so the profile repeats
        // every depth blocks. With depth 3, along 4.6 gives 5, which wraps to 2. floorMod keeps
        // negatives in range: along -0.6 gives -1, which wraps to 2.
        GeneratedSource source = SectionSweep.sweep(samples, frames, closed, sections, along -> Math.floorMod((long) StrictMath.floor(along + 0.5), depth), from, length + 0.25, forward, true, states, null, maxCells, bottomY, topYExclusive);
        return new GeneratedResult(source, leftOut);
    }

    private static double[] heading(List<PathSample> samples) {
        return PathFrame.firstHeading(PathFrame.tangents(samples, false), null);
    }
}
