package dev.mivovex.core.path;

/**
 * Centripetal Catmull-Rom - a smooth curve through all the authored waypoints.
 *
 * <p>Centripetal (alpha = 0.5) is the variant that cannot cusp or self-intersect, so a run never
 * folds back on itself even through a tight corner.
 *
 * {@snippet :
 * CatmullRom.at(before, here, next, after, 0.5, segment);  // halfway along this run
 * CatmullRom.straight(before, here, next, after);          // whether this run is a straight line
 * }
 */
public final class CatmullRom {

    /** Centripetal - alpha = 0 is the uniform variant and alpha = 1 the chordal one. */
    public static final double ALPHA = 0.5;

    /**
     * Waypoints closer than this are the same point: the tangent there is undefined and the segment
     * collapses, so the curve holds the point instead of dividing by it.
     */
    static final double SAME_POINT = 1e-9;

    private CatmullRom() {}

    /** The curve point on the {@code from}-{@code to} segment at {@code u} - 0 is {@code from}, 1 is {@code to}. */
    public static void at(double[] before, double[] from, double[] to, double[] after, double u, double[] out) {
        // Every array must hold at least out.length entries; out sets how many axes are written,
        // while the distances read each point's full length.
        int dim = out.length;
        double ab = distance(before, from);
        double bc = distance(from, to);
        double cd = distance(to, after);

        // A degenerate segment is a point and its tangent is undefined - the curve holds the point.
        if (bc < SAME_POINT) {
            System.arraycopy(from, 0, out, 0, dim);
            return;
        }

        // Knot intervals are the square roots of the point distances, which is what makes the
        // spacing centripetal.
        double sa = StrictMath.sqrt(ab), sb = StrictMath.sqrt(bc), sc = StrictMath.sqrt(cd);

        // Hermite form, which is algebraically the Barry-Goldman recursion with the knots cancelled.
        double u2 = u * u, u3 = u2 * u;
        // At u = 0.5 the four weights are 0.5, 0.125, 0.5 and -0.125, so the midpoint is the chord
        // midpoint nudged by the two end tangents.
        double h00 = 2 * u3 - 3 * u2 + 1;
        double h10 = u3 - 2 * u2 + u;
        double h01 = -2 * u3 + 3 * u2;
        double h11 = u3 - u2;

        for (int i = 0; i < dim; i++) {
            double chord = (to[i] - from[i]) / sb;
            // A duplicated neighbour has no direction of its own, so the tangent on that side falls
            // back to the chord.
            double m1 = ab < SAME_POINT ? chord
                    : (from[i] - before[i]) / sa - (to[i] - before[i]) / (sa + sb) + chord;
            double m2 = cd < SAME_POINT ? chord
                    : chord - (after[i] - from[i]) / (sb + sc) + (after[i] - to[i]) / sc;
            // The tangents are per unit of knot, so scaling them by sb makes them per unit of u
            // over this segment.
            out[i] = h00 * from[i] + h10 * sb * m1 + h01 * to[i] + h11 * sb * m2;
        }
    }

    /**
     * Whether this run is a straight line - the steps into and out of it are both parallel to its
     * chord and point the same way along it.
     *
     * <p>That is read from the points alone rather than carried on the segment.
     */
    public static boolean straight(double[] before, double[] from, double[] to, double[] after) {
        int dim = from.length;
        double[] chord = new double[dim];
        double[] toward = new double[dim];
        double[] away = new double[dim];
        for (int i = 0; i < dim; i++) {
            chord[i] = to[i] - from[i];
            toward[i] = from[i] - before[i];
            away[i] = after[i] - to[i];
        }
        // The test is exact, with no tolerance. A zero-length step in or out makes every cross
        // term and dot zero, so a duplicated neighbour still counts as straight.
        return parallel(chord, toward) && parallel(chord, away)
                && dot(chord, toward) >= 0 && dot(chord, away) >= 0;
    }

    /** Where step {@code step} of {@code steps} stands along a straight run from {@code from} to {@code to}. */
    public static void lerp(double[] from, double[] to, long step, long steps, double[] out) {
        // steps must be positive. Step 1 of 4 from 0 to 8 gives (0 * 3 + 8 * 1) / 4 = 2.
        for (int i = 0; i < out.length; i++) out[i] = (from[i] * (steps - step) + to[i] * step) / steps;
    }

    private static boolean parallel(double[] a, double[] b) {
        for (int i = 0; i < a.length; i++)
            for (int j = i + 1; j < a.length; j++)
                if (a[i] * b[j] - a[j] * b[i] != 0) return false;
        return true;
    }

    private static double dot(double[] a, double[] b) {
        double sum = 0;
        for (int i = 0; i < a.length; i++) sum += a[i] * b[i];
        return sum;
    }

    private static double distance(double[] a, double[] b) {
        double sum = 0;
        for (int i = 0; i < a.length; i++) {
            double d = b[i] - a[i];
            sum += d * d;
        }
        return StrictMath.sqrt(sum);
    }
}
