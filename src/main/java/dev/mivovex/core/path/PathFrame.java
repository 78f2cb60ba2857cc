package dev.mivovex.core.path;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The orientation frame riding a {@link PathSample} - pure vector maths.
 *
 * <p>Three constructions, one per {@link Mode}:
 * <ul>
 *   <li>{@code UPRIGHT} - horizontal frame: {@code t} follows the flattened {@code (dx,dz)} heading;
 *       {@code u} is horizontal and perpendicular to the heading; {@code v} is fixed world up.</li>
 *   <li>{@code FOLLOW_SLOPE} - {@code t} is the full 3D unit tangent; {@code u} stays horizontal and
 *       perpendicular to the heading; {@code v} is {@code u × t} so the strip pitches with the slope.</li>
 *   <li>{@link Mode#MINIMAL_TWIST} - {@code t} is the tangent derived from the travelled points via
 *       {@link #tangents}. The {@code u}/{@code v} pair is <em>accumulated</em> rather than reconstructed
 *       at every step: {@link #minimalTwist} transports the reference vector along the curve with the
 *       double-reflection method (Wang et al., "Computation of Rotation Minimizing Frames"), seeded at
 *       the first {@code t} by the smallest turn into the reference.</li>
 * </ul>
 */
public final class PathFrame {

    /** Degenerate-vector floor. */
    private static final double EPSILON = 1e-9;
    /** The shortest horizontal part a vector may have and still give a heading. */
    private static final double FLAT = 1e-6;
    /** A tangent whose horizontal part is at least this long is level enough to name a heading. */
    public static final double STEEP = 0.5;

    private PathFrame() {}

    /** The orientation construction of a path. */
    public enum Mode {
        /** No roll or pitch - {@code u} held level and {@code v} world up. */
        UPRIGHT,
        /** The tangent pitches with the slope while {@code u} stays level. */
        FOLLOW_SLOPE,
        /** The rotation-minimising frame described above. */
        MINIMAL_TWIST
    }

    /**
     * One orientation frame along the curve.
     *
     * @param x center x
     * @param y center y
     * @param z center z
     * @param along arc-length coordinate, matches the {@link PathSample#along()} this frame rides
     * @param tx,ty,tz unit tangent (direction of travel)
     * @param ux,uy,uz unit side vector - perpendicular to {@code t}
     * @param vx,vy,vz unit vector perpendicular to {@code t} and {@code u}
     */
    public record Frame(double x, double y, double z, double along,
                        double tx, double ty, double tz,
                        double ux, double uy, double uz,
                        double vx, double vy, double vz) {

        /** Writes the world point at {@code (u, v, offset)} in this frame's bases into {@code out[0..2]}. */
        public void point(double u, double v, double offset, double[] out) {
            // offset moves along the tangent, so point(0, 0, 1, out) lands one unit ahead of the
            // centre.
            out[0] = x + u * ux + v * vx + offset * tx;
            out[1] = y + u * uy + v * vy + offset * ty;
            out[2] = z + u * uz + v * vz + offset * tz;
        }
    }

    /**
     * The side directions of a square cross-section around the tangent: the level {@code u}
     * perpendicular to the heading, falling back to world {@code +x} when the tangent is vertical, then
     * {@code v = u x t}.
     */
    public static double[] square(double tx, double ty, double tz) {
        // (-tz, tx) is the heading turned a quarter in the level plane, so u is perpendicular to
        // t. With t unit, v = u x t is unit as well.
        double ux = -tz, uz = tx;
        double horizontal = StrictMath.sqrt(ux * ux + uz * uz);
        if (horizontal < EPSILON) { ux = 1; uz = 0; }
        else { ux /= horizontal; uz /= horizontal; }
        // Six entries: u in the first three, v in the last three.
        return new double[] { ux, 0, uz,  -uz * ty, uz * tx - ux * tz, ux * ty };
    }

    /**
     * Per-sample travel tangent. Each tangent is the normalised {@code (p[i+1] - p[i-1])}; an open
     * path's endpoints use one-sided differences. Degenerate (zero-length) differences fall back to the
     * nearest non-zero neighbour, then to world {@code +x} for an entirely-degenerate path.
     */
    public static double[][] tangents(List<PathSample> samples, boolean closed) {
        int n = samples.size();
        double[][] result = new double[n][];
        for (int i = 0; i < n; i++) {
            int prev = i - 1, next = i + 1;
            if (closed) {
                // A closed path repeats its first sample as its last, so the wrap skips that copy:
                // sample 0 looks back to n - 2 and sample n - 1 looks forward to 1.
                prev = i == 0 ? n - 2 : prev;
                next = i == n - 1 ? 1 : next;
            }
            // Clamping gives an open path's ends their one-sided differences. A single sample gets
            // a zero difference, which falls back to +x.
            PathSample a = samples.get(Math.max(0, Math.min(n - 1, prev)));
            PathSample b = samples.get(Math.max(0, Math.min(n - 1, next)));
            result[i] = unit(b.x() - a.x(), b.y() - a.y(), b.z() - a.z());
        }
        // fill degenerate slots by propagating from neighbours
        for (int i = 1; i < n; i++) if (result[i] == null) result[i] = result[i - 1];
        for (int i = n - 2; i >= 0; i--) if (result[i] == null) result[i] = result[i + 1];
        for (int i = 0; i < n; i++) if (result[i] == null) result[i] = new double[] { 1, 0, 0 };
        return result;
    }

    /**
     * {@link Mode#UPRIGHT} frame construction.
     *
     * <p>The heading is held, not read off each tangent: it starts from {@link #firstHeading} and is
     * advanced by {@link #nextHeading}, so a near-vertical stretch carries the last heading forward.
     */
    public static List<Frame> upright(List<PathSample> samples, boolean closed, double[] seed) {
        double[][] t = tangents(samples, closed);
        List<Frame> frames = new ArrayList<>(samples.size());
        double[] heading = firstHeading(t, seed);
        for (int i = 0; i < samples.size(); i++) {
            // The heading is advanced before use, so even sample 0 may reseat the starting heading
            // to its own.
            heading = nextHeading(heading, t[i]);
            PathSample s = samples.get(i);
            // u = t x up = (-hz, 0, hx); v = world up.
            double ux = -heading[2], uz = heading[0];
            // The frame's t is the level heading, not the travel tangent, so the strip stays flat
            // on slopes.
            frames.add(new Frame(s.x(), s.y(), s.z(), s.along(),
                    heading[0], 0, heading[2], ux, 0, uz, 0, 1, 0));
        }
        return frames;
    }

    /**
     * {@link Mode#FOLLOW_SLOPE} frame construction, with the heading held as in {@link #upright}.
     */
    public static List<Frame> followSlope(List<PathSample> samples, boolean closed, double[] seed) {
        double[][] t = tangents(samples, closed);
        List<Frame> frames = new ArrayList<>(samples.size());
        double[] heading = firstHeading(t, seed);
        for (int i = 0; i < samples.size(); i++) {
            double[] tangent = t[i];
            heading = nextHeading(heading, tangent);
            double hx = heading[0], hz = heading[2];
            // u = heading x up = (-hz, 0, hx).
            double ux = -hz, uz = hx;
            // v = u x t
            double vx = -uz * tangent[1],
                    vy = uz * tangent[0] - ux * tangent[2],
                    vz = ux * tangent[1];
            PathSample s = samples.get(i);
            frames.add(new Frame(s.x(), s.y(), s.z(), s.along(),
                    tangent[0], tangent[1], tangent[2], ux, 0, uz, vx, vy, vz));
        }
        return frames;
    }

    /**
     * {@link Mode#MINIMAL_TWIST} frame construction.
     *
     * <p>The reference {@code tilt} is carried from {@code authoredT} onto the first tangent by the
     * least turn, then advanced only by reflections, so roll is a rotation about the travel direction
     * and never a jump.
     */
    public static List<Frame> minimalTwist(List<PathSample> samples, boolean closed, double[] authoredT, double[] tilt) {
        Objects.requireNonNull(authoredT);
        Objects.requireNonNull(tilt);
        double[][] t = tangents(samples, closed);
        List<Frame> frames = new ArrayList<>(samples.size());

        // seed at the first tangent with the least turn into the reference
        double[] tangent = t[0];
        // samples must hold at least one entry, since t[0] is read unguarded. The first frame uses
        // this u without reprojection, so it is unit and perpendicular to its tangent only when
        // tilt is unit and perpendicular to authoredT.
        double[] u = turnLeastWay(authoredT, tangent, tilt);

        for (int i = 0; i < samples.size(); i++) {
            PathSample s = samples.get(i);
            if (i > 0) {
                PathSample prev = samples.get(i - 1);
                double[] nt = t[i];
                double dx = s.x() - prev.x(), dy = s.y() - prev.y(), dz = s.z() - prev.z();
                double c1 = dx * dx + dy * dy + dz * dz;
                // c1 is the squared step, so the cutoff on the step's length is about 3.2e-5, not
                // 1e-9.
                if (c1 > EPSILON) {
                    // Wang et al. double reflection - mirror u and the tangent across the segment, then
                    // mirror u across the plane taking the mirrored tangent onto the next one.
                    double k = 2.0 / c1 * (dx * u[0] + dy * u[1] + dz * u[2]);
                    double[] ul = { u[0] - k * dx, u[1] - k * dy, u[2] - k * dz };
                    k = 2.0 / c1 * (dx * t[i - 1][0] + dy * t[i - 1][1] + dz * t[i - 1][2]);
                    double[] tl = { t[i - 1][0] - k * dx, t[i - 1][1] - k * dy, t[i - 1][2] - k * dz };
                    double dx2 = nt[0] - tl[0], dy2 = nt[1] - tl[1], dz2 = nt[2] - tl[2];
                    double c2 = dx2 * dx2 + dy2 * dy2 + dz2 * dz2;
                    // When the reflected tangent already equals the next one, the second mirror
                    // plane is undefined and the first reflection stands.
                    if (c2 > EPSILON) {
                        k = 2.0 / c2 * (dx2 * ul[0] + dy2 * ul[1] + dz2 * ul[2]);
                        ul = new double[] { ul[0] - k * dx2, ul[1] - k * dy2, ul[2] - k * dz2 };
                    }
                    u = ul;
                } else {
                    // coincident waypoints leave no segment to transport across - carry the turn in one go
                    u = turnLeastWay(t[i - 1], nt, u);
                }
                tangent = nt;
                // Reprojecting at every step keeps rounding from drifting u off the tangent over a
                // long path.
                u = orthonormal(tangent, u);
            }
            // v = u x t, matching the other two modes.
            double vx = u[1] * tangent[2] - u[2] * tangent[1];
            double vy = u[2] * tangent[0] - u[0] * tangent[2];
            double vz = u[0] * tangent[1] - u[1] * tangent[0];
            frames.add(new Frame(s.x(), s.y(), s.z(), s.along(),
                    tangent[0], tangent[1], tangent[2], u[0], u[1], u[2], vx, vy, vz));
        }
        return frames;
    }

    /**
     * The smallest rotation carrying {@code from} onto {@code to}, applied to {@code v}.
     *
     * <p>At the antiparallel pole the plane of the turn is undetermined, so {@code v} is turned half
     * way round a fixed axis chosen from {@code from}.
     */
    public static double[] turnLeastWay(double[] from, double[] to, double[] v) {
        // from and to must be unit, so that dot and the cross length are the cosine and sine of
        // the turn.
        double dot = from[0] * to[0] + from[1] * to[1] + from[2] * to[2];
        double cx = from[1] * to[2] - from[2] * to[1],
                cy = from[2] * to[0] - from[0] * to[2],
                cz = from[0] * to[1] - from[1] * to[0];
        double sin = StrictMath.sqrt(cx * cx + cy * cy + cz * cz);
        if (sin < EPSILON) {
            // The result is a copy, so the caller may change it without touching v.
            if (dot > 0) return v.clone();
            double[] ortho = StrictMath.abs(from[1]) < 0.5
                    ? orthonormal(from, new double[] { 0, 1, 0 })
                    : orthonormal(from, new double[] { 1, 0, 0 });
            // A cosine of -1 and a sine of 0 make a half turn: v becomes -v + 2k(k . v).
            return rotate(v, ortho, -1, 0);
        }
        return rotate(v, new double[] { cx / sin, cy / sin, cz / sin }, dot, sin);
    }

    /**
     * Rotates {@code v} about the unit {@code k} by the angle whose cosine and sine are given -
     * Rodrigues' rotation formula.
     */
    static double[] rotate(double[] v, double[] k, double cos, double sin) {
        // k must be unit for the formula to be a rotation.
        double dot = k[0] * v[0] + k[1] * v[1] + k[2] * v[2];
        double cx = k[1] * v[2] - k[2] * v[1],
                cy = k[2] * v[0] - k[0] * v[2],
                cz = k[0] * v[1] - k[1] * v[0];
        return new double[] {
                v[0] * cos + cx * sin + k[0] * dot * (1 - cos),
                v[1] * cos + cy * sin + k[1] * dot * (1 - cos),
                v[2] * cos + cz * sin + k[2] * dot * (1 - cos) };
    }

    /** {@code u} with any component along the unit {@code t} removed and renormalised. */
    static double[] orthonormal(double[] t, double[] u) {
        double k = t[0] * u[0] + t[1] * u[1] + t[2] * u[2];
        double[] o = unit(u[0] - k * t[0], u[1] - k * t[1], u[2] - k * t[2]);
        if (o != null) return o;
        // u was parallel to t - any perpendicular will do.
        o = unit(-t[2], 0, t[0]);
        return o != null ? o : new double[] { 1, 0, 0 };
    }

    /**
     * The starting heading: that of the first tangent level enough to name one, else the seed's, else
     * the first heading the tangents hold at all, else world {@code +x}.
     */
    public static double[] firstHeading(double[][] tangents, double[] seed) {
        // For a unit tangent, a horizontal part of 0.5 means at most 60 degrees from level. unit
        // cannot return null here.
        for (double[] t : tangents)
            if (level(t) >= STEEP) return unit(t[0], 0, t[2], FLAT);
        if (seed != null) {
            double[] flat = unit(seed[0], 0, seed[2], FLAT);
            if (flat != null) return flat;
        }
        for (double[] t : tangents) {
            double[] flat = unit(t[0], 0, t[2], FLAT);
            if (flat != null) return flat;
        }
        return new double[] { 1, 0, 0 };
    }

    /**
     * The heading a frame continues with. A vertical tangent keeps the standing heading; a steep one
     * reseats it only when it does not face against the standing heading; a level one always reseats it.
     */
    public static double[] nextHeading(double[] heading, double[] t) {
        double[] reading = unit(t[0], 0, t[2], FLAT);
        if (reading == null) return heading;
        // Two unit headings with a non-negative dot are at most 90 degrees apart, so a steep
        // tangent may swing the heading but never reverse it in one step.
        if (level(t) >= STEEP || reading[0] * heading[0] + reading[2] * heading[2] >= 0) return reading;
        return heading;
    }

    /** The length of a tangent's horizontal part. */
    private static double level(double[] t) {
        return StrictMath.sqrt(t[0] * t[0] + t[2] * t[2]);
    }

    /** Normalises {@code (x, y, z)} to a unit vector, or {@code null} when it is shorter than {@link #EPSILON}. */
    static double[] unit(double x, double y, double z) {
        return unit(x, y, z, EPSILON);
    }

    /**
     * Callers must handle the null.
     */
    private static double[] unit(double x, double y, double z, double epsilon) {
        double length = StrictMath.sqrt(x * x + y * y + z * z);
        if (length < epsilon) return null;
        return new double[] { x / length, y / length, z / length };
    }
}
