package dev.mivovex.server.engine.impl;

import dev.mivovex.core.BlockPos;
import dev.mivovex.core.Box;
import dev.mivovex.server.engine.ChunkPermit;
import dev.mivovex.server.platform.WorldBiomes;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.util.Objects;

/**
 * Biome work on a set of columns.
 */
public interface BiomeWork {
    /** Packed columns this work writes. */
    long[] columns();

    /** Packed columns this work reads. Default: none. */
    default long[] readColumns() { return new long[0]; }

    /**
     * Apply the work to one column. The context addresses biome quarts.
     */
    void apply(long generation, Context context);

    /**
     * Read one column. Default: no reads.
     */
    default void read(long generation, Context context) {}

    /**
     * The number of quarts this work covers.
     */
    long quarts();

    /** The shared quart clipping rule: widen a box to quart edges within the world's height. */
    static Box quarts(Box bounds, int bottomY, int topY) {
        // Clearing the low two bits rounds down to a quart edge, negatives included: -5 becomes
        // -8. Setting them rounds up: 5 becomes 7. Both are clamped to bottomY..topY - 1.
        int lowY = Math.max(bottomY, bounds.min().y() & ~3);
        int highY = Math.min(topY - 1, bounds.max().y() | 3);
        // A box wholly above or below the world collapses to one clamped layer so the box stays
        // non-empty. Example: bottomY -64, topY 320, y 400..410 gives 319..319.
        if (lowY > highY) {
            lowY = Math.max(bottomY, Math.min(topY - 1, bounds.min().y()));
            highY = lowY;
        }
        return new Box(new BlockPos(bounds.min().x() & ~3, lowY,
                bounds.min().z() & ~3), new BlockPos(bounds.max().x() | 3,
                highY, bounds.max().z() | 3));
    }

    /**
     * The capability offered to one scheduled biome write.
     */
    final class Context {
        final WorldBiomes biomes;

        private final PermitSource permits;
        private final RecordSink records;
        private final EntityWork.InWorld inWorld;
        private final Object2IntOpenHashMap<String> handles =
                new Object2IntOpenHashMap<>();
        private final Box bounds;
        // Column → one bit per quart layer, cached so each column asks for its permit once.
        private final Long2ObjectOpenHashMap<long[]> permitted =
                new Long2ObjectOpenHashMap<>();
        long changed, protectedQuarts, conflicts, visited;

        Context(WorldBiomes biomes, PermitSource permits, RecordSink records,
                EntityWork.InWorld inWorld, Box bounds) {
            this.biomes = Objects.requireNonNull(biomes);
            this.permits = Objects.requireNonNull(permits);
            this.records = Objects.requireNonNull(records);
            this.inWorld = Objects.requireNonNull(inWorld);
            this.bounds = Objects.requireNonNull(bounds);
            // MIN_VALUE marks a miss, so negative handles (unknown ids, counted as conflicts in
            // write) are cached too and each id is asked for once.
            handles.defaultReturnValue(Integer.MIN_VALUE);
        }

        int handle(String id) {
            int h = handles.getInt(id);
            if (h == Integer.MIN_VALUE) {
                h = biomes.handle(id);
                handles.put(id, h);
            }
            return h;
        }

        boolean mayChange(int qx, int qy, int qz) {
            // Quart coordinates scale to the quart's centre block: quart 3 becomes block 14.
            int blockX = (qx << 2) + 2, blockY = (qy << 2) + 2, blockZ = (qz << 2) + 2;
            PermitBounds.check(bounds, null, blockX, blockY, blockZ, "biome work");
            // Arithmetic shift floors, so block -1 lies in quart -1.
            int minQuartY = bounds.min().y() >> 2, maxQuartY = bounds.max().y() >> 2;
            if (qy < minQuartY || qy > maxQuartY) return false;
            long column = ColumnPlan.pack(blockX, blockZ);
            long[] mask = permitted.get(column);
            if (mask == null) { // one permit query per column covers every quart layer
                int minY = bounds.min().y(), maxY = bounds.max().y();
                ChunkPermit permit = permits.column(blockX, blockZ, minY, maxY);
                // A missing permit counts as a full denial.
                if (permit == null) permit = ChunkPermit.DENY;
                Box exact = new Box(new BlockPos(blockX, minY, blockZ),
                        new BlockPos(blockX, maxY, blockZ));
                // Rounds the layer count up to whole words: quarts 0..63 give 127 >> 6 = 1 word,
                // 0..64 give 2.
                int quarts = maxQuartY - minQuartY + 64;
                mask = new long[quarts >> 6];
                for (int q = minQuartY; q <= maxQuartY; q++) {
                    int centre = (q << 2) + 2; // the quart's centre block
                    PermitBounds.check(exact, permit, blockX, centre, blockZ, "biome work");
                    if (permit.allows(blockX, centre, blockZ))
                        mask[(q - minQuartY) >> 6] |= 1L << (q - minQuartY);
                }
                permitted.put(column, mask);
            }
            int quart = qy - minQuartY;
            // The in-world test is not cached; it runs on every call.
            return (mask[quart >> 6] & (1L << quart)) != 0 && inWorld.contains(blockX, blockY, blockZ);
        }

        /** Write one quart cell. False is a counted no-op. */
        boolean write(int qx, int qy, int qz, String biomeId) {
            // Counted before any refusal, so visited equals changed plus protected, conflicting
            // and unchanged writes.
            visited++;
            if (!mayChange(qx, qy, qz)) {
                protectedQuarts++;
                return false;
            }
            int handle = handle(biomeId);
            if (handle < 0) {
                conflicts++;
                return false;
            }
            int previous = biomes.set(qx, qy, qz, handle);
            if (previous < 0) {
                conflicts++;
                return false;
            }
            // Writing the same biome again is neither a change nor a conflict, and nothing is
            // recorded.
            if (previous == handle) return false;
            records.biome(qx, qy, qz, biomes.id(previous), biomeId);
            changed++;
            return true;
        }
    }
}
