/*
 * Names the single-bit masks packed into a state's flag word. Each constant is a distinct power of
 * two, so flags combine with OR and has tests them one at a time.
 */
package dev.mivovex.core.state;

/**
 * The bits of the per-state flag word that {@link StateSpace#flags(int)} returns.
 */
public final class StateFlags {

    /** Air (or any state the scans treat as empty). */
    public static final int AIR = 1;
    /** A liquid block. */
    public static final int LIQUID = 2;
    /** Has a block entity. */
    public static final int BLOCK_ENTITY = 16;
    /** Ground material: a surface a brush may shape, with stair and slab variants looked up. */
    public static final int GROUND = 64;
    /** Replaceable by placement (grass, snow layers and the like); counts as open. */
    public static final int REPLACEABLE = 128;
    /** A plant; counts as open. */
    public static final int PLANT = 256;
    /** The lower half of a two-cell block. */
    public static final int LOWER_HALF = 1024;
    /** The upper half of a two-cell block. */
    public static final int UPPER_HALF = 2048;
    /** Holds a fluid, waterlogged or liquid. */
    public static final int HOLDS_FLUID = 16384;
    /** Does not count as covering when slopes are measured. */
    public static final int NOT_COVERING = 32768;

    private StateFlags() {
    }

    /** Whether {@code flags} has the bit {@code flag} set. */
    public static boolean has(int flags, int flag) {
        // Given a mask of several bits, this is true when any one of them is set; has(LIQUID, AIR
        // | LIQUID) is true.
        return (flags & flag) != 0;
    }
}
