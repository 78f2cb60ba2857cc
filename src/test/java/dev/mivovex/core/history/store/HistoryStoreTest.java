/*
 * Exercises HistoryStore on a temporary directory. Entries written for one player are pruned by
 * age, then by total size. On load, a damaged file is reported, and it and older entries are
 * removed. An entry above the file limit is refused before anything reaches disk. The codec writes
 * states as "test:s" plus the number and parses them back, and passes tile and entity NBT through
 * unchanged, so entries round-trip exactly.
 */
package dev.mivovex.core.history.store;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import dev.mivovex.core.buffer.BlockBuffer;
import dev.mivovex.core.buffer.BlockEntityData;
import dev.mivovex.core.history.BiomeChange;
import dev.mivovex.core.history.EditRecord;
import dev.mivovex.core.history.EntityChange;
import dev.mivovex.core.history.EntityState;
import dev.mivovex.core.history.HistoryEntry;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HistoryStoreTest {

    /**
     * sameContent compares the arrays by value, since record equality compares them by identity.
     */
    record Tile(String typeId, byte[] nbtBytes) implements BlockEntityData {
        public int estimatedBytes() {
            return nbtBytes.length;
        }

        public boolean sameContent(BlockEntityData other) {
            return typeId.equals(other.typeId()) && Arrays.equals(nbtBytes, other.nbtBytes());
        }
    }

    static final HistoryStore.Codec CODEC = new HistoryStore.Codec() {
        public int dataVersion() {
            return 3955;
        }

        public String stateText(int state) {
            return "test:s" + state;
        }

        public int state(String text, int dataVersion) throws CorruptDataException {
            if (!text.startsWith("test:s")) {
                // Text not in the codec's own form fails as unrestorable instead of being parsed.
                throw new UnrestorableException("Unknown state " + text);
            }
            // Strips the six-character prefix, so "test:s7" gives 7.
            return Integer.parseInt(text.substring(6));
        }

        public BlockEntityData tile(String typeId, byte[] nbt, int dataVersion) {
            return new Tile(typeId, nbt);
        }

        public byte[] entityNbt(String typeId, byte[] nbt, int dataVersion) {
            return nbt;
        }
    };

    static final HistoryStore.Log QUIET = new HistoryStore.Log() {
        public void info(String message) {
        }

        public void warn(String message, Throwable cause) {
        }
    };

    static final UUID PLAYER = UUID.randomUUID();

    @TempDir
    Path dir;

    /**
     * Each call opens a new store over the same directory, which lets a test check what persisted.
     */
    HistoryStore open() throws IOException {
        return HistoryStore.open(dir, CODEC, HistoryStore.Settings.DEFAULTS, StorageIo.SYSTEM, QUIET);
    }

    /**
     * Each entry holds a block change with a tile and a block cleared to 0. It also holds one
     * entity appearing from null and one biome change. created is the entry's time.
     */
    static HistoryEntry entry(long id, long created) {
        BlockBuffer before = new BlockBuffer();
        BlockBuffer after = new BlockBuffer();
        before.set(-1, 64, 17, 1);
        after.set(-1, 64, 17, 7);
        after.setTile(-1, 64, 17, new Tile("test:chest", new byte[] {1, 2, 3}));
        before.set(40, -3, 5, 2);
        after.set(40, -3, 5, 0);
        EntityState pig = new EntityState("test:pig", 1.5, 64, -2.25, new byte[] {10, 0, 0, 0});
        return new HistoryEntry(id, "Fill " + id, "world", created, new EditRecord(before, after,
                List.of(new EntityChange(new UUID(id, 9), null, pig)),
                List.of(new BiomeChange(-1, 16, 4, "test:plains", "test:desert"))));
    }

    @Test
    void pruneDropsOldEntriesThenOldestUntilTheSizeFits() throws IOException {
        HistoryStore store = open();
        for (int i = 1; i <= 3; i++) {
            store.write(PLAYER, entry(i, i * 1000L));
        }
        // Entries differ only in their id digits, so a third of the total is about one entry's
        // size.
        long one = store.diskBytes() / 3;
        // With no size limit and time 3500, only the entry created at 1000 is more than 1500 old,
        // so one is dropped.
        assertEquals(1, store.prune(Long.MAX_VALUE, 1500, 3500));
        // A limit of about one entry drops the older remaining entry, 2, and keeps 3.
        assertEquals(1, store.prune(one + 10, Long.MAX_VALUE, 3500));
        List<HistoryEntry> left = open().load(PLAYER).entries();
        assertEquals(1, left.size());
        assertEquals(3, left.get(0).id());
    }

    @Test
    void aDamagedEntryDropsItAndTheOlderOnes() throws IOException {
        HistoryStore store = open();
        for (int i = 1; i <= 3; i++) {
            store.write(PLAYER, entry(i, i * 1000L));
        }
        // Files are named id-created.mvh in a folder per player, so this is entry 2.
        Path file = dir.resolve(PLAYER.toString()).resolve("2-2000.mvh");
        byte[] data = Files.readAllBytes(file);
        // Flipping one bit mid-file damages the stored body.
        data[data.length / 2] ^= 0x40;
        Files.write(file, data);

        List<Throwable> warned = new java.util.ArrayList<>();
        HistoryStore.Log log = new HistoryStore.Log() {
            public void info(String message) {
            }

            public void warn(String message, Throwable cause) {
                warned.add(cause);
            }
        };
        HistoryStore.Loaded loaded = HistoryStore.open(dir, CODEC, HistoryStore.Settings.DEFAULTS, StorageIo.SYSTEM, log)
                .load(PLAYER);
        assertEquals(CorruptDataException.class, warned.get(0).getClass());
        // Entry 1 is older than the damaged entry 2 and is dropped with it.
        assertEquals(List.of(3L), loaded.entries().stream().map(HistoryEntry::id).toList());
        // The drop persists: a fresh open finds one entry, and the damaged file is gone.
        assertEquals(1, open().load(PLAYER).entries().size());
        assertEquals(false, Files.exists(file));
    }

    @Test
    void anEntryAboveTheFileLimitIsRefused() throws IOException {
        // These settings are small enough that one entry exceeds the file limit.
        HistoryStore store = HistoryStore.open(dir, CODEC, new HistoryStore.Settings(64, 8), StorageIo.SYSTEM, QUIET);
        assertThrows(IOException.class, () -> store.write(PLAYER, entry(1, 1)));
        // The refused write leaves nothing on disk.
        assertEquals(0, store.diskBytes());
    }
}
