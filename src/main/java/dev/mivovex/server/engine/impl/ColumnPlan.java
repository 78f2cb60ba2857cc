package dev.mivovex.server.engine.impl;

import dev.mivovex.core.region.Regions;

/**
 * Packed chunk (or block) columns: x in the low 32 bits, z in the high 32, as
 * {@link Regions#column} and Minecraft's ChunkPos pack them.
 */
public final class ColumnPlan {

    private ColumnPlan() {}

    public static long pack(int x, int z) { return Regions.column(x, z); }

    public static int unpackX(long column) { return Regions.columnX(column); }

    public static int unpackZ(long column) { return Regions.columnZ(column); }
}
