package dev.mivovex.core.generate;

import dev.mivovex.core.BlockPos;
import dev.mivovex.core.path.PathFrame;
import dev.mivovex.core.path.PathKind;
import dev.mivovex.core.path.PathSample;
import dev.mivovex.core.path.PathSampler;
import dev.mivovex.core.path.PathSpec;
import dev.mivovex.core.state.StateSpace;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Extrudes a face along a path: the face's cells form a cross-section that is swept along the
 * sampled curve with {@link SectionSweep}.
 */
public final class PathExtrudeKernel {

    /** Distance between path samples, in blocks. */
    static final double SAMPLE_SPACING = 0.125;

    private PathExtrudeKernel() {}

    public record Spec(FaceCells face, List<BlockPos> points, PathKind kind, double sag,
            boolean followSlope) {

        public Spec {
            Objects.requireNonNull(face);
            Objects.requireNonNull(kind);
            points = List.copyOf(points);
            if (face.isEmpty()) throw new IllegalArgumentException("An empty face");
            // The face's centre leads the path, so it takes one of the 64 places.
            if (points.isEmpty() || points.size() + 1 > PathSpec.MAX_POINTS) {
                throw new IllegalArgumentException("A path needs 1-63 points");
            }
            // Builds the path once so an invalid one fails here.
            path(face, points, kind, sag);
        }

        /** The path: the face's centre first, the points after. */
        public PathSpec path() {
            return path(face, points, kind, sag);
        }

        private static PathSpec path(FaceCells face, List<BlockPos> points, PathKind kind,
                double sag) {
            var all = new ArrayList<BlockPos>(points.size() + 1);
            all.add(face.centre());
            all.addAll(points);
            // Sag matters only for HANGING paths; others get 0.
            return new PathSpec(all, kind, kind == PathKind.HANGING ? sag : 0);
        }
    }

    /**
     * Sweeps the face's cells along the path. Block-entity cells of the face are not extruded and
     * are counted in the result.
     */
    public static GeneratedResult generate(Spec spec, StateSpace states, long maxCells, int bottomY,
            int topYExclusive) {
        Objects.requireNonNull(spec);
        Objects.requireNonNull(states);
        // Block-entity cells are dropped before sweeping; leftOut carries their count.
        var face = spec.face().without(states);
        // A face of only block entities gives an empty source that still reports its count.
        if (face.isEmpty()) return new GeneratedResult(GeneratedSource.empty(), face.leftOut());
        var path = spec.path();
        // Refuse paths whose length alone would need more than maxCells.
        if (PathSampler.chordLength(path) - 1.0 > (double) maxCells / face.size() + 1.0) {
            throw new GeneratedTooLargeException(maxCells);
        }
        List<PathSample> samples;
        try {
            samples = PathSampler.sample(path, SAMPLE_SPACING);
        } catch (IllegalArgumentException tooLong) {
            throw new GeneratedTooLargeException(maxCells);
        }
        var closed = PathSampler.closed(path);
        var n = face.normal();
        // For walls u0 is the normal turned a quarter about Y: n (1,0,0) gives u0 (0,0,1); floors
        // use X.
        var u0 = face.wall() ? new double[] {-n[2], 0, n[0]} : new double[] {1, 0, 0};
        // v0 = u0 × n: up (0,1,0) for that wall, (0,0,1) for an upward floor.
        var v0 = new double[] {u0[1] * n[2] - u0[2] * n[1], u0[2] * n[0] - u0[0] * n[2],
            u0[0] * n[1] - u0[1] * n[0]};
        // Floors keep minimal twist; walls either follow slope or stay upright.
        var frames = !face.wall()
                ? PathFrame.minimalTwist(samples, closed, n, u0)
                : spec.followSlope()
                        ? PathFrame.followSlope(samples, closed, n)
                        : PathFrame.upright(samples, closed, n);
        // Section coordinates: each cell's offset from the face's centre along u0 and v0.
        var centre = face.centre();
        // +0.5 moves block corners to block centres.
        var cx = centre.x() + 0.5;
        var cy = centre.y() + 0.5;
        var cz = centre.z() + 0.5;
        var a = new double[face.size()];
        var b = new double[face.size()];
        var cellStates = new int[face.size()];
        for (var i = 0; i < face.size(); i++) {
            var dx = face.x(i) + 0.5 - cx;
            var dy = face.y(i) + 0.5 - cy;
            var dz = face.z(i) + 0.5 - cz;
            a[i] = dx * u0[0] + dy * u0[1] + dz * u0[2];
            b[i] = dx * v0[0] + dy * v0[1] + dz * v0[2];
            cellStates[i] = face.state(i);
        }
        var section = new SectionSweep.Section(a, b, cellStates);
        // Every cell of the original face, block entities included, is marked for the sweep.
        var own = spec.face().index();
        var length = samples.get(samples.size() - 1).along();
        var reference = face.wall() ? n : null;
        var source = SectionSweep.sweep(samples, frames, closed, new SectionSweep.Section[] {section},
                along -> 0, 0.75, length + 0.25, reference, face.wall(), states,
                (x, y, z) -> own.get(FaceCells.key(x, y, z)) >= 0, maxCells, bottomY, topYExclusive);
        return new GeneratedResult(source, face.leftOut());
    }

}
