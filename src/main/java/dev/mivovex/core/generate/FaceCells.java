package dev.mivovex.core.generate;

import dev.mivovex.core.BlockPos;
import dev.mivovex.core.state.StateFlags;
import dev.mivovex.core.state.StateSpace;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.util.Objects;

/**
 * The cells of a face: positions in one plane, one state each, plus the face's axis and the sign of
 * its outward direction.
 */
public final class FaceCells {

    private final int axis;
    private final int sign;
    private final int[] xs;
    private final int[] ys;
    private final int[] zs;
    private final int[] states;
    private final long leftOut;

    /** A face built from copies of the given arrays. */
    public FaceCells(int axis, int sign, int[] xs, int[] ys, int[] zs, int[] states) {
        // The arrays are cloned so later changes to the caller's arrays never reach the face;
        // nothing starts left out.
        this(axis, sign, xs.clone(), ys.clone(), zs.clone(), states.clone(), 0L);
    }

    private FaceCells(
            int axis, int sign, int[] xs, int[] ys, int[] zs, int[] states, long leftOut) {
        if (axis < 0 || axis > 2) throw new IllegalArgumentException("Axis " + axis);
        if (sign != 1 && sign != -1) throw new IllegalArgumentException("Sign " + sign);
        Objects.requireNonNull(states);
        var n = xs.length;
        if (ys.length != n || zs.length != n || states.length != n) {
            throw new IllegalArgumentException("Uneven face");
        }
        // Every cell is checked against cell 0, so empty and one-cell faces always pass.
        for (var i = 1; i < n; i++) {
            if (coordinate(axis, xs[i], ys[i], zs[i]) != coordinate(axis, xs[0], ys[0], zs[0])) {
                throw new IllegalArgumentException("A face lies in one plane");
            }
        }
        this.axis = axis;
        this.sign = sign;
        this.xs = xs;
        this.ys = ys;
        this.zs = zs;
        this.states = states;
        this.leftOut = leftOut;
    }

    /**
     * This face with its block-entity cells removed; the number removed is added to
     * {@link #leftOut()}. Returns this face when nothing is removed.
     */
    public FaceCells without(StateSpace space) {
        var kept = 0;
        // A counting pass sizes the new arrays exactly, and lets an unchanged face come back
        // without allocating.
        for (var s : states) if (!blockEntity(space, s)) kept++;
        if (kept == states.length) return this;
        var nx = new int[kept];
        var ny = new int[kept];
        var nz = new int[kept];
        var ns = new int[kept];
        for (int i = 0, k = 0; i < states.length; i++) {
            if (blockEntity(space, states[i])) continue;
            nx[k] = xs[i];
            ny[k] = ys[i];
            nz[k] = zs[i];
            ns[k++] = states[i];
        }
        // The fresh arrays go to the private constructor uncloned; leftOut adds up over repeated
        // calls.
        return new FaceCells(axis, sign, nx, ny, nz, ns, leftOut + states.length - kept);
    }

    /** Whether the state carries the block-entity flag (16) in the state space. */
    public static boolean blockEntity(StateSpace space, int state) {
        return StateFlags.has(space.flags(state), StateFlags.BLOCK_ENTITY);
    }

    /** The axis the face lies across: 0 = X walls, 1 = floor/ceiling, 2 = Z walls. */
    public int axis() {
        return axis;
    }

    /** The direction out of the face: +1 or -1 along its axis. */
    public int sign() {
        return sign;
    }

    public int size() {
        return xs.length;
    }

    public boolean isEmpty() {
        return xs.length == 0;
    }

    /** How many block-entity cells have been removed from this face by {@link #without}. */
    public long leftOut() {
        return leftOut;
    }

    public int x(int i) {
        return xs[i];
    }

    public int y(int i) {
        return ys[i];
    }

    public int z(int i) {
        return zs[i];
    }

    /** The state of the cell at index i. */
    public int state(int i) {
        return states[i];
    }

    /** The face's plane: the one coordinate its blocks share, named by {@link #axis()}. */
    public int plane() {
        // Cell 0 stands for the whole plane, which the constructor guarantees; an empty face
        // throws here.
        return coordinate(axis, xs[0], ys[0], zs[0]);
    }

    /** The unit normal: {@link #sign()} along the face's axis. */
    public double[] normal() {
        var normal = new double[3];
        // E.g. axis 2 with sign -1 gives {0, 0, -1}.
        normal[axis] = sign;
        return normal;
    }

    /** Whether the face is vertical, i.e. its axis is not Y. */
    public boolean wall() {
        return axis != 1;
    }

    /** The middle of the face's bounding box, halves rounded up. */
    public BlockPos centre() {
        if (isEmpty()) throw new IllegalStateException("An empty face has no centre");
        var lo = new int[] {Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE};
        var hi = new int[] {Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE};
        for (var i = 0; i < xs.length; i++) {
            var c = new int[] {xs[i], ys[i], zs[i]};
            for (var k = 0; k < 3; k++) {
                lo[k] = Math.min(lo[k], c[k]);
                hi[k] = Math.max(hi[k], c[k]);
            }
        }
        var centre = new int[3];
        // Long arithmetic keeps lo + hi + 1 from overflowing; floorDiv rounds halves up for
        // negatives too: 0..3 gives 2, -3..0 gives -1.
        for (var k = 0; k < 3; k++) centre[k] = (int) Math.floorDiv((long) lo[k] + hi[k] + 1L, 2L);
        return new BlockPos(centre[0], centre[1], centre[2]);
    }

    /** Cell index by packed position; -1 for positions not on the face. */
    Long2IntOpenHashMap index() {
        var index = new Long2IntOpenHashMap(xs.length);
        // A miss must not return 0, which is a valid index.
        index.defaultReturnValue(-1);
        // If two cells share a key, the later index wins.
        for (var i = 0; i < xs.length; i++) index.put(key(xs[i], ys[i], zs[i]), i);
        return index;
    }

    /** Packs a position into a long: 26 bits each of x and z, 12 bits of y. */
    static long key(int x, int y, int z) {
        // x fills bits 38-63, z bits 12-37, y bits 0-11; only the low bits are kept, so y and y +
        // 4096 share a key.
        return ((long) (x & 0x3FF_FFFF) << 38) | ((long) (z & 0x3FF_FFFF) << 12) | (y & 0xFFF);
    }

    /** The plane coordinate of a face, per its axis. */
    static int coordinate(int axis, int x, int y, int z) {
        return axis == 0 ? x : axis == 1 ? y : z;
    }
}
