package dev.mivovex.core.transform;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * A turning on the block grid: a {@link Transform}, followed by an optional quarter tip by pitch or
 * roll.
 */
public record CubeTurn(Transform first, Tip tip) {

    /** How the cube is tipped: upright, or laid on a side. */
    public enum Tip {
        NONE, PITCH, ROLL;

        /**
         * Returns a new array on each call, so callers may change it.
         */
        public int[] matrix() {
            return switch (this) {
                case NONE -> new int[] {1, 0, 0, 0, 1, 0, 0, 0, 1};
                // PITCH sends (x, y, z) to (x, -z, y), so (0, 1, 0) becomes (0, 0, 1). ROLL sends
                // it to (-y, x, z). Each has determinant 1.
                case PITCH -> new int[] {1, 0, 0, 0, 0, -1, 0, 1, 0};
                case ROLL -> new int[] {0, -1, 0, 1, 0, 0, 0, 0, 1};
            };
        }

        /** Where this tips a point. */
        public int[] apply(int x, int y, int z) {
            int[] m = matrix();
            return new int[] {m[0] * x + m[1] * y + m[2] * z, m[3] * x + m[4] * y + m[5] * z,
                    m[6] * x + m[7] * y + m[8] * z};
        }
    }

    public static final CubeTurn IDENTITY = new CubeTurn(Transform.IDENTITY, Tip.NONE);

    private static final List<int[]> ROTATIONS = rotations();

    public CubeTurn {
        Objects.requireNonNull(first);
        Objects.requireNonNull(tip);
    }

    /** Whether this is untipped. */
    public boolean upright() { return tip == Tip.NONE; }

    /** The whole turning as a row-major matrix: {@code first}, then the tip. */
    public int[] matrix() { return times(tip.matrix(), Orientation.linear(first)); }

    /** The cube symmetry nearest an orientation. */
    public static CubeTurn nearest(Orientation orientation) {
        Objects.requireNonNull(orientation);
        if (orientation.isExact()) return new CubeTurn(orientation.transform(), Tip.NONE);
        double[] r = Orientation.rotation(orientation.yaw(), orientation.pitch(), orientation.roll());
        int[] best = null;
        // Starting at negative infinity means the first rotation always scores higher, so best is
        // never null.
        double bestScore = Double.NEGATIVE_INFINITY;
        for (int[] q : ROTATIONS) {
            double score = 0;
            // This sums the entrywise products, which is trace(qᵀr). The largest sum marks the
            // rotation closest to r. On a tie the earlier rotation stays.
            for (int i = 0; i < 9; i++) score += q[i] * r[i];
            if (score > bestScore) { bestScore = score; best = q; }
        }
        return of(times(best, Orientation.linear(orientation.transform())));
    }

    /** The symmetry a turning matrix is, or why there is none. */
    public static CubeTurn of(int[] q) {
        if (q.length != 9) throw new IllegalArgumentException("A cube symmetry has 9 entries");
        // The tip is read from the row where the y column lands: row 1 means none, row 2 pitch,
        // row 0 roll.
        Tip tip = q[4] != 0 ? Tip.NONE : q[7] != 0 ? Tip.PITCH : Tip.ROLL;
        // A tip matrix is a signed permutation, so its transpose is its inverse. Multiplying by it
        // undoes the tip and leaves first.
        int[] rest = times(transpose(tip.matrix()), q);
        for (Transform t : Transform.allWithFlips()) {
            if (Arrays.equals(Orientation.linear(t), rest)) return new CubeTurn(t, tip);
        }
        throw new IllegalArgumentException("Not a cube symmetry: " + Arrays.toString(q));
    }

    /** The 24 proper symmetries of the cube, as row-major signed permutation matrices. */
    private static List<int[]> rotations() {
        List<int[]> out = new ArrayList<>(24);
        // 6 permutations times 8 sign patterns give 48 signed permutations. Keeping only
        // determinant 1 leaves 24.
        int[][] permutations = {{0, 1, 2}, {0, 2, 1}, {1, 0, 2}, {1, 2, 0}, {2, 0, 1}, {2, 1, 0}};
        for (int[] p : permutations) {
            for (int signs = 0; signs < 8; signs++) {
                int[] m = new int[9];
                for (int row = 0; row < 3; row++) {
                    // Row r holds its single entry in column p[r], and it is negative when bit r
                    // of signs is set.
                    m[3 * row + p[row]] = (signs & (1 << row)) == 0 ? 1 : -1;
                }
                if (determinant(m) == 1) out.add(m);
            }
        }
        return List.copyOf(out);
    }

    private static int determinant(int[] m) {
        // Cofactor expansion along the first row.
        return m[0] * (m[4] * m[8] - m[5] * m[7])
                - m[1] * (m[3] * m[8] - m[5] * m[6])
                + m[2] * (m[3] * m[7] - m[4] * m[6]);
    }

    private static int[] transpose(int[] m) {
        return new int[] {m[0], m[3], m[6], m[1], m[4], m[7], m[2], m[5], m[8]};
    }

    /** The product of two turns, applied the right one first. */
    static int[] times(int[] a, int[] b) {
        int[] m = new int[9];
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                for (int k = 0; k < 3; k++) {
                    // Row-major: entry (row, col) is row of a dotted with column of b.
                    m[3 * row + col] += a[3 * row + k] * b[3 * k + col];
                }
            }
        }
        return m;
    }
}
