/*
 * Represents the 16 whole-block orientations of a box as a mirror, a quarter-turn count and an
 * upside-down flag, and maps cells, sizes and block states through them. The x-z part is a 2x2
 * signed-permutation matrix built by linear(). compose and inverse work on these matrices and turn
 * the result back into a Transform by looking it up in the shared table of all 16. Cells are
 * mapped through doubled coordinates about the box centre, so results land inside the transformed
 * box without any offset bookkeeping.
 */
package dev.mivovex.core.transform;

import dev.mivovex.core.BlockPos;
import dev.mivovex.core.state.StateSpace;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * A whole-block turning of a box: a mirror, then quarter turns clockwise about Y (seen from above,
 * {@code (x, z)} to {@code (-z, x)}), with an optional upside-down flip. Cells are mapped inside the
 * box, so the turned box again starts at 0.
 */
public record Transform(int quarterTurnsCw, Mirror mirror, boolean upsideDown) {

    public static final Transform IDENTITY = new Transform(0, Mirror.NONE, false);

    /** The 16 distinct transforms; mirrored ones use {@link Mirror#X}. */
    private static final List<Transform> ALL = all();

    public Transform {
        // Normalises any turn count into 0..3, so -1 becomes 3 and 5 becomes 1; equal transforms
        // then compare equal as records.
        quarterTurnsCw = Math.floorMod(quarterTurnsCw, 4);
        Objects.requireNonNull(mirror);
    }

    /** Every distinct transform: 4 turns, mirrored or not, upright or upside down; identity first. */
    public static List<Transform> allWithFlips() {
        return ALL;
    }

    private static List<Transform> all() {
        List<Transform> out = new ArrayList<>(16);
        // Upright transforms fill indices 0 to 7 and upside-down ones fill 8 to 15; of() relies on
        // this order.
        for (boolean flip : new boolean[] {false, true}) {
            for (Mirror m : new Mirror[] {Mirror.NONE, Mirror.X}) {
                for (int q = 0; q < 4; q++) {
                    out.add(new Transform(q, m, flip));
                }
            }
        }
        return List.copyOf(out);
    }

    /** A plain turn by quarter turns clockwise. */
    public static Transform rotation(int quarterTurns) {
        return new Transform(quarterTurns, Mirror.NONE, false);
    }

    public boolean isIdentity() {
        return quarterTurnsCw == 0 && mirror == Mirror.NONE && !upsideDown;
    }

    /** This transform, then {@code then}. */
    public Transform compose(Transform then) {
        // Returning the other side unchanged keeps a Mirror.Z transform as given, where the table
        // lookup below would return its Mirror.X form.
        if (then.isIdentity()) {
            return this;
        }
        if (isIdentity()) {
            return then;
        }
        int[] a = linear();
        int[] p = then.linear();
        // This is the matrix product then·this, so this transform applies first; the y flips
        // cancel when both are upside down.
        return of(new int[] {p[0] * a[0] + p[1] * a[2], p[0] * a[1] + p[1] * a[3],
                p[2] * a[0] + p[3] * a[2], p[2] * a[1] + p[3] * a[3]}, upsideDown ^ then.upsideDown);
    }

    /** The transform that undoes this one. */
    public Transform inverse() {
        int[] a = linear();
        // The x-z part is a signed permutation, so its transpose is its inverse.
        return of(new int[] {a[0], a[2], a[1], a[3]}, upsideDown);
    }

    /** The size of a {@code sx x sy x sz} box once transformed. */
    public BlockPos size(int sx, int sy, int sz) {
        // Odd turns swap the x and z extents, e.g. a 3 by 2 footprint turned once becomes 2 by 3.
        return (quarterTurnsCw & 1) == 0 ? new BlockPos(sx, sy, sz) : new BlockPos(sz, sy, sx);
    }

    /** The transformed x of cell {@code (x, z)} of a box {@code sx} by {@code sz}. */
    public int mapX(int x, int z, int sx, int sz) {
        int[] m = linear();
        return map(m[0], m[1], x, z, sx, sz, (quarterTurnsCw & 1) == 0 ? sx : sz);
    }

    /** The transformed z of cell {@code (x, z)} of a box {@code sx} by {@code sz}. */
    public int mapZ(int x, int z, int sx, int sz) {
        int[] m = linear();
        return map(m[2], m[3], x, z, sx, sz, (quarterTurnsCw & 1) == 0 ? sz : sx);
    }

    /**
     * With u = 2x+1-sx and w = 2z+1-sz, v is twice the offset from the new centre, and adding
     * target-1 before halving shifts it back into 0..target-1. Example: one clockwise turn of a 3
     * by 2 box gives x' = -z, so z=0 has w=-1, v=1 and the result is (1+2-1)/2 = 1, while z=1
     * gives 0.
     */
    private static int map(int a, int b, int x, int z, int sx, int sz, int target) {
        // Doubled co-ordinates about the box centre keep the half cells exact.
        long v = a * (2L * x + 1 - sx) + b * (2L * z + 1 - sz);
        // v has the parity of target-1 and lies within ±(target-1), so the division is exact and
        // never negative.
        return Math.toIntExact((v + target - 1) / 2);
    }

    /** The transformed y of a cell in a box {@code sy} high. */
    public int mapY(int y, int sy) {
        return upsideDown ? sy - 1 - y : y;
    }

    /** {@link #mapY(int, int)} in 64 bits. */
    public long mapY(long y, int sy) {
        return upsideDown ? sy - 1L - y : y;
    }

    /** The state turned with the box: mirrored, then rotated, then flipped. */
    public int applyToState(StateSpace states, int state) {
        int s = state;
        if (mirror != Mirror.NONE) {
            s = states.mirror(s, mirror);
        }
        if (quarterTurnsCw != 0) {
            s = states.rotate(s, quarterTurnsCw);
        }
        if (upsideDown) {
            s = states.flip(s);
        }
        return s;
    }

    /** The x-z part as {@code {a, b, c, d}}: x' = a x + b z, z' = c x + d z. */
    private int[] linear() {
        // Mirror.X negates a and Mirror.Z negates d, before any turning.
        int a = mirror == Mirror.X ? -1 : 1, b = 0, c = 0, d = mirror == Mirror.Z ? -1 : 1;
        // Each pass maps (x, z) to (-z, x): the new x row is the old z row negated, and the new z
        // row is the old x row.
        for (int i = 0; i < quarterTurnsCw; i++) {
            int na = -c, nb = -d;
            c = a;
            d = b;
            a = na;
            b = nb;
        }
        return new int[] {a, b, c, d};
    }

    private static Transform of(int[] m, boolean upsideDown) {
        // The eight upright matrices cover every 2x2 signed permutation, so the lookup can match
        // any whole-turn product; a product equal to a Mirror.Z transform comes back in its
        // Mirror.X form.
        for (int i = 0; i < 8; i++) {
            Transform t = ALL.get(upsideDown ? 8 + i : i);
            if (Arrays.equals(t.linear(), m)) {
                return t;
            }
        }
        throw new IllegalStateException("Not a whole turn");
    }
}
