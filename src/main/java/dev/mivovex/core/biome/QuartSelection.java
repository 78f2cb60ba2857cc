package dev.mivovex.core.biome;

import dev.mivovex.core.BlockPos;
import dev.mivovex.core.Box;
import dev.mivovex.core.buffer.BlockBuffer;
import dev.mivovex.core.region.Region;
import dev.mivovex.core.region.RegionTooLargeException;
import dev.mivovex.core.region.Regions;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * A set of 4-block quarts within a build height, in absolute quart coordinates.
 *
 * <p>Each touched chunk column owns a bitset of {@code heightQuarts * 16} bits (bit {@code (qy - minQy) << 4 | (qz & 3) << 2 |
 * (qx & 3)}), so {@link #contains} is one map lookup and a bit test.
 */
public final class QuartSelection {

    /** The most quarts of build height a selection may span. */
    public static final int MAX_HEIGHT_QUARTS = 1024;

    /** The lowest quart of the build height. */
    private final int minQy;

    /** The span {@link #contains} bound-checks against; each touched column's bitset is this many quarts * 16 horizontal bits. */
    private final int heightQuarts;

    /** Touched chunk columns, keyed by {@link Regions#column}, each owning a {@code heightQuarts * 16}-bit bitset. */
    private final Long2ObjectOpenHashMap<long[]> chunks;

    /** Chunk column keys, sorted, for deterministic iteration. */
    private final long[] order;

    private final long count;

    private QuartSelection(int minQy, int heightQuarts, Long2ObjectOpenHashMap<long[]> chunks) {
        this.minQy = minQy;
        this.heightQuarts = heightQuarts;
        this.chunks = chunks;
        // Sorted so iteration order does not depend on hash-map order.
        this.order = chunks.keySet().toLongArray();
        Arrays.sort(order);
        long n = 0;
        for (long[] bits : chunks.values()) {
            for (long w : bits) {
                n += Long.bitCount(w);
            }
        }
        this.count = n;
    }

    /**
     * Every quart a region's blocks touch within the build height. With {@code columns}, each touched block column takes
     * its quart column over the whole build height.
     */
    public static QuartSelection touched(Region region, boolean columns, int bottomY, int topYExclusive) {
        return touched(region, columns, bottomY, topYExclusive, Integer.MAX_VALUE, Long.MAX_VALUE);
    }

    /**
     * As {@link #touched}, but error out once more than {@code maxChunks} chunk columns or {@code maxQuarts} quarts
     * would be touched.
     */
    public static QuartSelection touched(
            Region region,
            boolean columns,
            int bottomY,
            int topYExclusive,
            int maxChunks,
            long maxQuarts) {
        Objects.requireNonNull(region);
        // Counts quarts from bottomY's quart up to, not including, the quart topYExclusive falls
        // in. Example: -64 and 320 give 80 - (-16) = 96.
        long span = ((long) topYExclusive >> 2) - (bottomY >> 2);
        if (span <= 0) {
            throw new IllegalArgumentException("Empty build height");
        }
        if (span > MAX_HEIGHT_QUARTS) {
            throw new IllegalArgumentException("Biomes need a world's build height, not " + span + " quarts");
        }
        int minQy = bottomY >> 2;
        int height = (int) span;
        var chunks = new Long2ObjectOpenHashMap<long[]>();
        // Each column's bitset covers `height` quarts x its 16 (dx, dz) offsets.
        int words = (height * 16 + 63) >> 6;
        int maxY = topYExclusive - 1;
        if (columns) {
            long count = 0;
            for (var column : Regions.columns(region, bottomY, maxY, maxChunks).long2ObjectEntrySet()) {
                // One bit per block column of the chunk, index lz << 4 | lx.
                long[] bits = column.getValue();
                long[] out = null;
                // Columns with no set block column get no bitset at all.
                for (int i = 0; i < 256; i++) {
                    if ((bits[i >> 6] & (1L << (i & 63))) == 0) {
                        continue;
                    }
                    if (out == null) {
                        out = new long[words];
                    }
                    // With i = lz << 4 | lx, this gives (lz >> 2) << 2 | lx >> 2, the quart's z
                    // and x inside the chunk. Example: lz 5, lx 10 gives 6, which is z 1, x 2.
                    int sxz = ((i >> 6) << 2) | ((i >> 2) & 3);
                    // Column mode marks the whole build height for that quart column.
                    for (int qy = 0; qy < height; qy++) {
                        int b = (qy << 4) | sxz;
                        out[b >> 6] |= 1L << (b & 63);
                    }
                }
                if (out == null) {
                    continue;
                }
                chunks.put(column.getLongKey(), out);
                for (long wr : out) {
                    count += Long.bitCount(wr);
                }
                // The limit is checked once per chunk column, so the count can pass it by up to
                // one column before throwing.
                if (count > maxQuarts) {
                    throw tooManyQuarts(count, maxQuarts);
                }
            }
        } else {
            // Section by section: each row of a section marks the quarts its set 4-block groups fall in.
            int[] rows = new int[256];
            // 16-block sections from bottomY's to maxY's. Example: -64..319 gives 19 - (-4) + 1 =
            // 24. The span check above keeps maxY at or above bottomY, so this is at least 1 and
            // the division below is defined.
            long sectionsPerColumn = ((long) maxY >> 4) - (bottomY >> 4) + 1;
            // Avoids overflowing the product; the default maxChunks turns this into no limit.
            long maxSections = maxChunks >= Long.MAX_VALUE / sectionsPerColumn ? Long.MAX_VALUE : maxChunks * sectionsPerColumn;
            long count = 0;
            for (long key : Regions.sectionKeysBetween(region, bottomY, maxY, maxSections)) {
                if (Regions.rows(region, key, bottomY, maxY, rows) == 0) {
                    continue;
                }
                int sx = BlockBuffer.keyX(key);
                int sy = BlockBuffer.keyY(key);
                int sz = BlockBuffer.keyZ(key);
                long[] out = chunks.computeIfAbsent(Regions.column(sx, sz), c -> new long[words]);
                // A column counts toward the limit as soon as it is created, even if it later
                // marks nothing and is dropped.
                if (chunks.size() > maxChunks) {
                    throw new RegionTooLargeException(chunks.size() + " chunk columns > " + maxChunks, chunks.size(), maxChunks);
                }
                for (int idx = 0; idx < 256; idx++) {
                    int mask = rows[idx];
                    if (mask == 0) {
                        continue;
                    }
                    // rows[idx] is a 16-bit x mask for block row y = idx >> 4, z = idx & 15 of the
                    // section.
                    int vy = idx >>> 4;
                    int lz = idx & 15;
                    // The section's first quart plus the row's quart within it, relative to minQy.
                    // Example: sy -4, vy 5, minQy -16 gives -16 + 1 + 16 = 1.
                    int qy = (sy << 2) + (vy >> 2) - minQy;
                    // Rows in a section that crosses the build height's edges fall outside the
                    // bitset.
                    if (qy < 0 || qy >= height) {
                        continue;
                    }
                    for (int qx = 0; qx < 4; qx++) {
                        if ((mask & (0xF << (qx << 2))) == 0) {
                            continue;
                        }
                        int b = (qy << 4) | ((lz >> 2) << 2) | qx;
                        // Counts only newly set bits, so a quart touched by several rows or
                        // sections counts once.
                        if ((out[b >> 6] & (1L << (b & 63))) == 0) {
                            count++;
                            if (count > maxQuarts) {
                                throw tooManyQuarts(count, maxQuarts);
                            }
                        }
                        out[b >> 6] |= 1L << (b & 63);
                    }
                }
            }
            // Drop columns that were created but marked no quart inside the build height.
            chunks.values().removeIf(QuartSelection::empty);
        }
        return new QuartSelection(minQy, height, chunks);
    }

    /**
     * The number of quarts {@link #touched} would materialise at most, computed from the region's bounds alone. The count
     * may exceed {@link #count()}: the bounds over-approximate and quarts inside them may never be touched.
     */
    public static long estimate(Region region, boolean columns, int bottomY, int topYExclusive) {
        Box b = region.bounds();
        // The long arithmetic keeps extreme bounds from overflowing.
        long qx = ((long) (b.max().x() >> 2)) - (b.min().x() >> 2) + 1;
        long qz = ((long) (b.max().z() >> 2)) - (b.min().z() >> 2) + 1;
        long qy = ((long) (topYExclusive >> 2)) - (bottomY >> 2);
        if (columns) {
            return qx * qz * qy;
        }
        // Without columns, only the bounds' y range clipped to the build height counts; 0 when the
        // two do not overlap.
        int minY = Math.max(bottomY, b.min().y());
        int maxY = Math.min(topYExclusive - 1, b.max().y());
        if (minY > maxY) {
            return 0;
        }
        return qx * qz * (((long) (maxY >> 2)) - (minY >> 2) + 1);
    }

    private static RegionTooLargeException tooManyQuarts(long count, long maxQuarts) {
        return new RegionTooLargeException(count + " biome cells > " + maxQuarts, count, maxQuarts);
    }

    private static boolean empty(long[] bits) {
        for (long w : bits) {
            if (w != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * The union of several selections. All must share a build height: bitsets with a different {@code minQy} or height are
     * different bit layouts.
     */
    public static QuartSelection union(List<QuartSelection> parts) {
        if (parts.isEmpty()) {
            throw new IllegalArgumentException("Nothing to unite");
        }
        QuartSelection first = parts.get(0);
        if (parts.size() == 1) {
            // A single part is returned as is, not copied.
            return first;
        }
        var chunks = new Long2ObjectOpenHashMap<long[]>();
        for (QuartSelection p : parts) {
            if (p.minQy != first.minQy || p.heightQuarts != first.heightQuarts) {
                throw new IllegalArgumentException("Selections of different build heights");
            }
            for (var e : p.chunks.long2ObjectEntrySet()) {
                // Each column gets a fresh array, so no part's bitset is modified.
                long[] into = chunks.computeIfAbsent(e.getLongKey(), c -> new long[e.getValue().length]);
                for (int i = 0; i < into.length; i++) {
                    into[i] |= e.getValue()[i];
                }
            }
        }
        return new QuartSelection(first.minQy, first.heightQuarts, chunks);
    }

    /** Smallest Box of whole quarts enclosing the set, in blocks. Null when empty. */
    public Box bounds() {
        if (count == 0) {
            return null;
        }
        int minQx = Integer.MAX_VALUE;
        int minQz = Integer.MAX_VALUE;
        int maxQx = Integer.MIN_VALUE;
        int maxQz = Integer.MIN_VALUE;
        int minQy = Integer.MAX_VALUE;
        int maxQy = Integer.MIN_VALUE;
        for (long column : order) {
            // Single-element arrays serve as mutable holders the lambda can update.
            int[] yRange = {Integer.MAX_VALUE, Integer.MIN_VALUE};
            int[] xzRange = {Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE};
            forEachIn(column, (qx, qy, qz) -> {
                yRange[0] = Math.min(yRange[0], qy);
                yRange[1] = Math.max(yRange[1], qy);
                xzRange[0] = Math.min(xzRange[0], qx);
                xzRange[1] = Math.max(xzRange[1], qx);
                xzRange[2] = Math.min(xzRange[2], qz);
                xzRange[3] = Math.max(xzRange[3], qz);
            });
            minQy = Math.min(minQy, yRange[0]);
            maxQy = Math.max(maxQy, yRange[1]);
            minQx = Math.min(minQx, xzRange[0]);
            maxQx = Math.max(maxQx, xzRange[1]);
            minQz = Math.min(minQz, xzRange[2]);
            maxQz = Math.max(maxQz, xzRange[3]);
        }
        // The +3 makes each maximum the last block of its quart.
        return new Box(
                new BlockPos(minQx << 2, minQy << 2, minQz << 2), new BlockPos((maxQx << 2) + 3, (maxQy << 2) + 3, (maxQz << 2) + 3));
    }

    public long count() {
        return count;
    }

    public boolean isEmpty() {
        return count == 0;
    }

    /**
     * Visits every quart of one chunk column, in absolute quart coordinates. Does nothing when the column is not in the set.
     */
    public void forEachIn(long column, QuartVisitor visitor) {
        long[] bits = chunks.get(column);
        if (bits == null) {
            return;
        }
        int qx0 = Regions.columnX(column) << 2;
        int qz0 = Regions.columnZ(column) << 2;
        for (int w = 0; w < bits.length; w++) {
            // Clearing the lowest set bit each step visits only set bits.
            for (long bw = bits[w]; bw != 0; bw &= bw - 1) {
                int b = (w << 6) + Long.numberOfTrailingZeros(bw);
                // Decodes bit b as x = b & 3, z = (b >> 2) & 3, y = b >> 4, inverting the layout
                // used when marking.
                visitor.visit(qx0 + (b & 3), minQy + (b >> 4), qz0 + ((b >> 2) & 3));
            }
        }
    }

    /** Every set quart, in absolute quarts, in chunk-column-then-quart order. */
    public void forEach(QuartVisitor visitor) {
        for (long column : order) {
            forEachIn(column, visitor);
        }
    }

    /** Chunk columns, in the fixed order {@link #forEach} walks them. */
    public long[] chunkColumns() {
        // A copy, so callers cannot reorder the walk.
        return order.clone();
    }

    /** True when the quart at absolute quart coordinates is in the set. */
    public boolean contains(int qx, int qy, int qz) {
        // Four quarts per chunk side, so qx >> 2 picks the chunk column.
        long[] bits = chunks.get(Regions.column(qx >> 2, qz >> 2));
        int lqy = qy - minQy;
        if (bits == null || lqy < 0 || lqy >= heightQuarts) {
            return false;
        }
        // Example: qx 5, qz -1, qy minQy+2 in column (1, -1) gives 32 | 12 | 1 = 45, bit 45 of
        // word 0.
        int b = (lqy << 4) | ((qz & 3) << 2) | (qx & 3);
        return (bits[b >> 6] & (1L << (b & 63))) != 0;
    }

    @FunctionalInterface
    public interface QuartVisitor {

        void visit(int qx, int qy, int qz);
    }
}
