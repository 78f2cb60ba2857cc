package dev.mivovex.server.engine.impl;

import dev.mivovex.core.BlockPos;
import dev.mivovex.core.Box;
import dev.mivovex.core.biome.BiomeGrid;
import dev.mivovex.core.biome.BiomeMapping;
import dev.mivovex.core.biome.QuartSelection;
import dev.mivovex.core.brush.Symmetry;
import dev.mivovex.core.buffer.BlockBuffer;
import dev.mivovex.core.history.BiomeChanges;
import dev.mivovex.core.history.BiomeHistory;
import dev.mivovex.core.history.ConflictPolicy;
import dev.mivovex.core.region.Region;
import dev.mivovex.core.region.Regions;
import dev.mivovex.core.transform.Orientation;
import dev.mivovex.core.transform.Transform;
import dev.mivovex.protocol.v2.RejectReason;
import dev.mivovex.server.engine.EditRejected;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/** Builds applier-ready {@link BiomeWork} for biome fills, mapped biome grids, history replay and carried
 *  biomes. Work is grouped by chunk column, so each column's apply touches only the quarts it contains. */
final class BiomeJobs {
    private BiomeJobs() {}

    /**
     * A {@code fill}: every quart cell of the selection becomes one biome. Expressed as an applier writing each
     * quart of the selection per column — no materialised cell list.
     */
    static BiomeWork fill(QuartSelection quarts, String biomeId) {
        Objects.requireNonNull(quarts);
        Objects.requireNonNull(biomeId);
        // Columns are computed once, when the work is created.
        final long[] columns = quarts.chunkColumns();
        return new BiomeWork() {
            @Override
            public long[] columns() {
                // Each call returns a copy so the caller cannot alter the array the work holds.
                return columns.clone();
            }

            @Override
            public void apply(long column, Context ctx) {
                quarts.forEachIn(column, (qx, qy, qz) -> ctx.write(qx, qy, qz, biomeId));
            }

            @Override
            public long quarts() {
                return quarts.count();
            }
        };
    }

    /**
     * A deduplicated per-quart recolour plan, column-sharded for {@link BiomeJobs#map}/
     * {@link BiomeJobs#mapImage}: each quart belongs to one {@code (qx>>2, qz>>2)} column, so the
     * apply buckets by column.
     */
    static final class Plan implements BiomeMapping.QuartSink {
        static final long MAX_QUARTS = 8_388_608L;
        private final Long2ObjectLinkedOpenHashMap<LongArrayList> keys = new Long2ObjectLinkedOpenHashMap<>();
        private final Long2ObjectLinkedOpenHashMap<IntArrayList> ids = new Long2ObjectLinkedOpenHashMap<>();
        private final List<String> palette = new ArrayList<>();
        private final Object2IntOpenHashMap<String> index = new Object2IntOpenHashMap<>();
        private long count;
        private final LongOpenHashSet planned = new LongOpenHashSet();

        Plan() {
            // getInt returns this for a biome not yet in the palette; 0 cannot be used because it
            // is a valid palette index.
            index.defaultReturnValue(-1);
        }

        @Override
        public void set(int qx, int qy, int qz, String biomeId) {
            long key = BiomeHistory.key(qx, qy, qz);
            // Because duplicates return here, a quart is recorded at most once, so keys and ids
            // stay the same length per column and count equals the number of distinct quarts. When
            // several images are folded into one plan, the earlier image keeps the quart.
            if (!planned.add(key)) return; // first writer wins
            int id = index.getInt(biomeId);
            if (id < 0) {
                id = palette.size();
                palette.add(biomeId);
                index.put(biomeId, id);
            }
            // Four quarts span one 16-block chunk, so >> 2 gives the chunk column; the shift
            // floors, so qx = -1 lands in column -1, not 0.
            long column = ColumnPlan.pack(qx >> 2, qz >> 2);
            // keys and ids are appended together, so position i in both lists describes the same
            // quart; apply relies on this pairing.
            keys.computeIfAbsent(column, c -> new LongArrayList()).add(key);
            ids.computeIfAbsent(column, c -> new IntArrayList()).add(id);
            count++;
        }

        long count() {
            return count;
        }

        Set<String> biomeIds() {
            return Set.copyOf(palette);
        }

        boolean isEmpty() {
            return count == 0;
        }

        /** Applier-ready form, bucketed by the quart's column: work for one chunk writes only its own quarts. */
        BiomeWork work() {
            // The column list and the palette names are taken when work() is called; apply reads
            // the per-column lists from the plan itself.
            long[] columns = keys.keySet().toLongArray();
            final String[] names = palette.toArray(new String[0]);
            return new BiomeWork() {
                @Override
                public long[] columns() {
                    return columns.clone();
                }

                @Override
                public void apply(long column, Context ctx) {
                    LongArrayList quarts = keys.get(column);
                    IntArrayList biomes = ids.get(column);
                    // A column with no keys entry has no ids entry either, since set fills both
                    // maps together.
                    if (quarts == null) return;
                    for (int i = 0; i < quarts.size(); i++) {
                        long key = quarts.getLong(i);
                        ctx.write(BiomeHistory.keyX(key),
                                BiomeHistory.keyY(key),
                                BiomeHistory.keyZ(key),
                                names[biomes.getInt(i)]);
                    }
                }

                @Override
                public long quarts() {
                    return count;
                }
            };
        }
    }

    /**
     * Fold one symmetry image of a biome grid into {@code plan}. The identity image goes straight through
     * {@link #map}; any other image walks the imaged target's quarts and samples each back through the
     * inverse image.
     */
    static void mapImage(Plan plan, BiomeGrid grid, BlockPos size, Orientation orientation, Box target,
                         Symmetry symmetry, Symmetry.Image image, int bottomY, int topYExclusive) {
        // A null grid folds nothing and leaves the plan unchanged.
        if (grid == null) return;
        if (image == Symmetry.Image.IDENTITY) {
            map(plan, grid, size, orientation, target.min(), bottomY, topYExclusive);
            return;
        }
        // Each quart is sampled at its centre, clamped into the imaged box, then mapped back into the target.
        Box imaged = symmetry.imageBox(image, target);
        Symmetry.Image back = image.inverse();
        Orientation.Sampler sampler = orientation.sampler(size.x(), size.y(), size.z());
        int[] cell = new int[3];
        BlockPos min = imaged.min(), max = imaged.max();
        // Quart layers are limited to the editable band; with bottomY = -64 and topYExclusive =
        // 320 the band is layers -16 through 79.
        int qy0 = Math.max(bottomY >> 2, min.y() >> 2);
        int qy1 = Math.min((topYExclusive >> 2) - 1, max.y() >> 2);
        for (int qy = qy0; qy <= qy1; qy++) {
            for (int qz = min.z() >> 2; qz <= max.z() >> 2; qz++) {
                for (int qx = min.x() >> 2; qx <= max.x() >> 2; qx++) {
                    // The centre of quart qx is block (qx << 2) + 2, so quart 3 samples block 14;
                    // it is clamped so a quart only partly inside the box still samples a block
                    // inside it.
                    int x = Math.max(min.x(), Math.min(max.x(), (qx << 2) + 2));
                    int y = Math.max(min.y(), Math.min(max.y(), (qy << 2) + 2));
                    int z = Math.max(min.z(), Math.min(max.z(), (qz << 2) + 2));
                    // The inverse image takes the imaged block back to target coordinates. The
                    // result is a long because it may fall outside int range.
                    long px = symmetry.cellX(back, x, z) - target.min().x();
                    long pz = symmetry.cellZ(back, x, z) - target.min().z();
                    int py = y - target.min().y();
                    // Points that map back outside the target box have no source, and the quart is
                    // left out of the plan.
                    if (px < 0 || pz < 0 || px >= target.sizeX() || pz >= target.sizeZ()) continue;
                    // The sampler may report no source cell for a position; such quarts are
                    // skipped as well.
                    if (!sampler.source((int) px, py, (int) pz, cell)) continue;
                    String id = grid.biomeAt(cell[0], cell[1], cell[2]);
                    // Quarts whose grid cell has no biome id are not planned.
                    if (id != null) plan.set(qx, qy, qz, id);
                }
            }
        }
    }

    /** Fold one orientation of a biome grid into {@code plan} through {@link BiomeMapping#map}. */
    static void map(Plan plan, BiomeGrid grid, BlockPos size, Orientation orientation,
                    BlockPos resultMin, int bottomY, int topYExclusive) {
        if (grid == null) return;
        BiomeMapping.map(grid, size, orientation, resultMin, bottomY, topYExclusive, plan);
    }

    /** Re-apply recorded per-quart steps under a conflict policy, skipping protected quarts. */
    static BiomeWork history(BiomeChanges steps, ConflictPolicy policy) {
        Objects.requireNonNull(steps);
        Objects.requireNonNull(policy);
        // The linked map keeps columns in first-seen order. Each column's indices are in step
        // order, so later steps on the same quart are decided after earlier ones.
        Long2ObjectLinkedOpenHashMap<IntArrayList> byColumn = new Long2ObjectLinkedOpenHashMap<>();
        for (int i = 0; i < steps.size(); i++) {
            byColumn.computeIfAbsent(ColumnPlan.pack(steps.qx(i) >> 2, steps.qz(i) >> 2), c -> new IntArrayList())
                    .add(i);
        }
        long[] columns = byColumn.keySet().toLongArray();
        return new BiomeWork() {
            @Override
            public long[] columns() {
                return Arrays.copyOf(columns, columns.length);
            }

            @Override
            public void apply(long column, Context ctx) {
                IntArrayList indices = byColumn.get(column);
                if (indices == null) return;
                for (int k = 0; k < indices.size(); k++) {
                    int i = indices.getInt(k);
                    int qx = steps.qx(i), qy = steps.qy(i), qz = steps.qz(i);
                    // A protected quart is counted as visited and protected but is never written.
                    if (!ctx.mayChange(qx, qy, qz)) {
                        ctx.visited++;
                        ctx.protectedQuarts++;
                        continue;
                    }
                    int liveHandle = ctx.biomes.get(qx, qy, qz);
                    if (liveHandle < 0) {
                        // Unreadable live quart: count it as a conflict, never apply through it.
                        ctx.visited++;
                        ctx.conflicts++;
                        continue;
                    }
                    String live = ctx.biomes.id(liveHandle);
                    // The recorded before and after values are weighed against the live biome
                    // under the policy; only APPLY writes.
                    switch (BiomeHistory.decide(
                            steps.before(i), steps.after(i), live, policy)) {
                        case SKIP -> ctx.visited++;
                        case APPLY -> ctx.write(qx, qy, qz, steps.after(i));
                        case CONFLICT -> {
                            ctx.visited++;
                            ctx.conflicts++;
                        }
                    }
                }
            }

            @Override
            public long quarts() {
                return steps.size();
            }
        };
    }

    /**
     * Carried biomes: biomes read from live source regions and written at their transformed (and optionally
     * symmetry-imaged) targets. The read phase pins each source column's quart handles; the apply phase maps
     * every target quart at its clamped centre back to a source quart and writes its biome.
     */
    static final class Carried implements BiomeWork {
        /** Ceiling on the columns listed per carried edit. */
        static final long MAX_LISTED_COLUMNS = 4_194_304L;

        /** Scratch row bits filled by {@link Regions#rows}, one entry per row of a 16³ section. */
        private final int[] rows = new int[16 * 16];

        private final int bottomY, topYExclusive;
        private final Long2ObjectLinkedOpenHashMap<List<Source>> sourcesByColumn;
        private final Long2ObjectLinkedOpenHashMap<List<Target>> targetsByColumn;
        private final long bound;

        private Carried(Builder b) {
            this.bottomY = b.bottomY;
            this.topYExclusive = b.topYExclusive;
            this.sourcesByColumn = b.sourcesByColumn;
            this.targetsByColumn = b.targetsByColumn;
            this.bound = b.bound;
        }

        @Override
        public long[] readColumns() {
            return sourcesByColumn.keySet().toLongArray();
        }

        @Override
        public long[] columns() {
            return targetsByColumn.keySet().toLongArray();
        }

        @Override
        public long quarts() {
            // This is the estimate charged while building: at most the mapping bound per target.
            // It is not an exact count of written quarts.
            return bound;
        }

        /**
         * Read phase, once per column and source: for each section of the source's bounds, every quart with
         * region rows has its live biome handle pinned into the source's per-column table.
         */
        @Override
        public void read(long column, Context ctx) {
            List<Source> sources = sourcesByColumn.get(column);
            if (sources == null) return;
            int cx = ColumnPlan.unpackX(column), cz = ColumnPlan.unpackZ(column);
            for (Source source : sources) {
                if (source.read.containsKey(column)) continue;   // one read per (source, column)
                // The read range is the source box limited to the editable band.
                int minY = Math.max(bottomY, source.from.min().y());
                int maxY = Math.min(topYExclusive - 1, source.from.max().y());
                char[] handles = null;   // allocated only once a section has rows
                for (int sy = minY >> 4; sy <= maxY >> 4; sy++) {
                    // A section with no region rows is skipped. rows[r] describes the row at y = r
                    // >>> 4, z = r & 15, with one bit per x.
                    if (Regions.rows(source.region, BlockBuffer.key(cx, sy, cz), minY, maxY, rows) == 0) continue;
                    // 16 slots per quart layer: the 4 by 4 quarts of one chunk column. For layers
                    // -16 to 79 that is 96 × 16 = 1536 chars.
                    if (handles == null) handles = new char[(source.qy1 - source.qy0 + 1) << 4];
                    for (int r = 0; r < 256; r++) {
                        int bits = rows[r];
                        if (bits == 0) continue;
                        // Up to 16 rows (4 in y, 4 in z) fall in the same quart.
                        int qy = ((sy << 4) + (r >>> 4)) >> 2, qz = ((cz << 4) + (r & 15)) >> 2;
                        for (int q = 0; q < 4; q++) {
                            // Each 4-bit group of the row is one quart along x. For example, bits
                            // 0x00F0 mark only quart 1, blocks 4 to 7.
                            if (((bits >>> (q << 2)) & 15) == 0) continue;
                            int qx = (cx << 2) + q;
                            int index = source.index(qx, qy, qz);
                            // Another row of this quart already pinned it, so the live biome is
                            // read once per quart.
                            if (handles[index] != 0) continue;
                            int handle = ctx.biomes.get(qx, qy, qz);
                            ctx.visited++;
                            // Stored as handle + 1 so 0 means "not pinned"; handles that don't fit stay unpinned.
                            if (handle >= 0 && handle < 0xFFFF) handles[index] = (char) (handle + 1);
                        }
                    }
                }
                // A column where no section had rows stores nothing, so later handle lookups there
                // return -1.
                if (handles != null) source.read.put(column, handles);
            }
        }

        /**
         * Apply phase: every target quart inside this column is mapped back to its source quart and gets that
         * quart's pinned biome; quarts without a pinned source are only counted.
         */
        @Override
        public void apply(long column, Context ctx) {
            List<Target> targets = targetsByColumn.get(column);
            if (targets == null) return;
            int cx = ColumnPlan.unpackX(column), cz = ColumnPlan.unpackZ(column);
            // Quart layers of the editable band, with the same bounds as the read phase.
            int minQy = bottomY >> 2, maxQy = (topYExclusive >> 2) - 1;
            for (Target t : targets) {
                boolean imaged = t.image() != null;
                // An imaged target writes over its imaged box; the plain box is used only for
                // sampling.
                BlockPos min = imaged ? t.imageMin() : t.min(), max = imaged ? t.imageMax() : t.max();
                int qy0 = Math.max(minQy, min.y() >> 2), qy1 = Math.min(maxQy, max.y() >> 2);
                // The quart range is limited to this chunk column. For cx = -1 that is quarts -4
                // to -1.
                int qx0 = Math.max(min.x() >> 2, cx << 2), qx1 = Math.min(max.x() >> 2, (cx << 2) + 3);
                int qz0 = Math.max(min.z() >> 2, cz << 2), qz1 = Math.min(max.z() >> 2, (cz << 2) + 3);
                for (int qy = qy0; qy <= qy1; qy++) {
                    for (int qz = qz0; qz <= qz1; qz++) {
                        for (int qx = qx0; qx <= qx1; qx++) {
                            int x = clamp((qx << 2) + 2, min.x(), max.x());
                            int y = clamp((qy << 2) + 2, min.y(), max.y());
                            int z = clamp((qz << 2) + 2, min.z(), max.z());
                            int handle = imaged ? imagedHandle(t, x, y, z) : handle(t, x, y, z);
                            // A quart with no pinned source is counted as visited and left
                            // unchanged.
                            if (handle < 0) {
                                ctx.visited++;
                                continue;
                            }
                            ctx.write(qx, qy, qz, ctx.biomes.id(handle));
                        }
                    }
                }
            }
        }

        /** The source handle for a target block, or -1 when the sampler has no source or the quart isn't pinned. */
        private static int handle(Target t, int x, int y, int z) {
            int[] cell = t.cell();
            // The sampler takes target-relative coordinates and fills cell with source-relative
            // ones.
            if (!t.sampler.source(x - t.min().x(), y - t.min().y(), z - t.min().z(), cell)) return -1;
            BlockPos o = t.sourceMin;
            int wx = o.x() + cell[0], wy = o.y() + cell[1], wz = o.z() + cell[2];
            // The source lookup uses world coordinates; >> 2 floors, so negative blocks map to the
            // right quart.
            return t.source().handle(wx >> 2, wy >> 2, wz >> 2);
        }

        /**
         * The source handle for an imaged target block: map the block back through the inverse image into the
         * target bounds, sample the source, then read the source quart at the image of that cell.
         */
        private static int imagedHandle(Target t, int x, int y, int z) {
            Symmetry symmetry = t.symmetry();
            Symmetry.Image back = t.image().inverse();
            // The inverse image brings the written block back into the pre-image target, relative
            // to its min corner.
            long px = symmetry.cellX(back, x, z) - t.min().x();
            long pz = symmetry.cellZ(back, x, z) - t.min().z();
            // The spans are computed as longs so a wide box cannot overflow. The comparison is
            // inclusive because max is inclusive.
            long spanX = (long) t.max().x() - t.min().x(), spanZ = (long) t.max().z() - t.min().z();
            if (px < 0 || pz < 0 || px > spanX || pz > spanZ) return -1;
            int[] cell = t.cell();
            if (!t.sampler().source((int) px, y - t.min().y(), (int) pz, cell)) return -1;
            BlockPos o = t.sourceMin();
            int wx = o.x() + cell[0], wy = o.y() + cell[1], wz = o.z() + cell[2];
            // Only x and z pass through the image; y is used as sampled.
            long ix = symmetry.cellX(t.image(), wx, wz), iz = symmetry.cellZ(t.image(), wx, wz);
            if (ix != (int) ix || iz != (int) iz) return -1;   // image outside int coordinates
            return t.source().handle((int) ix >> 2, wy >> 2, (int) iz >> 2);
        }

        private static int clamp(int v, int min, int max) {
            return Math.max(min, Math.min(max, v));
        }

        /** The landed chunk columns plus each neighbour column that a set bit within {@code reach} of an edge
         *  can reach. */
        static LongOpenHashSet widened(Long2ObjectMap<long[]> landed, int reach) {
            // Columns start with inverted bounds, so after the scan maxX < 0 means no bit was set.
            LongOpenHashSet out = new LongOpenHashSet(landed.size() * 2);
            for (Long2ObjectMap.Entry<long[]> chunk : landed.long2ObjectEntrySet()) {
                long key = chunk.getLongKey();
                int cx = ColumnPlan.unpackX(key), cz = ColumnPlan.unpackZ(key);
                int minX = 16, maxX = -1, minZ = 16, maxZ = -1;
                long[] words = chunk.getValue();
                for (int w = 0; w < words.length; w++) {
                    for (long bits = words[w]; bits != 0; bits &= bits - 1) {
                        // The four words form a 256-bit mask; bit index = z << 4 | x, so bit 37 is
                        // x = 5, z = 2.
                        int bit = w << 6 | Long.numberOfTrailingZeros(bits);
                        int x = bit & 15, z = bit >>> 4;
                        minX = Math.min(minX, x);
                        maxX = Math.max(maxX, x);
                        minZ = Math.min(minZ, z);
                        maxZ = Math.max(maxZ, z);
                    }
                }
                if (maxX < 0) continue;   // empty column: widens to nothing
                // With reach 4, a bit at x < 4 adds the column to the west and one at x > 11 adds
                // the column to the east. The nested loops also add the diagonal column when both
                // axes are near an edge.
                int dx0 = minX < reach ? -1 : 0, dx1 = maxX > 15 - reach ? 1 : 0;
                int dz0 = minZ < reach ? -1 : 0, dz1 = maxZ > 15 - reach ? 1 : 0;
                for (int dz = dz0; dz <= dz1; dz++) {
                    for (int dx = dx0; dx <= dx1; dx++) out.add(ColumnPlan.pack(cx + dx, cz + dz));
                }
            }
            return out;
        }

        /** Per-column block masks shifted by {@code (dx, dz)} blocks; whole-chunk shifts only re-key columns. */
        static Long2ObjectOpenHashMap<long[]> shifted(Long2ObjectMap<long[]> columns, int dx, int dz) {
            Long2ObjectOpenHashMap<long[]> out = new Long2ObjectOpenHashMap<>(columns.size() * 2);
            for (Long2ObjectMap.Entry<long[]> chunk : columns.long2ObjectEntrySet()) {
                long key = chunk.getLongKey();
                // A shift that is a multiple of 16 keeps every in-chunk position; this also holds
                // for negative shifts, since -16 & 15 is 0. The output then shares the input's
                // mask arrays instead of copying them.
                if ((dx & 15) == 0 && (dz & 15) == 0) {
                    // dx >> 4 floors, so -16 moves columns by -1.
                    out.put(ColumnPlan.pack(ColumnPlan.unpackX(key) + (dx >> 4), ColumnPlan.unpackZ(key) + (dz >> 4)),
                            chunk.getValue());
                    continue;
                }
                int ox = ColumnPlan.unpackX(key) << 4;
                int oz = ColumnPlan.unpackZ(key) << 4;
                long[] words = chunk.getValue();
                for (int w = 0; w < words.length; w++) {
                    for (long bits = words[w]; bits != 0; bits &= bits - 1) {
                        int bit = w << 6 | Long.numberOfTrailingZeros(bits);
                        // Bits are moved one by one in world coordinates; x >> 4 picks the new
                        // column, flooring for negative x.
                        int x = ox + (bit & 15) + dx;
                        int z = oz + (bit >>> 4) + dz;
                        long[] into = out.computeIfAbsent(ColumnPlan.pack(x >> 4, z >> 4), c -> new long[4]);
                        // The same layout as the input mask: z << 4 | x within the column.
                        int b = (z & 15) << 4 | x & 15;
                        into[b >>> 6] |= 1L << (b & 63);
                    }
                }
            }
            return out;
        }

        /** One live source region behind the carried read: its bounds and the quart handles pinned per column
         *  in {@link #read}. */
        private static final class Source {
            final Region region;
            final Box from;
            final int qy0, qy1;
            /** Pinned per column, each a {@code (qy - qy0) << 4 | (qz & 3) << 2 | qx & 3}-indexed
                {@code char} array of {@code handle + 1} (stored char 0 = not pinned). */
            final Long2ObjectOpenHashMap<char[]> read = new Long2ObjectOpenHashMap<>();

            Source(Region region, Box from, int bottomY, int topYExclusive) {
                this.region = region;
                this.from = from;
                // The source's quart layers are its box limited to the editable band, floored to
                // quarts.
                this.qy0 = Math.max(bottomY, from.min().y()) >> 2;
                this.qy1 = Math.min(topYExclusive - 1, from.max().y()) >> 2;
            }

            int index(int qx, int qy, int qz) {
                // For qy = qy0 + 2, qz = 5, qx = -3 the index is 2 << 4 | 1 << 2 | 1 = 37; & 3
                // gives the in-chunk quart even for negative coordinates.
                return (qy - qy0) << 4 | (qz & 3) << 2 | (qx & 3);
            }

            /** The pinned handle, or {@code -1} outside the source's layers or when the quart isn't pinned. */
            int handle(int qx, int qy, int qz) {
                if (qy < qy0 || qy > qy1) return -1;
                char[] column = read.get(ColumnPlan.pack(qx >> 2, qz >> 2));
                // A stored 0 becomes -1, meaning not pinned.
                return column == null ? -1 : column[index(qx, qy, qz)] - 1;
            }
        }

        /** One placed target box: its source, sampler and bounds; for an imaged target also the image and the
            imaged bounds. {@code cell} is scratch for the sampler. */
        private record Target(Source source, BlockPos sourceMin, Orientation.Sampler sampler, BlockPos min,
                              BlockPos max, Symmetry symmetry, Symmetry.Image image, BlockPos imageMin, BlockPos imageMax,
                              int[] cell) {}

        static final class Builder {
            private final int bottomY, topYExclusive;
            private final int maxColumns;
            private final long maxQuarts;
            private final List<Source> sources = new ArrayList<>();
            // Each source's column masks, parallel to sources.
            private final List<Long2ObjectOpenHashMap<long[]>> sourceColumns = new ArrayList<>();
            private final Long2ObjectLinkedOpenHashMap<List<Source>> sourcesByColumn = new Long2ObjectLinkedOpenHashMap<>();
            private final Long2ObjectLinkedOpenHashMap<List<Target>> targetsByColumn = new Long2ObjectLinkedOpenHashMap<>();
            private long bound, listed;

            Builder(int bottomY, int topYExclusive, int maxColumns, long maxQuarts) {
                this.bottomY = bottomY;
                this.topYExclusive = topYExclusive;
                this.maxColumns = maxColumns;
                this.maxQuarts = maxQuarts;
            }

            /** Register one live source region read over its bounds; returns its index. */
            int source(Region region, Box from, Long2ObjectOpenHashMap<long[]> columns) {
                Source source = new Source(Objects.requireNonNull(region), Objects.requireNonNull(from),
                        bottomY, topYExclusive);
                sources.add(source);
                this.sourceColumns.add(columns);
                for (long column : columns.keySet()) {
                    sourcesByColumn.computeIfAbsent(column, c -> new ArrayList<>(1)).add(source);
                }
                return sources.size() - 1;
            }

            void target(int source, Transform t, BlockPos resultMin)
                    throws EditRejected {
                stack(source, t, List.of(resultMin));
            }

            /**
             * One source placed at several result positions. The source columns are moved once to the first
             * placement and widened once per distinct in-chunk remainder; every placement then translates that
             * set by its whole-chunk offset.
             */
            void stack(int source, Transform t, List<BlockPos> resultMins)
                    throws EditRejected {
                if (resultMins.isEmpty()) return;
                Source s = sources.get(source);
                Long2ObjectOpenHashMap<long[]> columns = sourceColumns.get(source);
                // All placements are charged before any work is done: placements × source columns.
                list(resultMins.size() * (long) columns.size());
                BlockPos first = resultMins.get(0);
                // The region is moved only once. Every other placement reuses this result through
                // an in-chunk shift and a whole-chunk re-key.
                Long2ObjectOpenHashMap<long[]> base = Regions.movedColumns(columns, s.from, first, t);
                Map<Long, LongOpenHashSet> byRemainder = new HashMap<>();
                Orientation orientation = Orientation.of(t);
                for (BlockPos resultMin : resultMins) {
                    int dx = resultMin.x() - first.x(), dz = resultMin.z() - first.z();
                    // floorMod keeps the remainder in 0..15. For dx = -1 it gives rx = 15 and a
                    // chunk offset of (-1 - 15) >> 4 = -1.
                    int rx = Math.floorMod(dx, 16), rz = Math.floorMod(dz, 16);
                    // rx << 4 | rz is unique because both values are below 16, so each distinct
                    // remainder is shifted and widened once.
                    LongOpenHashSet widenedAtRemainder = byRemainder.computeIfAbsent((long) rx << 4 | rz,
                            r -> widened(rx == 0 && rz == 0 ? base : shifted(base, rx, rz), 4));
                    int chunksX = (dx - rx) >> 4, chunksZ = (dz - rz) >> 4;
                    // With no chunk offset, the cached set is passed on directly; add only
                    // iterates it.
                    LongOpenHashSet landed = chunksX == 0 && chunksZ == 0 ? widenedAtRemainder
                            : new LongOpenHashSet(widenedAtRemainder.size());
                    if (landed != widenedAtRemainder) {
                        for (long column : widenedAtRemainder) {
                            landed.add(ColumnPlan.pack(ColumnPlan.unpackX(column) + chunksX,
                                    ColumnPlan.unpackZ(column) + chunksZ));
                        }
                    }
                    // Stacked placements are never imaged.
                    add(s, s.from, orientation, resultMin, landed, null, Symmetry.Image.IDENTITY);
                }
            }

            /** A target with already-landed columns, optionally symmetry-imaged; inexact orientations widen further. */
            void target(int source, Box from, Orientation orientation, BlockPos resultMin,
                        Long2ObjectOpenHashMap<long[]> landed, Symmetry symmetry, Symmetry.Image image)
                    throws EditRejected {
                list(landed.size());
                add(sources.get(source), from, orientation, resultMin,
                        widened(landed, orientation.isExact() ? 4 : 8), symmetry, image);
            }

            /** Charges listed columns against {@link #MAX_LISTED_COLUMNS}, saturating on overflow. */
            private void list(long columns) throws EditRejected {
                // The running total stops at Long.MAX_VALUE instead of wrapping negative, so the
                // limit check below still rejects.
                listed = listed > Long.MAX_VALUE - columns ? Long.MAX_VALUE : listed + columns;
                if (listed > MAX_LISTED_COLUMNS) {
                    throw new EditRejected(RejectReason.TOO_LARGE,
                            "carried biomes: " + listed + " columns to list > " + MAX_LISTED_COLUMNS);
                }
            }

            private void add(Source s, Box from, Orientation orientation, BlockPos resultMin,
                             LongOpenHashSet landed, Symmetry symmetry, Symmetry.Image image)
                    throws EditRejected {
                BlockPos size = new BlockPos(from.sizeX(), from.sizeY(), from.sizeZ());
                Orientation.Sampler sampler = orientation.sampler(size.x(), size.y(), size.z());
                // The sampler reports the oriented size, which may differ from the source size.
                BlockPos result = sampler.size();
                BlockPos max = new BlockPos(resultMin.x() + result.x() - 1, resultMin.y() + result.y() - 1,
                        resultMin.z() + result.z() - 1);
                // Quart layers of the target inside the editable band.
                long height = Math.max(0, Math.min((topYExclusive >> 2) - 1, max.y() >> 2)
                        - Math.max(bottomY >> 2, resultMin.y() >> 2) + 1);
                if (height == 0) return;   // entirely outside the editable band
                // Each landed column holds 16 quarts per layer. The smaller of that and the
                // mapping bound is charged.
                long quarts = Math.min(BiomeMapping.bound(size, orientation), (long) landed.size() * 16 * height);
                // This saturates the same way as list.
                bound = bound > Long.MAX_VALUE - quarts ? Long.MAX_VALUE : bound + quarts;
                if (bound > maxQuarts) {
                    throw new EditRejected(RejectReason.TOO_LARGE,
                            "carried biomes: " + bound + " biome cells > " + maxQuarts);
                }
                // An image moves the box; an image that can't be represented is rejected, not asserted.
                boolean imaged = image != Symmetry.Image.IDENTITY;
                final Box written;
                try {
                    // imageBox may throw IllegalArgumentException; it is turned into an INVALID
                    // rejection.
                    written = imaged ? symmetry.imageBox(image, new Box(resultMin, max))
                            : new Box(resultMin, max);
                } catch (IllegalArgumentException e) {
                    throw new EditRejected(RejectReason.INVALID, e.getMessage());
                }
                Target target = new Target(s, from.min(), sampler, resultMin, max,
                        symmetry, imaged ? image : null, written.min(), written.max(), new int[3]);
                // Only landed columns inside the written box's chunk range get the target.
                int cx0 = written.min().x() >> 4, cx1 = written.max().x() >> 4;
                int cz0 = written.min().z() >> 4, cz1 = written.max().z() >> 4;
                for (long column : landed) {
                    int cx = ColumnPlan.unpackX(column), cz = ColumnPlan.unpackZ(column);
                    if (cx >= cx0 && cx <= cx1 && cz >= cz0 && cz <= cz1) {
                        targetsByColumn.computeIfAbsent(column, c -> new ArrayList<>(1)).add(target);
                        // The map only grows when a new column is added, so this stops the build
                        // at the first column past maxColumns.
                        if (targetsByColumn.size() > maxColumns) {
                            throw new EditRejected(RejectReason.TOO_LARGE,
                                    "carried biomes: more than " + maxColumns + " chunk columns");
                        }
                    }
                }
            }

            long bound() {
                return bound;
            }

            boolean isEmpty() {
                return targetsByColumn.isEmpty();
            }

            BiomeWork build() {
                return new Carried(this);
            }
        }
    }
}
