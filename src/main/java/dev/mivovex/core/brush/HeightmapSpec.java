package dev.mivovex.core.brush;

import java.util.Arrays;
import java.util.Objects;

/**
 * A loaded Heightmap stamp: a grayscale raised or lowered up to N blocks, as pure data.
 *
 * @param side        stamp side in pixels (square)
 * @param heights     {@code side * side} bytes, row-major (index {@code v * side + u}); each
 *                    maps to {@code heightBlocks * h / 255} blocks, rounded
 * @param heightBlocks tallest rise the stamp applies
 * @param lower       whether the stamp cuts into the ground instead of raising it
 */
public record HeightmapSpec(int side, byte[] heights, int heightBlocks, boolean lower) {

    /** Largest stamp side. */
    public static final int MAX_SIDE = 257;

    /** Largest stamp height in blocks. */
    public static final int MAX_HEIGHT_BLOCKS = 128;

    /**
     * Most cells one step may plan: every pixel of the largest stamp at its tallest rise,
     * plus three cells each.
     */
    public static final long MAX_STEP_CELLS = (long) MAX_SIDE * MAX_SIDE * (MAX_HEIGHT_BLOCKS + 3);

    /**
     * Compact constructor: validates, and defensively copies the heightmap.
     *
     * @throws IllegalArgumentException when a field is out of range
     */
    public HeightmapSpec {
        Objects.requireNonNull(heights);
        // side is at most 257, so side * side (66049 at most) cannot overflow.
        if (side < 1 || side > MAX_SIDE) throw new IllegalArgumentException("Heightmap side must be 1-" + MAX_SIDE);
        if (heights.length != side * side) {
            throw new IllegalArgumentException("Heightmap needs " + (side * side) + " heights, not " + heights.length);
        }
        if (heightBlocks < 1 || heightBlocks > MAX_HEIGHT_BLOCKS) {
            throw new IllegalArgumentException("Heightmap height must be 1-" + MAX_HEIGHT_BLOCKS + " blocks");
        }
        // The copy is taken after validation, so a caller changing its array later cannot change
        // the spec.
        heights = heights.clone();
    }

    /**
     * Upper bound on the cells one dab of this stamp plans: for every pixel that lifts, its
     * lift plus three.
     */
    public long stampCells() {
        long cells = 0L;
        for (byte b : heights) {
            int lift = HeightmapKernel.lift(b & 0xFF, heightBlocks);
            // Each lifting pixel counts its lift plus three; pixels that round to zero lift count
            // nothing. For example, 255 at 10 blocks counts 13.
            if (lift > 0) cells += lift + 3;
        }
        return cells;
    }

    /** The number of dabs this stamp counts as; see {@link #weight(int)}. */
    public int dabWeight() {
        return weight(side);
    }

    /** Dabs a stamp of this side counts as: one per 65×65 columns, at least one. */
    public static int weight(int side) {
        long columns = (long) side * side;
        // The unit is 65 × 65 = 4225 columns, rounded up. For example, side 65 gives 1, side 66
        // gives 2, and side 257 (66049 columns) gives 16.
        long unit = 4225L;
        return (int) Math.max(1L, (columns + unit - 1L) / unit);
    }

    /** The stamp height at footprint cell {@code (u,v)}, both in {@code [0,side)}. */
    public int height(int u, int v) {
        if (u < 0 || u >= side || v < 0 || v >= side) {
            throw new IndexOutOfBoundsException(u + "," + v);
        }
        // The byte is masked so that values 128-255 are not read as negative.
        return heights[v * side + u] & 0xFF;
    }

    /** Returns a defensive copy of the heightmap. */
    @Override
    public byte[] heights() {
        return heights.clone();
    }

    /**
     * A record's default equals would compare the array by reference; this one compares its
     * contents.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof HeightmapSpec other && side == other.side && heightBlocks == other.heightBlocks
                && lower == other.lower && Arrays.equals(heights, other.heights);
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, with the array hashed by content to match.
        return Objects.hash(side, heightBlocks, lower) * 31 + Arrays.hashCode(heights);
    }

    @Override
    public String toString() {
        // The height bytes are left out of the text.
        return "HeightmapSpec[side=" + side + ", heightBlocks=" + heightBlocks + ", lower=" + lower + "]";
    }
}
