package dev.mivovex.core.history;

import it.unimi.dsi.fastutil.longs.Long2IntLinkedOpenHashMap;

import java.util.List;
import java.util.Objects;

/**
 * The biome layer of history: packing and collapsing change lists, and the
 * per-position conflict decision.
 * <br/>
 * <br/>
 * BIOME changes are addressed by BIOME GRID coordinates, four blocks wide;
 * each position is packed into a single long key.
 */
public final class BiomeHistory {

    private BiomeHistory() {
    }

    /**
     * What an apply will do at one position.
     */
    public enum Action {
        /** The live biome already is the target. */
        SKIP,
        /** Write the target over the live one. */
        APPLY,
        /** The live biome is neither the expected one nor the target. */
        CONFLICT
    }

    /**
     * The changes as a walk steps them: stored as computed, or swapped for an undo.
     */
    public static BiomeChanges steps(HistoryEntry entry, boolean redo) {
        BiomeChanges changes = entry.record().biomeChanges();
        // An undo walks backwards, so each change's before becomes its target.
        return redo ? changes : changes.swapped();
    }

    /**
     * One step per quart the run touches, taken from the last entry that touched it.
     */
    public static BiomeChanges reapplySteps(List<HistoryEntry> run, boolean redo) {
        // Linked maps keep insertion order, so the output follows the order in which quarts were
        // last touched.
        var lastEntry = new Long2IntLinkedOpenHashMap();
        var lastIndex = new Long2IntLinkedOpenHashMap();
        for (int entryIndex = 0; entryIndex < run.size(); entryIndex++) {
            BiomeChanges changes = steps(run.get(entryIndex), redo);
            for (int i = 0; i < changes.size(); i++) {
                long key = changes.key(i);
                // Removing first matters: put on an existing key keeps its old place in a linked
                // map, while re-inserting moves it to the end.
                lastEntry.remove(key);
                lastIndex.remove(key);
                lastEntry.put(key, entryIndex);
                lastIndex.put(key, i);
            }
        }
        // Unchecked, since the map keys are already unique.
        var out = new BiomeChanges.Builder(lastEntry.size(), false);
        for (var keys = lastEntry.keySet().iterator(); keys.hasNext(); ) {
            long key = keys.next();
            // Recomputing steps is cheap: swapped shares arrays and copies nothing.
            BiomeChanges changes = steps(run.get(lastEntry.get(key)), redo);
            int i = lastIndex.get(key);
            out.add(changes.qx(i), changes.qy(i), changes.qz(i),
                    changes.before(i), changes.after(i));
        }
        return out.build();
    }

    /**
     * The conflict decision for one position, by ids.
     */
    public static Action decide(String expected, String target, String live, ConflictPolicy policy) {
        Objects.requireNonNull(expected);
        Objects.requireNonNull(target);
        Objects.requireNonNull(live);
        Objects.requireNonNull(policy);
        // Checked first, so a position already at its target never counts as a conflict, whatever
        // the policy.
        if (live.equals(target)) {
            return Action.SKIP;
        }
        // OVERWRITE applies whenever the live id differs from the target, ignoring the expected
        // id.
        if (policy == ConflictPolicy.OVERWRITE || live.equals(expected)) {
            return Action.APPLY;
        }
        return Action.CONFLICT;
    }

    /**
     * The packed key of a BIOME grid position (26 bits each for x/z, 12 for y).
     */
    public static long key(int qx, int qy, int qz) {
        // x takes bits 38..63, z bits 12..37, y bits 0..11. Ranges: x and z -33554432..33554431, y
        // -2048..2047; higher bits are dropped.
        return (long) (qx & 0x3FF_FFFF) << 38
                | (long) (qz & 0x3FF_FFFF) << 12
                | (qy & 0xFFF);
    }

    /**
     * The x of a key.
     */
    public static int keyX(long key) {
        // The arithmetic shift sign-extends the top 26 bits back into a negative x.
        return (int) (key >> 38);
    }

    /**
     * The y of a key.
     */
    public static int keyY(long key) {
        // Moving y's 12 bits to the top and shifting back sign-extends them: stored 0xFFF reads
        // back as -1.
        return (int) (key << 52 >> 52);
    }

    /**
     * The z of a key.
     */
    public static int keyZ(long key) {
        // The left shift drops x; the arithmetic right shift then sign-extends z.
        return (int) (key << 26 >> 38);
    }
}
