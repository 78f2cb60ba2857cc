package dev.mivovex.core.generate;

import dev.mivovex.core.path.PathFrame;
import dev.mivovex.core.path.PathSample;
import dev.mivovex.core.state.StateSpace;
import dev.mivovex.core.transform.Transform;

import java.util.List;
import java.util.Objects;

/**
 * Lays one section per step along a sampled track, turning each section's states
 * by the quarter turns its heading makes against a reference heading.
 */
final class SectionSweep {

    /** The fixed step between sections along the track. */
    static final double STEP = 0.5;

    /**
     * Four samples per section cell, a quarter cell off centre on both axes. Each sample may land
     * in a different world cell.
     */
    private static final double[][] POINTS = {{-0.25, -0.25}, {0.25, -0.25}, {-0.25, 0.25}, {0.25, 0.25}};

    /** The most sub-steps laid between two stations. */
    private static final int MAX_SPLIT = 1 << 10;

    /** The work allowed for each cell the result may hold. */
    private static final long WORK_PER_CELL = 64;

    private static final double EPSILON = 1.0e-9;

    private SectionSweep() {
    }

    /**
     * A section's outline and states; the states for each of the four quarter
     * turns are computed once and held.
     */
    static final class Section {
        final double[] a;
        final double[] b;
        final int[] states;
        private final int[][] turned = new int[4][];

        Section(double[] a, double[] b, int[] states) {
            if (a.length != b.length || a.length != states.length) throw new IllegalArgumentException("Uneven section");
            this.a = a;
            this.b = b;
            this.states = states;
        }

        int size() {
            return a.length;
        }

        /** The radius about the centreline that always encloses the outline. */
        double reach() {
            double r = 0;
            for (int i = 0; i < a.length; i++) {
                r = StrictMath.max(r, StrictMath.sqrt(a[i] * a[i] + b[i] * b[i]));
            }
            // The 0.75 margin covers the sample offsets, which reach about 0.354 from a cell
            // centre.
            return r + 0.75;
        }

        /** The states turned by the given quarter turns, filled in once and held. */
        int[] turned(StateSpace states, int quarterTurns) {
            // quarterTurns must be 0 to 3. Turn 0 takes the states as they are, without calling
            // the transform.
            int[] out = turned[quarterTurns];
            if (out == null) {
                out = new int[this.states.length];
                Transform turn = Transform.rotation(quarterTurns);
                for (int i = 0; i < out.length; i++) {
                    out[i] = quarterTurns == 0 ? this.states[i] : turn.applyToState(states, this.states[i]);
                }
                turned[quarterTurns] = out;
            }
            return out;
        }
    }

    /** Which section to lay at a distance along the track. */
    @FunctionalInterface
    interface Slices {
        int at(double along);
    }

    /** The cells the sweep must not write. */
    @FunctionalInterface
    interface Excluded {
        boolean test(int x, int y, int z);
    }

    /**
     * Lays the sections from {@code from} to {@code to} along the track, one per
     * {@link #STEP}, and more between two stations whose frames turn enough that
     * the outline's far edge would travel further than a step. A closed track is
     * laid once round, starting at {@code from}.
     */
    static GeneratedSource sweep(List<PathSample> samples, List<PathFrame.Frame> frames, boolean closed,
            Section[] sections, Slices slices, double from, double to, double[] reference, boolean levelRight,
            StateSpace states, Excluded excluded, long maxCells, int bottomY, int topYExclusive) {
        Objects.requireNonNull(states);
        // Both lists describe the same stations, and Track needs at least one.
        if (samples.size() != frames.size() || samples.isEmpty()) throw new IllegalArgumentException("One frame per sample");
        Track track = new Track(frames, closed);
        double reach = 0;
        long size = 0;
        for (Section section : sections) {
            // The widest reach and the largest size over all sections bound every station,
            // whichever section it lays.
            reach = StrictMath.max(reach, section.reach());
            size = StrictMath.max(size, section.size());
        }
        GeneratedSource.Builder out = GeneratedSource.builder(maxCells);
        // Guards the multiplication against overflow. Otherwise the cap is 64 units per allowed
        // cell plus a fixed 2^20.
        long workCap = maxCells > (Long.MAX_VALUE - 1) / WORK_PER_CELL ? Long.MAX_VALUE : maxCells * WORK_PER_CELL + (1 << 20);
        Laying laying = new Laying(track, sections, slices, reference, levelRight, states, excluded, out, workCap, size, bottomY, topYExclusive);

        // A closed track stops just short of one full length past from, so its first station is
        // not laid twice.
        double limit = closed ? from + track.length() : to;
        // Frame layout: position in 0-2, tangent in 3-5, up in 6-8.
        double[] a = new double[9];
        double[] b = new double[9];
        for (long k = 0; ; k++) {
            double base = from + STEP * k;
            if (closed ? base >= limit - EPSILON : base > limit + EPSILON) break;
            laying.lay(base);
            double next = base + STEP;
            // An open track lays its last station but nothing beyond it. With from 0 and to 2,
            // stations fall at 0, 0.5, ..., 2, and only the gaps before 2 get sub-steps.
            if (!closed && next > limit + EPSILON) continue;
            track.at(base, a);
            track.at(next, b);
            int split = split(a, b, reach);
            for (int j = 1; j < split; j++) {
                // j starts at 1 because the base station is already laid. Sub-steps are evenly
                // spaced inside the step.
                double along = base + STEP * j / split;
                if (closed && along >= limit - EPSILON) break;
                laying.lay(along);
            }
        }
        return out.build();
    }

    /**
     * Holds the work the sweep charges, the reference its headings turn from, and
     * the last heading it trusted.
     */
    private static final class Laying {
        private final Track track;
        private final Section[] sections;
        private final Slices slices;
        private final StateSpace states;
        private final Excluded excluded;
        private final GeneratedSource.Builder out;
        private final long workCap;
        private final long sectionSize;
        private final int bottomY;
        private final int topYExclusive;
        private final double[] frame = new double[9];
        private double[] reference;
        private final boolean levelRight;
        private double[] last;
        private int quarterTurns;
        private long work;

        Laying(Track track, Section[] sections, Slices slices, double[] reference, boolean levelRight, StateSpace states,
                Excluded excluded, GeneratedSource.Builder out, long workCap, long sectionSize, int bottomY, int topYExclusive) {
            this.track = track;
            this.sections = sections;
            this.slices = slices;
            this.reference = reference;
            this.levelRight = levelRight;
            // last keeps only the reference's x and z parts.
            this.last = reference == null ? null : new double[]{reference[0], reference[2]};
            this.states = states;
            this.excluded = excluded;
            this.out = out;
            this.workCap = workCap;
            this.sectionSize = sectionSize;
            this.bottomY = bottomY;
            this.topYExclusive = topYExclusive;
        }

        void lay(double along) {
            // Charged per station before any writing, at the largest section's size, so the cap
            // holds even when every cell is excluded or already set.
            work += sectionSize * POINTS.length;
            if (work > workCap) throw new GeneratedTooLargeException(workCap / WORK_PER_CELL);
            track.at(along, frame);
            turn();
            Section section = sections[slices.at(along)];
            int[] turnedStates = section.turned(states, quarterTurns);
            // The section's second axis is up crossed with the tangent.
            double px = frame[0], py = frame[1], pz = frame[2];
            double ux = frame[6], uy = frame[7], uz = frame[8];
            double tx = frame[3], ty = frame[4], tz = frame[5];
            double vx = uy * tz - uz * ty;
            double vy = uz * tx - ux * tz;
            double vz = ux * ty - uy * tx;
            for (int i = 0; i < section.size(); i++) {
                for (double[] point : POINTS) {
                    double a = section.a[i] + point[0];
                    double b = section.b[i] + point[1];
                    // Floor rather than a cast, so -0.3 maps to cell -1.
                    int x = floor(px + a * ux + b * vx);
                    int y = floor(py + a * uy + b * vy);
                    int z = floor(pz + a * uz + b * vz);
                    // A cell already written keeps its first state.
                    if (y < bottomY || y >= topYExclusive || out.has(x, y, z)) continue;
                    if (excluded != null && excluded.test(x, y, z)) continue;
                    out.set(x, y, z, turnedStates[i]);
                }
            }
        }

        /** Sets which quarter turn this station's heading makes against the reference. */
        private void turn() {
            // With levelRight the heading is taken from up, as (uz, -ux), rather than from the
            // tangent.
            if (levelRight) {
                double hx = frame[8];
                double hz = -frame[6];
                double length = StrictMath.sqrt(hx * hx + hz * hz);
                // Too small a horizontal part to give a direction, so the previous turn stands.
                if (length < 1.0e-3) return;
                if (reference == null) reference = new double[]{hx / length, 0, hz / length};
                setTurn(hx, hz);
                return;
            }
            // The heading is the tangent's horizontal part.
            double hx = frame[3];
            double hz = frame[5];
            double length = StrictMath.sqrt(hx * hx + hz * hz);
            if (length < 1.0e-3) return;
            hx /= length;
            hz /= length;
            // A steep tangent only sets the turn once a reference exists, and not
            // when it points back against the last trusted heading.
            if (length < PathFrame.STEEP) {
                // For a unit tangent, length is the cosine of its climb, so a value under 0.5
                // means steeper than 60 degrees.
                if (reference == null) return;
                if (last != null && hx * last[0] + hz * last[1] < 0) return;
            }
            // last only ever holds headings that passed the checks above.
            last = new double[]{hx, hz};
            if (reference == null) reference = new double[]{hx, 0, hz};
            setTurn(hx, hz);
        }

        private void setTurn(double hx, double hz) {
            // atan2 ignores length, so a reference that was passed in need not be unit.
            double yaw = StrictMath.atan2(hz, hx) - StrictMath.atan2(reference[2], reference[0]);
            // Rounds to the nearest quarter turn and wraps into 0 to 3; a yaw of -90 degrees gives
            // 3.
            quarterTurns = Math.floorMod(StrictMath.round(yaw / (Math.PI / 2)), 4);
        }
    }

    /**
     * A track addressable by arc length: the frames stored once, and the segment
     * at a distance found by binary search.
     */
    static final class Track {
        private final double[] along;
        private final double[][] frames;
        private final boolean closed;

        Track(List<PathFrame.Frame> frames, boolean closed) {
            int n = frames.size();
            along = new double[n];
            this.frames = new double[n][];
            this.closed = closed;
            for (int i = 0; i < n; i++) {
                PathFrame.Frame f = frames.get(i);
                along[i] = f.along();
                this.frames[i] = new double[]{f.x(), f.y(), f.z(), f.tx(), f.ty(), f.tz(), f.ux(), f.uy(), f.uz()};
            }
        }

        double length() {
            return along[along.length - 1];
        }

        /** The frame at arc length {@code s}, into {@code out}, in frame layout. */
        void at(double s, double[] out) {
            int n = along.length;
            double length = length();
            // Wraps s into 0 up to length, negatives included. With length 10, -1 becomes 9.
            if (closed && length > EPSILON) s -= StrictMath.floor(s / length) * length;
            // Before the first station or past the last, the end frame is extended straight along
            // its own tangent.
            if (n == 1 || s <= along[0]) {
                straight(frames[0], s - along[0], out);
                return;
            }
            if (s >= along[n - 1]) {
                straight(frames[n - 1], s - along[n - 1], out);
                return;
            }
            int lo = 0;
            int hi = n - 1;
            // Keeps along[lo] <= s < along[hi].
            while (hi - lo > 1) {
                int mid = (lo + hi) >>> 1;
                if (along[mid] <= s) lo = mid;
                else hi = mid;
            }
            double span = along[hi] - along[lo];
            // Two stations at the same distance would divide by zero, so the lower frame is used.
            double w = span <= EPSILON ? 0 : (s - along[lo]) / span;
            double[] p = frames[lo];
            double[] q = frames[hi];
            for (int i = 0; i < 9; i++) out[i] = p[i] + w * (q[i] - p[i]);
            // Renormalise the interpolated tangent, then make up perpendicular to
            // it; where that leaves nothing, keep the earlier frame's up.
            normalize(out, 3);
            double d = out[3] * out[6] + out[4] * out[7] + out[5] * out[8];
            out[6] -= d * out[3];
            out[7] -= d * out[4];
            out[8] -= d * out[5];
            if (!normalize(out, 6)) {
                out[6] = p[6];
                out[7] = p[7];
                out[8] = p[8];
            }
        }

        private static void straight(double[] frame, double by, double[] out) {
            System.arraycopy(frame, 0, out, 0, 9);
            out[0] += frame[3] * by;
            out[1] += frame[4] * by;
            out[2] += frame[5] * by;
        }

        private static boolean normalize(double[] v, int offset) {
            double length = StrictMath.sqrt(v[offset] * v[offset] + v[offset + 1] * v[offset + 1] + v[offset + 2] * v[offset + 2]);
            if (length < EPSILON) return false;
            v[offset] /= length;
            v[offset + 1] /= length;
            v[offset + 2] /= length;
            return true;
        }
    }

    private static int split(double[] a, double[] b, double reach) {
        double turn = StrictMath.max(angle(a, b, 3), angle(a, b, 6));
        // The outline's far edge swings by reach times the angle in radians. For example, reach 4
        // and a turn of 0.3 give 1.7, which is halved to 0.85 and then 0.425, so split is 4.
        double travel = STEP + reach * turn;
        int split = 1;
        while (travel / split > STEP + EPSILON && split < MAX_SPLIT) split <<= 1;
        return split;
    }

    private static double angle(double[] a, double[] b, int offset) {
        double dot = a[offset] * b[offset] + a[offset + 1] * b[offset + 1] + a[offset + 2] * b[offset + 2];
        // Clamped because rounding can push the dot product of unit vectors past 1, where acos
        // returns NaN.
        return StrictMath.acos(StrictMath.max(-1.0, StrictMath.min(1.0, dot)));
    }

    static int floor(double v) {
        return (int) StrictMath.floor(v);
    }
}
