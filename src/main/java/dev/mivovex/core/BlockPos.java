/*
 * An immutable triple of int coordinates, used for cells, sizes and offsets, that prints as (x, y,
 * z).
 */
package dev.mivovex.core;

/**
 * An immutable integer cell coordinate; also used for sizes and offsets.
 */
public record BlockPos(int x, int y, int z) {

    public static final BlockPos ORIGIN = new BlockPos(0, 0, 0);

    @Override
    public String toString() {
        return "(" + x + ", " + y + ", " + z + ")";
    }
}
