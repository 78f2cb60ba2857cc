/*
 * Static bounds predicates for cells, boxes and the world border, all reading state that is
 * already present.
 */
package dev.mivovex.mc.world;

import dev.mivovex.core.Box;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.border.WorldBorder;

/**
 * World bounds checks that never load a chunk.
 */
public final class WorldChecks {

    /** The horizontal limit of a world, as vanilla sets it. */
    private static final int MAX_XZ = 30_000_000;

    private WorldChecks() {}

    /** A full chunk is present; asking never loads one. */
    public static boolean isChunkLoaded(ServerLevel world, int cx, int cz) {
        return world.getChunkSource().getChunkNow(cx, cz) != null;
    }

    /** Within the height range and the horizontal limit. */
    public static boolean inBuildLimit(ServerLevel world, int x, int y, int z) {
        // The ranges are half-open: y equal to getMaxBuildHeight, and x or z equal to 30,000,000,
        // are outside, while -30,000,000 is inside.
        return y >= world.getMinBuildHeight() && y < world.getMaxBuildHeight()
                && x >= -MAX_XZ && x < MAX_XZ && z >= -MAX_XZ && z < MAX_XZ;
    }

    /** Whether any cell of the box is within the build limit. */
    public static boolean intersectsBuildLimit(ServerLevel world, Box box) {
        // A per-axis interval overlap with the box corners taken as inclusive, so the box fails
        // only when one axis lies wholly beyond the limit.
        return box.max().y() >= world.getMinBuildHeight() && box.min().y() < world.getMaxBuildHeight()
                && box.max().x() >= -MAX_XZ && box.min().x() < MAX_XZ
                && box.max().z() >= -MAX_XZ && box.min().z() < MAX_XZ;
    }

    /** Whether the whole cell (x, z) lies inside the border. */
    public static boolean insideBorder(WorldBorder border, int x, int z) {
        // The cell spans x to x + 1, so with a border max of 10.5, x = 9 passes and x = 10 fails.
        return x >= border.getMinX() && x + 1 <= border.getMaxX() && z >= border.getMinZ() && z + 1 <= border.getMaxZ();
    }
}
