/*
 * Exercises PathSampler, which turns a PathSpec of block waypoints into PathSample points at a
 * fixed spacing. Each sample's x, y and z sit at block centres (the coordinate plus 0.5), and
 * along measures the distance from the first sample. The tests cover straight polylines, closed
 * curves, hanging spans that sag, and the guards on bad specs and oversized sample counts.
 */
package dev.mivovex.core.path;

import static org.junit.jupiter.api.Assertions.*;

import dev.mivovex.core.BlockPos;

import java.util.List;

import org.junit.jupiter.api.Test;

class PathSamplerTest {

    /**
     * The PathSpec constructor itself throws IllegalArgumentException for a single point or a NaN
     * sag, as the last test expects.
     */
    private static PathSpec path(PathKind kind, double sag, BlockPos... points) {
        return new PathSpec(List.of(points), kind, sag);
    }

    @Test
    void straightSamplesRunThroughBlockCentresAtTheSpacing() {
        PathSpec line = path(PathKind.STRAIGHT, 0, new BlockPos(0, 0, 0), new BlockPos(3, 0, 0), new BlockPos(3, 0, 2));
        // The chord length sums the straight legs: 3 along x plus 2 along z gives 5.
        assertEquals(5, PathSampler.chordLength(line), 1e-12);
        List<PathSample> samples = PathSampler.sample(line, 0.5);
        // 0, 0.5, ..., 4.5, then the end at 5.
        assertEquals(11, samples.size());
        for (int i = 0; i < samples.size(); i++) assertEquals(i * 0.5, samples.get(i).along(), 1e-9);
        assertEquals(new PathSample(0.5, 0.5, 0.5, 0), samples.get(0));
        // Sample 7 lies 3.5 along the path, which is 3 to the corner plus 0.5 up the z leg, so z
        // is 0.5 + 0.5 = 1.0 at x 3.5.
        assertEquals(new PathSample(3.5, 0.5, 1.0, 3.5), samples.get(7));
        assertEquals(new PathSample(3.5, 0.5, 2.5, 5), samples.get(10));
        assertFalse(PathSampler.closed(line));
    }

    @Test
    void closedPathsRepeatTheirFirstSampleAndCurvesPassTheirWaypoints() {
        BlockPos a = new BlockPos(0, 0, 0), b = new BlockPos(8, 0, 0), c = new BlockPos(8, 0, 8);
        PathSpec loop = path(PathKind.CURVE, 0, a, b, c, a);
        assertTrue(PathSampler.closed(loop));
        // Repeating a single point does not make a path closed.
        assertFalse(PathSampler.closed(path(PathKind.CURVE, 0, a, a, a)));
        List<PathSample> samples = PathSampler.sample(loop, 0.25);
        PathSample first = samples.get(0), last = samples.get(samples.size() - 1);
        assertEquals(List.of(first.x(), first.y(), first.z()), List.of(last.x(), last.y(), last.z()));
        // The curve bulges between waypoints, so its sampled length exceeds the straight chord of
        // the loop.
        assertTrue(last.along() > PathSampler.chordLength(loop));
        // Some sample lies within a spacing of waypoint b's centre.
        assertTrue(samples.stream().anyMatch(s -> Math.hypot(s.x() - 8.5, s.z() - 0.5) < 0.25));
    }

    @Test
    void hangingSpansDipBySagAtTheirMiddle() {
        PathSpec rope = path(PathKind.HANGING, 3, new BlockPos(0, 10, 0), new BlockPos(10, 10, 0));
        List<PathSample> samples = PathSampler.sample(rope, 0.125);
        // Both ends sit at y 10.5, and a sag of 3 brings the middle down to 7.5. The 0.01
        // tolerance allows for the spacing not landing exactly on the midpoint.
        double lowest = samples.stream().mapToDouble(PathSample::y).min().orElseThrow();
        assertEquals(7.5, lowest, 0.01);
        assertEquals(10.5, samples.get(samples.size() - 1).y(), 1e-12);
    }

    @Test
    void refusesBadPathsAndTooManySamples() {
        BlockPos a = new BlockPos(0, 0, 0);
        assertThrows(IllegalArgumentException.class, () -> path(PathKind.STRAIGHT, 0, a));
        assertThrows(IllegalArgumentException.class, () -> path(PathKind.HANGING, Double.NaN, a, a));
        // A 100000-block line at spacing 0.125 would need about 800000 samples, and the sampler
        // refuses it. The curve below has a chord of about 72426 blocks, roughly 579000 samples,
        // and is refused as well.
        assertThrows(IllegalArgumentException.class, () -> PathSampler.sample(
                path(PathKind.STRAIGHT, 0, a, new BlockPos(100_000, 0, 0)), 0.125));
        assertThrows(IllegalArgumentException.class, () -> PathSampler.sample(
                path(PathKind.CURVE, 0, a, new BlockPos(30_000, 0, 0), new BlockPos(0, 0, 30_000)), 0.125));
    }
}
