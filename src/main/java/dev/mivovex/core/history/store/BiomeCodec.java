/*
 * Turns a list of biome changes into a compact byte body and back. encode gives each distinct id
 * an index by first appearance, checks every quart for range and repeats, writes the varints and
 * hands the buffer to SectionCodec.finish. decode reverses this through SectionCodec.raw. It
 * rejects a count that differs from the caller's expected value, bad ids, out-of-range or repeated
 * quarts, indices past the table, and trailing bytes. batches cuts longer lists down to encode's
 * size limit, and the list form of decode wraps the Sink form.
 */
package dev.mivovex.core.history.store;

import dev.mivovex.core.NamespacedId;
import dev.mivovex.core.history.BiomeChange;
import dev.mivovex.core.history.BiomeHistory;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

// A batch is a varint change count, an id table, then per change the zigzagged
// quart coordinates and the before/after indices into that table.
public final class BiomeCodec {

    /**
     * Limits shared by encode and decode, so a batch that encode accepts also passes decode's
     * count check; MAX_TEXT_BYTES counts the UTF-8 bytes of an id, not its characters.
     */
    static final int MAX_CHANGES = 65_536;
    static final int MAX_IDS = 65_536;
    static final int MAX_TEXT_BYTES = 1024;

    // Upper bound on a batch's raw size when decoding.
    static final int BATCH_RAW_BYTES = 33_554_432;

    // Bound on the absolute horizontal quart coordinates.
    static final int MAX_QUART = 1 << 25;

    private BiomeCodec() {
    }

    // Splits changes into consecutive batches of at most MAX_CHANGES.
    public static List<List<BiomeChange>> batches(List<BiomeChange> changes) {
        List<List<BiomeChange>> out = new ArrayList<>();
        for (int from = 0; from < changes.size(); from += MAX_CHANGES) {
            // Each part is a subList view of the input, so later changes to the input list show
            // through it; 150,000 changes give parts of 65,536, 65,536 and 18,928, and an empty
            // list gives no parts.
            out.add(changes.subList(from, Math.min(changes.size(), from + MAX_CHANGES)));
        }
        return out;
    }

    public static byte[] encode(List<BiomeChange> changes) {
        if (changes.size() > MAX_CHANGES) {
            throw new IllegalArgumentException(changes.size() + " biome changes");
        }
        // Ids in first-appearance order, so the indices are deterministic.
        Object2IntOpenHashMap<String> index = new Object2IntOpenHashMap<>();
        // -1 marks an unseen id, since real indices start at 0.
        index.defaultReturnValue(-1);
        List<String> ids = new ArrayList<>();
        for (BiomeChange change : changes) {
            // before and after share one table, so an id used on both sides is stored once.
            for (String id : new String[] {change.before(), change.after()}) {
                if (index.getInt(id) < 0) {
                    // Length is checked only on an id's first appearance; later uses reuse its
                    // index.
                    if (id.getBytes(StandardCharsets.UTF_8).length > MAX_TEXT_BYTES) {
                        throw new IllegalArgumentException("Biome id too long");
                    }
                    index.put(id, ids.size());
                    ids.add(id);
                }
            }
        }
        Bytes.Writer raw = new Bytes.Writer(64 + 8 * changes.size());
        raw.varint(changes.size());
        raw.varint(ids.size());
        for (String id : ids) {
            raw.utf(id);
        }
        // Rejects quarts that decode would refuse, so such a batch is never written.
        LongOpenHashSet seen = new LongOpenHashSet(changes.size());
        for (BiomeChange change : changes) {
            checkQuart(change.qx(), change.qy(), change.qz());
            // BiomeHistory.key identifies the quart; a repeat would make decode throw.
            if (!seen.add(BiomeHistory.key(change.qx(), change.qy(), change.qz()))) {
                throw new IllegalArgumentException("Quart " + change.qx() + "," + change.qy() + ","
                        + change.qz() + " twice in a batch");
            }
            // Zigzag keeps small negative coordinates short as varints.
            raw.varint(zigzag(change.qx()))
                    .varint(zigzag(change.qy()))
                    .varint(zigzag(change.qz()))
                    .varint(index.getInt(change.before()))
                    .varint(index.getInt(change.after()));
        }
        return SectionCodec.finish(raw);
    }

    public static List<BiomeChange> decode(byte[] body, int expected) throws CorruptDataException {
        // Capacity is capped at 4096 so a large expected count does not allocate before the data
        // is checked.
        List<BiomeChange> out = new ArrayList<>(Math.min(expected, 4096));
        decode(body, expected, (qx, qy, qz, before, after) -> out.add(new BiomeChange(qx, qy, qz, before, after)));
        return out;
    }

    // Delivers each change to the sink instead of building a list.
    public static void decode(byte[] body, int expected, Sink sink) throws CorruptDataException {
        Bytes.Reader in = new Bytes.Reader(SectionCodec.raw(body, BATCH_RAW_BYTES));
        int count = in.varint(MAX_CHANGES, "Biome change count");
        if (count != expected) {
            throw new CorruptDataException("Biome batch holds " + count + " changes, not " + expected);
        }
        int idCount = in.varint(MAX_IDS, "Biome id count");
        String[] ids = new String[idCount];
        for (int i = 0; i < idCount; i++) {
            ids[i] = in.utf(MAX_TEXT_BYTES);
            try {
                // Parsed only to validate the id; its IllegalArgumentException becomes a
                // CorruptDataException.
                new NamespacedId(ids[i]);
            } catch (IllegalArgumentException e) {
                throw new CorruptDataException("Bad biome id: " + e.getMessage(), e);
            }
        }
        LongOpenHashSet seen = new LongOpenHashSet();
        for (int c = 0; c < count; c++) {
            // Coordinates are read unbounded, then range-checked after unzigzagging.
            int qx = unzigzag(in.varint());
            int qy = unzigzag(in.varint());
            int qz = unzigzag(in.varint());
            if (!inRange(qx, qy, qz)) {
                throw new CorruptDataException("Quart out of range: " + qx + "," + qy + "," + qz);
            }
            if (!seen.add(BiomeHistory.key(qx, qy, qz))) {
                throw new CorruptDataException("Quart " + qx + "," + qy + "," + qz + " twice in a batch");
            }
            int before = in.varint();
            int after = in.varint();
            // Indices must point into the id table read above.
            if (before < 0 || after < 0 || before >= idCount || after >= idCount) {
                throw new CorruptDataException("Biome index out of range");
            }
            sink.change(qx, qy, qz, ids[before], ids[after]);
        }
        // Bytes left after the last change make the batch corrupt.
        in.expectEnd();
    }

    static boolean inRange(int qx, int qy, int qz) {
        // x and z are widened to long so Math.abs(Integer.MIN_VALUE) cannot stay negative and
        // pass; y must lie in -2048 to 2047.
        return Math.abs((long) qx) < MAX_QUART && Math.abs((long) qz) < MAX_QUART
                && qy >= -(1 << 11) && qy <= (1 << 11) - 1;
    }

    private static void checkQuart(int qx, int qy, int qz) {
        if (!inRange(qx, qy, qz)) {
            throw new IllegalArgumentException("Quart out of range: " + qx + "," + qy + "," + qz);
        }
    }

    private static int zigzag(int v) {
        // 0 gives 0, -1 gives 1, 1 gives 2, -2 gives 3.
        return (v << 1) ^ (v >> 31);
    }

    private static int unzigzag(int v) {
        // Inverse of zigzag: 3 gives 1 ^ -1 = -2, and 2 gives 1 ^ 0 = 1.
        return (v >>> 1) ^ -(v & 1);
    }

    @FunctionalInterface
    public interface Sink {
        /**
         * Called once per change in stored order; it may throw CorruptDataException to stop
         * decoding.
         */
        void change(int qx, int qy, int qz, String before, String after) throws CorruptDataException;
    }
}
