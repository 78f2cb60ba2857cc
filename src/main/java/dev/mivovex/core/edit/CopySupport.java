/*
 * Computes where copies and pastes land and in what order sections are handled. pasteTarget maps
 * the anchor through the transform and places the transformed box so the mapped anchor sits on the
 * destination; boxAt does the corner math in long so overflow shows as an error, and ordered and
 * columnsAround read section keys by their signed fields.
 */
package dev.mivovex.core.edit;

import dev.mivovex.core.BlockPos;
import dev.mivovex.core.Box;
import dev.mivovex.core.buffer.BlockBuffer;
import dev.mivovex.core.region.Regions;
import dev.mivovex.core.transform.Transform;

import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongArrays;
import it.unimi.dsi.fastutil.longs.LongSet;

/** Box and section-order helpers shared by copies and pastes. */
public final class CopySupport {

    private CopySupport() {}

    /** The box a {@code size} source lands in when its {@code anchor}, transformed, lands on {@code destination}. */
    public static Box pasteTarget(BlockPos size, BlockPos anchor, Transform transform, BlockPos destination) {
        long ax = transform.mapX(anchor.x(), anchor.z(), size.x(), size.z());
        long ay = transform.mapY((long) anchor.y(), size.y());
        long az = transform.mapZ(anchor.x(), anchor.z(), size.x(), size.z());
        // The min corner is the destination minus the mapped anchor: an anchor mapping to (2, 0,
        // 5) and a destination of (100, 64, 100) give a min of (98, 64, 95).
        return boxAt(destination.x() - ax, destination.y() - ay, destination.z() - az,
                transform.size(size.x(), size.y(), size.z()));
    }

    /**
     * The box of {@code size} cells from a min corner.
     *
     * @throws IllegalArgumentException when a corner leaves the int range
     */
    public static Box boxAt(long minX, long minY, long minZ, BlockPos size) {
        long maxX = minX + size.x() - 1, maxY = minY + size.y() - 1, maxZ = minZ + size.z() - 1;
        // A value survives the int cast unchanged only if it fits, so minX of Integer.MAX_VALUE
        // with a width of 2 fails.
        if (minX != (int) minX || minY != (int) minY || minZ != (int) minZ
                || maxX != (int) maxX || maxY != (int) maxY || maxZ != (int) maxZ) {
            throw new IllegalArgumentException("Destination is outside the coordinate range");
        }
        return new Box(new BlockPos((int) minX, (int) minY, (int) minZ),
                new BlockPos((int) maxX, (int) maxY, (int) maxZ));
    }

    /** The smallest box holding both. */
    public static Box union(Box a, Box b) {
        return new Box(
                new BlockPos(Math.min(a.min().x(), b.min().x()), Math.min(a.min().y(), b.min().y()),
                        Math.min(a.min().z(), b.min().z())),
                new BlockPos(Math.max(a.max().x(), b.max().x()), Math.max(a.max().y(), b.max().y()),
                        Math.max(a.max().z(), b.max().z())));
    }

    /** Section keys in processing order: column by column (x, then z), bottom to top in each. */
    public static long[] ordered(LongSet sections) {
        long[] keys = sections.toLongArray();
        // Comparing decoded signed fields puts negative z and y before positive ones, which
        // sorting the raw keys would not do.
        LongArrays.quickSort(keys, (a, b) -> {
            int c = Integer.compare(BlockBuffer.keyX(a), BlockBuffer.keyX(b));
            if (c == 0) c = Integer.compare(BlockBuffer.keyZ(a), BlockBuffer.keyZ(b));
            return c != 0 ? c : Integer.compare(BlockBuffer.keyY(a), BlockBuffer.keyY(b));
        });
        return keys;
    }

    /** The chunk columns within {@code r} of a section's own, which is left out, limited to {@code [x0, x1] x [z0, z1]}. */
    static long[] columnsAround(long key, int r, int x0, int x1, int z0, int z1) {
        int cx = BlockBuffer.keyX(key), cz = BlockBuffer.keyZ(key);
        LongArrayList columns = new LongArrayList();
        // The square of radius r is clipped to the bounds on each side, so r 1 away from the
        // bounds gives eight columns.
        for (int x = Math.max(cx - r, x0); x <= Math.min(cx + r, x1); x++) {
            for (int z = Math.max(cz - r, z0); z <= Math.min(cz + r, z1); z++) {
                if (x != cx || z != cz) columns.add(Regions.column(x, z));
            }
        }
        // An empty result returns the shared NO_COLUMNS array.
        return columns.isEmpty() ? EditProgram.NO_COLUMNS : columns.toLongArray();
    }
}
