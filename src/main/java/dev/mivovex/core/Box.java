/*
 * Inclusive axis-aligned cell boxes: of() sorts two corners on each axis so that min never exceeds
 * max, and contains and the size methods depend on that order.
 */
package dev.mivovex.core;

/**
 * An axis-aligned box of cells; both corners are inclusive and {@code min <= max} on every axis.
 */
public record Box(BlockPos min, BlockPos max) {

    /** The box spanned by two corners in any order. */
    public static Box of(BlockPos a, BlockPos b) {
        return new Box(new BlockPos(Math.min(a.x(), b.x()), Math.min(a.y(), b.y()), Math.min(a.z(), b.z())),
                new BlockPos(Math.max(a.x(), b.x()), Math.max(a.y(), b.y()), Math.max(a.z(), b.z())));
    }

    public boolean contains(int x, int y, int z) {
        return x >= min.x() && x <= max.x() && y >= min.y() && y <= max.y() && z >= min.z() && z <= max.z();
    }

    public int sizeX() {
        // Both corners are inclusive, so a box from 2 to 5 has size 5 - 2 + 1 = 4, and a one-cell
        // box has size 1.
        return max.x() - min.x() + 1;
    }

    public int sizeY() {
        return max.y() - min.y() + 1;
    }

    public int sizeZ() {
        return max.z() - min.z() + 1;
    }

    @Override
    public String toString() {
        return min + ".." + max;
    }
}
