/*
 * Converts a box or a region into packed chunk-column keys for entity capture, including
 * neighbouring columns within MARGIN blocks. The box path fills a whole rectangle of chunk
 * coordinates; the region path scans each occupied column's cell mask and adds only the neighbours
 * that its edge cells reach.
 */
package dev.mivovex.server.engine.impl;

import dev.mivovex.core.Box;
import dev.mivovex.core.region.Region;
import dev.mivovex.core.region.Regions;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;

import java.util.Arrays;

/**
 * Expands an entity-capture footprint into the chunk columns it touches, widened by a
 * {@link #MARGIN}-block halo.
 */
public final class EntityColumns {
    public static final int MARGIN = 2;

    private EntityColumns() {}

    public static long[] of(Box volume) {
        // Subtraction binds tighter than the shift, and the arithmetic shift floors negatives: min
        // x 17 gives 15 >> 4 = 0, max x 30 gives 32 >> 4 = 2, so three chunk columns along x.
        int firstX = volume.min().x() - MARGIN >> 4;
        int lastX = volume.max().x() + MARGIN >> 4;
        int firstZ = volume.min().z() - MARGIN >> 4;
        int lastZ = volume.max().z() + MARGIN >> 4;
        long count = ((long) lastX - firstX + 1) * ((long) lastZ - firstZ + 1);
        // The count is computed in long so a huge box cannot overflow it; rejecting anything near
        // Integer.MAX_VALUE keeps the cast and array allocation valid.
        if (count > Integer.MAX_VALUE - 16) {
            throw new IllegalArgumentException("Too many chunk columns");
        }
        long[] out = new long[(int) count];
        int n = 0;
        // Keys are emitted row by row, z outer and x inner.
        for (int z = firstZ; z <= lastZ; z++)
            for (int x = firstX; x <= lastX; x++)
                out[n++] = ColumnPlan.pack(x, z);
        return out;
    }

    /**
     * Expand a region footprint. A cuboid uses its box; other regions add each occupied
     * chunk column plus the neighbours its cells come within the margin of.
     */
    public static long[] of(Region region, int minY, int maxY) {
        if (region instanceof Region.Cuboid cuboid) return of(cuboid.box());
        // The linked set drops duplicate neighbours added by adjacent columns while keeping
        // insertion order, which together with the sorted keys makes the output order
        // deterministic.
        LongLinkedOpenHashSet out = new LongLinkedOpenHashSet();
        Long2ObjectOpenHashMap<long[]> cells = Regions.columns(region, minY, maxY);
        long[] packed = cells.keySet().toLongArray();
        Arrays.sort(packed);
        for (long column : packed) {
            int cx = Regions.columnX(column);
            int cz = Regions.columnZ(column);
            long[] bits = cells.get(column);
            boolean left = false, right = false, back = false, front = false;
            boolean backLeft = false, backRight = false, frontLeft = false, frontRight = false;
            // Cell index is 16z + x; a diagonal neighbour is added only when a single set cell
            // lies within the margin of both edges.
            for (int cell = 0; cell < 256; cell++) {
                if ((bits[cell >>> 6] & (1L << cell)) == 0) continue;
                int x = cell & 15, z = cell >>> 4;
                boolean l = x < MARGIN, r = x >= 16 - MARGIN;
                boolean b = z < MARGIN, f = z >= 16 - MARGIN;
                left |= l;
                right |= r;
                back |= b;
                front |= f;
                backLeft |= l && b;
                backRight |= r && b;
                frontLeft |= l && f;
                frontRight |= r && f;
            }
            out.add(ColumnPlan.pack(cx, cz));
            if (left) out.add(ColumnPlan.pack(cx - 1, cz));
            if (right) out.add(ColumnPlan.pack(cx + 1, cz));
            if (back) out.add(ColumnPlan.pack(cx, cz - 1));
            if (front) out.add(ColumnPlan.pack(cx, cz + 1));
            if (backLeft) out.add(ColumnPlan.pack(cx - 1, cz - 1));
            if (backRight) out.add(ColumnPlan.pack(cx + 1, cz - 1));
            if (frontLeft) out.add(ColumnPlan.pack(cx - 1, cz + 1));
            if (frontRight) out.add(ColumnPlan.pack(cx + 1, cz + 1));
        }
        return out.toLongArray();
    }
}
