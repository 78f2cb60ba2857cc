/*
 * Turns a path into evenly spaced points in two passes. First, polyline converts waypoints to
 * block centres and splits each span into steps. Straight spans get one step, curved spans take
 * points from CatmullRom.at using the neighbouring waypoints, and hanging spans dip by a parabola.
 * The step counts are estimated from span lengths and bounded in total before any point is built.
 * sample then accumulates segment lengths into arc length and walks it with a forward-only segment
 * index, interpolating linearly within each segment. Spacing is therefore measured along the fine
 * polyline rather than along an exact curve.
 */
package dev.mivovex.core.path;

import dev.mivovex.core.BlockPos;

import java.util.ArrayList;
import java.util.List;

/**
 * Samples a {@link PathSpec} at a fixed arc-length spacing. Samples run through block centres: a
 * waypoint at (3, 64, 5) is passed at (3.5, 64.5, 5.5).
 *
 * <p>A path whose last waypoint is its first is closed; its last sample then repeats its first.
 */
public final class PathSampler {

    /** The most samples one path may take. */
    public static final int MAX_SAMPLES = 1 << 18;

    /** Curved spans are measured through this many points per spacing. */
    private static final int FINE = 4;

    private PathSampler() {}

    /** The summed straight distances between the waypoints, a lower bound on the path's length. */
    public static double chordLength(PathSpec path) {
        List<BlockPos> p = path.points();
        double sum = 0;
        for (int i = 1; i < p.size(); i++) sum += distance(centre(p.get(i - 1)), centre(p.get(i)));
        return sum;
    }

    /** Whether the path returns to its first waypoint, having gone somewhere on the way. */
    public static boolean closed(PathSpec path) {
        List<BlockPos> p = path.points();
        // For example, [A, B, A] with A ≠ B is closed. A two-point path is not, and neither is one
        // whose waypoints all coincide.
        return p.size() >= 3 && p.get(0).equals(p.get(p.size() - 1)) && chordLength(path) > 0;
    }

    /**
     * Samples at every {@code spacing} of arc length from the first waypoint, plus one at the last.
     *
     * @throws IllegalArgumentException when the spacing is not positive or the path needs more than
     *     {@link #MAX_SAMPLES} samples
     */
    public static List<PathSample> sample(PathSpec path, double spacing) {
        // !(spacing > 0) also rejects NaN, since every comparison with NaN is false.
        if (!(spacing > 0) || !Double.isFinite(spacing)) throw new IllegalArgumentException("Bad spacing " + spacing);
        List<double[]> line = polyline(path, spacing);
        double length = 0;
        double[] along = new double[line.size()];
        // along[i] is the arc length from the start to polyline point i, with along[0] = 0.
        for (int i = 1; i < line.size(); i++) along[i] = length += distance(line.get(i - 1), line.get(i));
        // Checked before allocating; the +2 covers the first sample and the closing sample.
        if (length / spacing + 2 > MAX_SAMPLES) throw new IllegalArgumentException("Path too long");
        List<PathSample> out = new ArrayList<>((int) (length / spacing) + 2);
        int seg = 0;
        // The 1e-9 tolerance keeps a sample that lands on the end from appearing twice, since the
        // end is added below. With length 10 and spacing 2, samples come at 0, 2, 4, 6 and 8, then
        // 10.
        for (long k = 0; k * spacing < length - 1e-9; k++) {
            double s = k * spacing;
            while (along[seg + 1] < s) seg++;
            double span = along[seg + 1] - along[seg];
            // A zero-length segment from repeated waypoints gives w = 0 instead of dividing by
            // zero.
            double w = span <= 0 ? 0 : (s - along[seg]) / span;
            double[] a = line.get(seg), b = line.get(seg + 1);
            out.add(new PathSample(a[0] + w * (b[0] - a[0]), a[1] + w * (b[1] - a[1]), a[2] + w * (b[2] - a[2]), s));
        }
        double[] last = line.get(line.size() - 1);
        // A zero-length path leaves the loop empty and gets this single sample at 0. For a closed
        // path, this sample repeats the first.
        if (out.isEmpty() || length > 0) out.add(new PathSample(last[0], last[1], last[2], length));
        return out;
    }

    /** The path as a polyline fine enough to measure and interpolate along. */
    private static List<double[]> polyline(PathSpec path, double spacing) {
        List<BlockPos> points = path.points();
        int n = points.size();
        double[][] p = new double[n][];
        for (int i = 0; i < n; i++) p[i] = centre(points.get(i));
        boolean closed = closed(path);
        // The work is bounded before any point is made.
        int[] steps = new int[n - 1];
        double total = 0;
        for (int i = 0; i + 1 < n; i++) {
            double chord = distance(p[i], p[i + 1]);
            // A curve may bulge past its chord, taken here as up to twice it.
            double reach = switch (path.kind()) {
                case STRAIGHT -> 0;
                // For example, a chord of 10 at spacing 2 gives 4 × 2 × 10 / 2 = 40 steps.
                case CURVE -> FINE * 2 * chord / spacing;
                case HANGING -> FINE * (chord + 2 * Math.abs(path.sag())) / spacing;
            };
            // Each span adds 1 for its minimum step. The cap is FINE × MAX_SAMPLES = 1,048,576
            // points.
            total += reach + 1;
            if (total > FINE * MAX_SAMPLES) throw new IllegalArgumentException("Path too long");
            // A straight span gets a single step, which is just its end.
            steps[i] = Math.max(1, (int) Math.ceil(reach));
        }
        List<double[]> line = new ArrayList<>((int) total + 1);
        // The first point is shared; each span adds points up to and including its end, so every
        // waypoint appears once.
        line.add(p[0]);
        for (int i = 0; i + 1 < n; i++) {
            double[] from = p[i], to = p[i + 1];
            // An open path's end spans repeat their own waypoint as the missing neighbour; a closed
            // one wraps round, skipping the repeated first waypoint.
            double[] before = i > 0 ? p[i - 1] : closed ? p[n - 2] : from;
            double[] after = i + 2 < n ? p[i + 2] : closed ? p[1] : to;
            // A span that CatmullRom.straight reports as straight is interpolated linearly even on
            // a curved path.
            boolean curve = path.kind() == PathKind.CURVE && !CatmullRom.straight(before, from, to, after);
            for (int j = 1; j <= steps[i]; j++) {
                double[] q = new double[3];
                // The last step reuses the exact waypoint centre, so rounding never moves a span's
                // end.
                if (j == steps[i]) q = to;
                else if (curve) CatmullRom.at(before, from, to, after, (double) j / steps[i], q);
                else {
                    CatmullRom.lerp(from, to, j, steps[i], q);
                    // A hanging span dips by a parabola, sag blocks at its middle.
                    if (path.kind() == PathKind.HANGING) {
                        double u = (double) j / steps[i];
                        // 4u(1 − u) is 1 at the middle and 0 at both ends. With sag 3 and u =
                        // 0.25, the drop is 4 × 3 × 0.1875 = 2.25. A negative sag raises the span
                        // instead.
                        q[1] -= 4 * path.sag() * u * (1 - u);
                    }
                }
                line.add(q);
            }
        }
        return line;
    }

    private static double[] centre(BlockPos p) {
        return new double[] {p.x() + 0.5, p.y() + 0.5, p.z() + 0.5};
    }

    private static double distance(double[] a, double[] b) {
        double dx = b[0] - a[0], dy = b[1] - a[1], dz = b[2] - a[2];
        // StrictMath gives the same result on every platform, so lengths and sample counts
        // reproduce exactly.
        return StrictMath.sqrt(dx * dx + dy * dy + dz * dz);
    }
}
