/*
 * Maps packed column keys to ground levels in a primitive long-to-int hash map: put and ground
 * both pack x and z through column, and columnX and columnZ unpack a key again.
 */
package dev.mivovex.core.generate;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

/**
 * Ground levels found for a set of columns, sentinels included; a column it does not hold reads as
 * {@link SurfaceReader#NONE}.
 */
public final class GroundMap implements SurfaceReader {

    private final Long2IntOpenHashMap ground = new Long2IntOpenHashMap();

    public GroundMap() {
        // A column that was never put reads as NONE because the map's default return value is set
        // once here.
        ground.defaultReturnValue(NONE);
    }

    /** Packs a column: x in the low 32 bits, z in the high 32. */
    public static long column(int x, int z) {
        // Masking x stops a negative x from sign-extending into z's half; e.g. x = -1, z = 2 gives
        // 0x00000002_FFFFFFFF, and columnX and columnZ turn that back into -1 and 2.
        return (long) z << 32 | (x & 0xFFFFFFFFL);
    }

    public static int columnX(long column) {
        return (int) column;
    }

    public static int columnZ(long column) {
        return (int) (column >> 32);
    }

    public void put(int x, int z, int ground) {
        this.ground.put(column(x, z), ground);
    }

    @Override
    public int ground(int x, int z) {
        return ground.get(column(x, z));
    }
}
