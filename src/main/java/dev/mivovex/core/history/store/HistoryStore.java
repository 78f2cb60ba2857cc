/*
 * Keeps each player's undo history as one checksummed file per entry, together with an in-memory
 * index from player to files ordered by id and a running byte total. open scans the folder to
 * rebuild that index, and write and delete keep the files and the index in step. load splits the
 * entries at the head into undo and redo steps and drops any entry that does not decode, together
 * with those beyond it; prune trims by age and then by total size. encode and decode mirror each
 * other: the counts in the header tell decode how many block sections, entity changes and biome
 * batches follow. After open returns, the index and totalBytes are only touched while the store's
 * lock is held.
 */
package dev.mivovex.core.history.store;

import dev.mivovex.core.buffer.BlockBuffer;
import dev.mivovex.core.buffer.BlockEntityData;
import dev.mivovex.core.buffer.SectionBuffer;
import dev.mivovex.core.history.BiomeChange;
import dev.mivovex.core.history.EditRecord;
import dev.mivovex.core.history.EntityChange;
import dev.mivovex.core.history.EntityState;
import dev.mivovex.core.history.HistoryEntry;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.UUID;
import java.util.zip.CRC32;

/**
 * The undo history on disk: one folder per player, one file per entry, named
 * {@code <id>-<created>.mvh}, and a {@code head} file holding the id of the newest entry not
 * undone (entries above it are redo steps; without the file every entry is an undo step).
 * <p>
 * A file is the format marker, the framed parts of the entry (a header, the before and after
 * block sections, the entity changes, the biome batches), each a {@link SectionCodec} body, and a
 * CRC32 of everything before it. Files are written whole or not at all. The store is safe to use
 * from several threads.
 */
public final class HistoryStore {

    /**
     * What the history files need from the platform: block states and block-entity, entity data in
     * a form that stays valid across restarts and game versions.
     */
    public interface Codec {

        /** The data version stamped on every file written now. */
        int dataVersion();

        /** The stable text of a state handle. */
        String stateText(int state);

        /**
         * The state handle of a stored text, from a file of the given data version.
         *
         * @throws CorruptDataException (an {@link UnrestorableException}) when it names no known state
         */
        int state(String text, int dataVersion) throws CorruptDataException;

        /** Block-entity data from its stored type and NBT, upgraded from the given data version. */
        BlockEntityData tile(String typeId, byte[] nbt, int dataVersion) throws CorruptDataException;

        /** An entity's stored NBT upgraded from the given data version. */
        byte[] entityNbt(String typeId, byte[] nbt, int dataVersion) throws CorruptDataException;
    }

    /** Where the store reports; a null cause is allowed. */
    public interface Log {

        void info(String message);

        void warn(String message, Throwable cause);
    }

    /**
     * @param maxFileBytes     the largest entry file written or read back
     * @param maxLoadedEntries the most undo steps {@link #load} reads back per player
     */
    public record Settings(long maxFileBytes, int maxLoadedEntries) {

        /**
         * 256 MiB per file and 256 undo steps per player.
         */
        public static final Settings DEFAULTS = new Settings(256L << 20, 256);

        public Settings {
            if (maxFileBytes < 64 || maxLoadedEntries < 1) {
                throw new IllegalArgumentException("History store settings must be positive");
            }
        }
    }

    /**
     * A player's history as loaded: entries by rising id, the first {@code undoable} of them undo
     * steps and the rest redo steps.
     */
    public record Loaded(List<HistoryEntry> entries, int undoable) {
    }

    /**
     * Format marker: the first eight bytes of every file, checked on decode right after the
     * checksum.
     */
    private static final long MAGIC = 0x4D565848_49535431L;
    private static final String SUFFIX = ".mvh";
    private static final String HEAD = "head";
    /**
     * Cap on the inflated header, 1 MiB.
     */
    private static final int HEADER_RAW_BYTES = 1 << 20;
    /**
     * Cap on one inflated entity change: two states of maximum NBT, for before and after, plus 64
     * KiB of headroom for the rest of the change.
     */
    private static final int ENTITY_RAW_BYTES = 2 * EntityState.MAX_NBT_BYTES + (1 << 16);
    /**
     * Cap in UTF-8 bytes for the label, the world and entity type texts.
     */
    private static final int MAX_TEXT_BYTES = 65_536;

    /**
     * Index record: the file, the creation time parsed from its name or taken from the entry, and
     * the size counted into totalBytes.
     */
    private record Stored(Path file, long created, long bytes) {
    }

    private final Path dir;
    private final Codec codec;
    private final Settings settings;
    private final StorageIo io;
    private final Log log;
    /**
     * Per player, entries keyed by id; the sorted order lets load split at the head and walk both
     * ways, and lets a corrupt entry cut off everything beyond it.
     */
    private final Map<UUID, TreeMap<Long, Stored>> files = new HashMap<>();
    /**
     * Sum of the sizes of all indexed files. index and delete keep it current, so prune can check
     * it against a disk budget without listing the folders.
     */
    private long totalBytes;

    private HistoryStore(Path dir, Codec codec, Settings settings, StorageIo io, Log log) {
        this.dir = dir;
        this.codec = codec;
        this.settings = settings;
        this.io = io;
        this.log = log;
    }

    /** Opens (creating when needed) the store in a folder and indexes the files already there. */
    public static HistoryStore open(Path dir, Codec codec, Settings settings, StorageIo io, Log log) throws IOException {
        HistoryStore store = new HistoryStore(dir, codec, settings, io, log);
        io.createDirectories(dir);
        // Every subfolder whose name parses as a UUID is a player; any other entry is skipped.
        for (Path folder : io.list(dir)) {
            UUID player;
            try {
                player = UUID.fromString(folder.getFileName().toString());
            } catch (IllegalArgumentException notOurs) {
                continue;
            }
            for (Path file : io.list(folder)) {
                String name = file.getFileName().toString();
                if (name.endsWith(".tmp")) {
                    // Left by a write that did not finish.
                    io.delete(file);
                    continue;
                }
                // The search starts at index 1 so the minus sign of a negative id is not taken as
                // the separator; e.g. "12-5000.mvh" splits into id 12 and created 5000, and
                // "-3-5000.mvh" into id -3 and created 5000.
                int dash = name.indexOf('-', 1);
                if (!name.endsWith(SUFFIX) || dash < 0) {
                    continue;
                }
                try {
                    long id = Long.parseLong(name.substring(0, dash));
                    long created = Long.parseLong(name.substring(dash + 1, name.length() - SUFFIX.length()));
                    // The size on disk is what counts toward totalBytes; contents are not read
                    // until load.
                    store.index(player, id, new Stored(file, created, io.size(file)));
                } catch (NumberFormatException notOurs) {
                    // Not a name this store writes.
                }
            }
        }
        return store;
    }

    private void index(UUID player, long id, Stored stored) {
        // When an id is indexed again, the old size is swapped out of totalBytes, so an entry that
        // is rewritten is not counted twice.
        Stored old = files.computeIfAbsent(player, p -> new TreeMap<>()).put(id, stored);
        totalBytes += stored.bytes() - (old == null ? 0 : old.bytes());
    }

    private Path folder(UUID player) {
        return dir.resolve(player.toString());
    }

    /** Writes an entry, replacing the one with its id (an open job is written again as it grows). */
    public void write(UUID player, HistoryEntry entry) throws IOException {
        // Encoding runs before the lock is taken, so one large entry does not hold up the other
        // players; only the file swap and the index update are serialised.
        byte[] data = encode(entry);
        // An oversized entry is refused before anything touches the disk, so the file already
        // stored under this id stays as it was.
        if (data.length > settings.maxFileBytes()) {
            throw new IOException("History entry of " + data.length + " bytes is above the limit of "
                    + settings.maxFileBytes());
        }
        synchronized (this) {
            // The name includes created, so rewriting an id with a different creation time makes a
            // new file, and the old one is removed below.
            Path file = folder(player).resolve(entry.id() + "-" + entry.created() + SUFFIX);
            io.createDirectories(file.getParent());
            // The new file is in place before the old one is deleted, so a failure between the two
            // steps still leaves a copy of the entry.
            io.writeAtomic(file, data);
            // The fresh map only avoids a null check; it is not stored, and index below registers
            // the player.
            Stored old = files.getOrDefault(player, new TreeMap<>()).get(entry.id());
            if (old != null && !old.file().equals(file)) {
                io.delete(old.file());
            }
            // The encoded length goes into totalBytes and replaces any earlier size for this id.
            index(player, entry.id(), new Stored(file, entry.created(), data.length));
        }
    }

    /** Deletes an entry; a missing one is no error. */
    public synchronized void delete(UUID player, long id) throws IOException {
        // An unknown player or an id that is not indexed leaves the disk and the total untouched.
        TreeMap<Long, Stored> own = files.get(player);
        Stored stored = own == null ? null : own.remove(id);
        if (stored != null) {
            io.delete(stored.file());
            totalBytes -= stored.bytes();
        }
    }

    /** Records the id of the player's newest entry not undone; entries above it are redo steps. */
    public synchronized void setHead(UUID player, long head) throws IOException {
        io.createDirectories(folder(player));
        // Eight big-endian bytes; load accepts the head file only at exactly that length.
        io.writeAtomic(folder(player).resolve(HEAD), new Bytes.Writer(8).int64(head).toByteArray());
    }

    /**
     * Reads a player's history back. Reading stops at the first entry that does not decode, going
     * down from the head and up from it; that entry and the ones beyond it can no longer be
     * walked to, so their files are deleted.
     */
    public synchronized Loaded load(UUID player) throws IOException {
        TreeMap<Long, Stored> own = files.get(player);
        if (own == null || own.isEmpty()) {
            return new Loaded(List.of(), 0);
        }
        // By default the newest id is the head, so without a head file every entry counts as an
        // undo step.
        long head = own.lastKey();
        Path headFile = folder(player).resolve(HEAD);
        if (io.size(headFile) > 0) {
            byte[] bytes = io.read(headFile);
            // Any length other than eight is treated as damage: it is logged and the default head
            // is kept.
            if (bytes.length == 8) {
                head = new Bytes.Reader(bytes).int64();
            } else {
                log.warn("History head of " + player + " is damaged; every entry is taken as an undo step", null);
            }
        }
        // Undo steps are read newest first, so the maxLoadedEntries cap keeps the most recent ones
        // and a corrupt entry cuts off only older ones; e.g. ids 1 to 5 with head 3 read 3, 2, 1
        // as undo steps and 4, 5 as redo steps.
        List<HistoryEntry> undo = read(player, own.headMap(head, true).descendingMap(), settings.maxLoadedEntries());
        // Redo steps are read upward with no cap; the head itself belongs to the undo side.
        List<HistoryEntry> redo = read(player, own.tailMap(head, false), Integer.MAX_VALUE);
        // Reversed so the list rises by id: the older undo steps first, then the redo steps, with
        // undoable marking where they split.
        Collections.reverse(undo);
        List<HistoryEntry> all = new ArrayList<>(undo);
        all.addAll(redo);
        return new Loaded(all, undo.size());
    }

    private List<HistoryEntry> read(UUID player, NavigableMap<Long, Stored> walk, int max) throws IOException {
        List<HistoryEntry> out = new ArrayList<>();
        for (Map.Entry<Long, Stored> e : walk.entrySet()) {
            // The cap is checked before decoding, so entries past it stay on disk without being
            // read or checked.
            if (out.size() == max) {
                break;
            }
            try {
                out.add(decode(e.getKey(), e.getValue()));
            } catch (CorruptDataException corrupt) {
                // The ids are copied before any deletion because tailMap is a view of the map that
                // delete changes. The walk's direction decides what "beyond" means: older ids for
                // undo, newer ids for redo.
                List<Long> lost = new ArrayList<>(walk.tailMap(e.getKey(), true).keySet());
                log.warn("History entry " + e.getValue().file() + " cannot be restored (" + corrupt.getMessage()
                        + "); it and " + (lost.size() - 1) + " entries beyond it are dropped", corrupt);
                for (long id : lost) {
                    delete(player, id);
                }
                // The walk stops at once, because the map it iterates has just been changed.
                break;
            }
        }
        return out;
    }

    /**
     * Deletes the entries older than {@code maxAgeMillis} at {@code now}, then the oldest ones until
     * the files take at most {@code maxDiskBytes}.
     *
     * @return how many entries were deleted
     */
    public synchronized int prune(long maxDiskBytes, long maxAgeMillis, long now) throws IOException {
        // A local record, so that one sort can order the entries of every player together.
        record Aged(UUID player, long id, long created) {
        }
        List<Aged> all = new ArrayList<>();
        files.forEach((player, own) -> own.forEach((id, s) -> all.add(new Aged(player, id, s.created()))));
        // Oldest first with ties broken by id, so the cut follows creation order across all
        // players.
        all.sort((a, b) -> a.created() != b.created() ? Long.compare(a.created(), b.created()) : Long.compare(a.id(), b.id()));
        int deleted = 0;
        long before = totalBytes;
        for (Aged aged : all) {
            // The list rises by age, so once the oldest remaining entry is young enough and the
            // total fits, every later one passes as well; e.g. with maxAgeMillis 1000 at now 5000,
            // an entry created at 3000 always goes, and one created at 4500 goes only while
            // totalBytes is above maxDiskBytes.
            if (now - aged.created() <= maxAgeMillis && totalBytes <= maxDiskBytes) {
                break;
            }
            // delete takes the same lock, which is reentrant, and lowers the totalBytes that the
            // next check reads.
            delete(aged.player(), aged.id());
            deleted++;
        }
        if (deleted > 0) {
            // before - totalBytes is the number of bytes freed; the integer division rounds it
            // down to whole KiB.
            log.info("Pruned " + deleted + " undo history entries (" + (before - totalBytes) / 1024 + " KiB)");
        }
        return deleted;
    }

    /** The bytes the indexed entry files take. */
    public synchronized long diskBytes() {
        return totalBytes;
    }

    private byte[] encode(HistoryEntry entry) {
        EditRecord record = entry.record();
        // Biomes are split into batches first, because the header has to state how many batches
        // follow.
        List<List<BiomeChange>> batches = BiomeCodec.batches(record.biomes());
        // Empty sections are left out of both counts, matching the loop below that skips them.
        Bytes.Writer header = new Bytes.Writer(64)
                .int64(entry.id()).int64(entry.created()).utf(entry.label()).utf(entry.world())
                .varint(codec.dataVersion())
                .varint(sections(record.before())).varint(sections(record.after()))
                .varint(record.entities().size()).varint(batches.size());
        // The header is deflated through SectionCodec.finish and framed with a varint length, as
        // decode expects.
        Bytes.Writer file = new Bytes.Writer(4096).int64(MAGIC).bytes(SectionCodec.finish(header));
        for (BlockBuffer side : List.of(record.before(), record.after())) {
            for (Long2ObjectMap.Entry<SectionBuffer> s : side.sections().long2ObjectEntrySet()) {
                if (!s.getValue().isEmpty()) {
                    // Each section is written as its packed key followed by its framed
                    // SectionCodec body.
                    file.int64(s.getLongKey()).bytes(SectionCodec.encode(s.getValue(), codec));
                }
            }
        }
        for (EntityChange change : record.entities()) {
            Bytes.Writer raw = new Bytes.Writer(256)
                    .int64(change.id().getMostSignificantBits()).int64(change.id().getLeastSignificantBits());
            for (EntityState state : Arrays.asList(change.before(), change.after())) {
                // Each side is preceded by a presence flag, and a null side is stored as a single
                // 0.
                raw.varint(state == null ? 0 : 1);
                if (state != null) {
                    // Coordinates are stored as their exact bit patterns, so they read back
                    // unchanged.
                    raw.utf(state.typeId()).int64(Double.doubleToLongBits(state.x()))
                            .int64(Double.doubleToLongBits(state.y())).int64(Double.doubleToLongBits(state.z()))
                            .bytes(state.nbt());
                }
            }
            file.bytes(SectionCodec.finish(raw));
        }
        for (List<BiomeChange> batch : batches) {
            // The change count of a batch is written outside its body, because BiomeCodec.decode
            // needs it passed in.
            file.varint(batch.size()).bytes(BiomeCodec.encode(batch));
        }
        CRC32 crc = new CRC32();
        // array() avoids copying the buffer, and size() keeps its spare tail out of the checksum.
        crc.update(file.array(), 0, file.size());
        // The CRC value, which fits in 32 bits, is stored as a full 8-byte long and is not covered
        // by itself.
        return file.int64(crc.getValue()).toByteArray();
    }

    private static int sections(BlockBuffer buffer) {
        int n = 0;
        for (SectionBuffer section : buffer.sections().values()) {
            n += section.isEmpty() ? 0 : 1;
        }
        return n;
    }

    private HistoryEntry decode(long id, Stored stored) throws IOException {
        // The indexed size is checked first, so an oversized file is never read into memory.
        if (stored.bytes() > settings.maxFileBytes()) {
            throw new CorruptDataException(stored.bytes() + " bytes, above the limit");
        }
        byte[] data = io.read(stored.file());
        // Sixteen bytes are the marker and the checksum with nothing in between.
        if (data.length < 16) {
            throw new CorruptDataException("Truncated file of " + data.length + " bytes");
        }
        CRC32 crc = new CRC32();
        crc.update(data, 0, data.length - 8);
        // The reader gets everything except the checksum, so in.expectEnd below checks that the
        // parts fill exactly that span.
        Bytes.Reader in = new Bytes.Reader(Arrays.copyOf(data, data.length - 8));
        // The checksum is verified before any field is read.
        if (new Bytes.Reader(Arrays.copyOfRange(data, data.length - 8, data.length)).int64() != crc.getValue()) {
            throw new CorruptDataException("Checksum mismatch");
        }
        if (in.int64() != MAGIC) {
            throw new CorruptDataException("Not a history file of this format");
        }
        // The frame length is not capped here, but raw caps the inflated header at
        // HEADER_RAW_BYTES.
        Bytes.Reader header = new Bytes.Reader(SectionCodec.raw(in.bytes(Integer.MAX_VALUE), HEADER_RAW_BYTES));
        long storedId = header.int64();
        long created = header.int64();
        String label = header.utf(MAX_TEXT_BYTES);
        String world = header.utf(MAX_TEXT_BYTES);
        // The data version is read unchecked and passed to the codec for every state, block entity
        // and entity.
        int dataVersion = header.varint();
        // Index 0 is the before side and 1 the after side, in the order encode wrote them.
        int[] sections = {header.varint(Integer.MAX_VALUE, "Section count"), header.varint(Integer.MAX_VALUE, "Section count")};
        int entities = header.varint(Integer.MAX_VALUE, "Entity count");
        int batches = header.varint(Integer.MAX_VALUE, "Biome batch count");
        header.expectEnd();
        // The id and created stored inside must match the name the file was indexed under, so a
        // renamed or swapped file is rejected.
        if (storedId != id || created != stored.created()) {
            throw new CorruptDataException("File holds entry " + storedId + ", not " + id);
        }
        BlockBuffer[] sides = {new BlockBuffer(), new BlockBuffer()};
        for (int side = 0; side < 2; side++) {
            for (int s = 0; s < sections[side]; s++) {
                long key = in.int64();
                // Otherwise a repeated key would quietly replace the section stored earlier.
                if (sides[side].sections().containsKey(key)) {
                    throw new CorruptDataException("Section stored twice");
                }
                sides[side].put(key, SectionCodec.decode(in.bytes(Integer.MAX_VALUE), codec, dataVersion));
            }
        }
        List<EntityChange> changes = new ArrayList<>();
        for (int e = 0; e < entities; e++) {
            // The inflated change is capped at ENTITY_RAW_BYTES, and expectEnd below rejects bytes
            // left after both states.
            Bytes.Reader raw = new Bytes.Reader(SectionCodec.raw(in.bytes(Integer.MAX_VALUE), ENTITY_RAW_BYTES));
            UUID uuid = new UUID(raw.int64(), raw.int64());
            EntityState before = entityState(raw, dataVersion);
            EntityState after = entityState(raw, dataVersion);
            raw.expectEnd();
            changes.add(new EntityChange(uuid, before, after));
        }
        BiomeLoad biomes = new BiomeLoad();
        for (int b = 0; b < batches; b++) {
            // Each batch's count is checked against BiomeCodec.MAX_CHANGES before its body is
            // decoded.
            int count = in.varint(BiomeCodec.MAX_CHANGES, "Biome change count");
            BiomeCodec.decode(in.bytes(Integer.MAX_VALUE), count, biomes::put);
        }
        // Nothing may follow the last biome batch before the checksum.
        in.expectEnd();
        try {
            // Failures from the constructors' own checks are turned into corruption, so load drops
            // the entry instead of failing outright.
            return new HistoryEntry(id, label, world, created, new EditRecord(sides[0], sides[1], changes, biomes.kept()));
        } catch (IllegalArgumentException e) {
            throw new CorruptDataException("Entry does not rebuild: " + e.getMessage(), e);
        }
    }

    private EntityState entityState(Bytes.Reader raw, int dataVersion) throws CorruptDataException {
        // Only 0 or 1 is accepted as a presence flag; any other value is corruption.
        if (raw.varint(1, "Entity presence") == 0) {
            return null;
        }
        String type = raw.utf(MAX_TEXT_BYTES);
        double x = Double.longBitsToDouble(raw.int64());
        double y = Double.longBitsToDouble(raw.int64());
        double z = Double.longBitsToDouble(raw.int64());
        // The NBT is upgraded from the file's data version before the state is built, so
        // EntityState's size check applies to the upgraded bytes.
        byte[] nbt = codec.entityNbt(type, raw.bytes(EntityState.MAX_NBT_BYTES), dataVersion);
        try {
            return new EntityState(type, x, y, z, nbt);
        } catch (IllegalArgumentException e) {
            throw new CorruptDataException("Bad entity state: " + e.getMessage(), e);
        }
    }
}
