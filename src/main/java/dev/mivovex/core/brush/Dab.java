/*
 * A brush contact point kept in sixteenths of a block, with block accessors and a decimal string
 * form.
 */
package dev.mivovex.core.brush;

/**
 * One brush contact point of a stroke, in sixteenths of a block.
 */
public record Dab(int x16, int y16, int z16) {

    /** The block the point lies in; floor division, so -1 sixteenth is block -1. */
    public int blockX() {
        // The arithmetic shift floors: x16 = 20 gives block 1, and x16 = -17 gives block -2.
        return x16 >> 4;
    }

    public int blockY() {
        return y16 >> 4;
    }

    public int blockZ() {
        return z16 >> 4;
    }

    @Override
    public String toString() {
        return "Dab(" + x16 / 16d + ", " + y16 / 16d + ", " + z16 / 16d + ")";
    }
}
