package dev.mivovex.core.history;

import dev.mivovex.core.NamespacedId;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.RandomAccess;

/**
 * Many BIOME changes packed into parallel key / id / id arrays.
 */
public final class BiomeChanges extends AbstractList<BiomeChange> implements RandomAccess {

    /**
     * Shared empty buffer, returned by of and build for empty input so empty records allocate
     * nothing.
     */
    public static final BiomeChanges EMPTY = new BiomeChanges(new long[0], new String[0], new char[0], new char[0]);

    /** The most distinct biome ids one buffer may hold. */
    public static final int MAX_IDS = 1 << 16;

    /** Bit-packed grid positions, in the given changes' order. */
    private final long[] keys;

    /** The palette of ids. */
    private final String[] ids;

    /** Palette index per change. */
    private final char[] before;

    /**
     * Palette index per change for the after side, parallel to keys and before.
     */
    private final char[] after;

    private BiomeChanges(long[] keys, String[] ids, char[] before, char[] after) {
        this.keys = keys;
        this.ids = ids;
        this.before = before;
        this.after = after;
    }

    /** @return a buffer holding the given changes; on a list that is one already (returned as is). */
    public static BiomeChanges of(List<BiomeChange> changes) {
        Objects.requireNonNull(changes);
        // Returned as is, not copied, so of always yields a BiomeChanges and EditRecord's cast
        // holds.
        if (changes instanceof BiomeChanges compact) {
            return compact;
        }
        if (changes.isEmpty()) {
            return EMPTY;
        }
        // Checked, so a list naming the same quart twice throws here.
        var builder = new Builder(changes.size(), true);
        for (BiomeChange change : changes) {
            builder.add(change.qx(), change.qy(), change.qz(), change.before(), change.after());
        }
        return builder.build();
    }

    @Override
    public BiomeChange get(int index) {
        // Allocates a fresh record per call, which re-runs the id checks; prefer the indexed
        // accessors in loops.
        return new BiomeChange(qx(index), qy(index), qz(index), before(index), after(index));
    }

    @Override
    public int size() {
        return keys.length;
    }

    /** Packed key of the {@code index}-th change, see {@link BiomeHistory#key}. */
    public long key(int index) {
        return keys[index];
    }

    /** The {@code index}-th change's quart coordinates, unpacked without building a record. */
    public int qx(int index) {
        return BiomeHistory.keyX(keys[index]);
    }

    /** @see #qx */
    public int qy(int index) {
        return BiomeHistory.keyY(keys[index]);
    }

    /** @see #qx */
    public int qz(int index) {
        return BiomeHistory.keyZ(keys[index]);
    }

    /** The {@code index}-th change's before id. */
    public String before(int index) {
        // A char index is unsigned, 0..65535, which is why the palette is capped at MAX_IDS.
        return ids[before[index]];
    }

    /** The {@code index}-th change's after id. */
    public String after(int index) {
        return ids[after[index]];
    }

    /** The buffer with every change's before and after swapped, sharing the coordinates. */
    public BiomeChanges swapped() {
        // Constant time: the arrays are shared, which works because nothing in this class writes
        // them after construction.
        return new BiomeChanges(keys, ids, after, before);
    }

    /** The buffer's approximate heap cost in bytes. */
    public long estimatedBytes() {
        // Empty buffers cost nothing, so a record without biome changes adds zero.
        if (keys.length == 0) {
            return 0;
        }
        // 12 bytes per change: an 8-byte key plus two 2-byte palette indices. Each id adds 40
        // bytes plus 2 per char, so a 16-char id costs 72.
        long bytes = 64 + 12L * keys.length;
        for (String id : ids) {
            bytes += 40 + 2L * id.length();
        }
        return bytes;
    }

    /**
     * Incremental builder for {@link BiomeChanges}.
     */
    public static final class Builder {

        /** The changes so far, in arrival order. */
        private long[] keys;

        /**
         * Palette index per change for the before side.
         */
        private char[] before;

        private char[] after;

        /** The filled prefix length of the arrays. */
        private int size;

        /** The palette of ids, by palette index. */
        private final List<String> ids = new ArrayList<>();

        /**
         * Id to palette index; the constructor sets the default to -1 to mark an unseen id.
         */
        private final Object2IntOpenHashMap<String> index = new Object2IntOpenHashMap<>();

        /** The keys added so far, or {@code null} when the caller de-dups upstream. */
        private final LongOpenHashSet seen;

        public Builder() {
            this(16, true);
        }

        /**
         * A builder for the given change count, rejecting repeated positions when {@code checked}.
         */
        public Builder(int expected, boolean checked) {
            this.seen = checked ? new LongOpenHashSet() : null;
            // At least 1, so doubling on growth never leaves the capacity at 0.
            int capacity = Math.max(1, expected);
            keys = new long[capacity];
            before = new char[capacity];
            after = new char[capacity];
            index.defaultReturnValue(-1);
        }

        /**
         * Appends a change.
         */
        public Builder add(int qx, int qy, int qz, String beforeId, String afterId) {
            long key = BiomeHistory.key(qx, qy, qz);
            // add returns false only for a key already present, so a rejected duplicate leaves the
            // set as it was.
            if (seen != null && !seen.add(key)) {
                throw new IllegalArgumentException("Quart " + qx + "," + qy + "," + qz + " listed twice");
            }
            char beforeIndex = id(beforeId);
            char afterIndex = id(afterId);
            if (size == keys.length) {
                // Doubling keeps appends amortised constant; all three arrays grow together to
                // stay parallel.
                int grown = size * 2;
                keys = Arrays.copyOf(keys, grown);
                before = Arrays.copyOf(before, grown);
                after = Arrays.copyOf(after, grown);
            }
            keys[size] = key;
            before[size] = beforeIndex;
            after[size] = afterIndex;
            size++;
            return this;
        }

        /** The changes added so far. */
        public int size() {
            return size;
        }

        /**
         * The buffer over the added changes; safe to continue building.
         */
        public BiomeChanges build() {
            if (size == 0) {
                return EMPTY;
            }
            // Trimmed copies, so later adds cannot alter a buffer already built.
            return new BiomeChanges(Arrays.copyOf(keys, size), ids.toArray(new String[0]),
                    Arrays.copyOf(before, size), Arrays.copyOf(after, size));
        }

        /**
         * The palette index of a biome id, interning it.
         */
        private char id(String id) {
            // Null is rejected before the lookup, since the default -1 would otherwise read it as
            // a new id.
            int i = index.getInt(Objects.requireNonNull(id));
            if (i >= 0) {
                return (char) i;
            }
            // Only a first-seen id is checked; repeats take the cached index above.
            new NamespacedId(id);
            // Indices 0..65535 fit a char; the 65537th distinct id throws rather than wrapping.
            if (ids.size() == MAX_IDS) {
                throw new IllegalArgumentException("More than " + MAX_IDS + " biome ids");
            }
            index.put(id, ids.size());
            ids.add(id);
            return (char) (ids.size() - 1);
        }
    }
}
