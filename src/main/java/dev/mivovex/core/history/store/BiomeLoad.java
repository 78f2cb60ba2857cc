package dev.mivovex.core.history.store;

import dev.mivovex.core.history.BiomeChanges;
import dev.mivovex.core.history.BiomeHistory;

import it.unimi.dsi.fastutil.longs.Long2LongLinkedOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2LongMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.util.ArrayList;
import java.util.List;

// Collects biome changes per quart across the sections of an entry.
final class BiomeLoad {

    // Live pairs (before << 32 | after) keyed by quart word.
    private final Long2LongLinkedOpenHashMap quarts = new Long2LongLinkedOpenHashMap();
    /**
     * The id table and its reverse index. Indices follow first appearance across all sections of
     * the entry.
     */
    private final List<String> ids = new ArrayList<>();
    private final Object2IntOpenHashMap<String> index = new Object2IntOpenHashMap<>();

    BiomeLoad() {
        // Valid indices start at 0, so -1 marks an unseen id.
        index.defaultReturnValue(-1);
    }

    // A later change to the same quart replaces the earlier pair.
    void put(int qx, int qy, int qz, String before, String after) throws CorruptDataException {
        // before fills the high 32 bits and after the low 32. Ids are non-negative, so after does
        // not sign-extend over before. The linked map keeps each quart at its first insertion
        // position.
        quarts.put(BiomeHistory.key(qx, qy, qz), (long) id(before) << 32 | id(after));
    }

    int size() {
        return quarts.size();
    }

    // Skips quarts whose before and after are the same; nothing collected
    // yields EMPTY.
    BiomeChanges kept() {
        if (quarts.isEmpty()) {
            return BiomeChanges.EMPTY;
        }
        BiomeChanges.Builder out = new BiomeChanges.Builder(quarts.size(), false);
        for (Long2LongMap.Entry quart : quarts.long2LongEntrySet()) {
            long pair = quart.getLongValue();
            int before = (int) (pair >>> 32);
            int after = (int) pair;
            // The same id always gets the same index, so equal indices mean the quart ends where
            // it started.
            if (before == after) {
                continue;
            }
            long key = quart.getLongKey();
            out.add(BiomeHistory.keyX(key), BiomeHistory.keyY(key), BiomeHistory.keyZ(key),
                    ids.get(before), ids.get(after));
        }
        return out.build();
    }

    private int id(String id) throws CorruptDataException {
        int i = index.getInt(id);
        if (i >= 0) {
            return i;
        }
        // Applies the per-batch id limit to the whole entry, since all its sections share one
        // table.
        if (ids.size() == BiomeCodec.MAX_IDS) {
            throw new CorruptDataException("More than " + BiomeCodec.MAX_IDS + " biome ids in an entry");
        }
        i = ids.size();
        ids.add(id);
        index.put(id, i);
        return i;
    }
}
