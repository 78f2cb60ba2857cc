/*
 * Exercises the per-player undo history: steps pushed onto a capped undo stack, moved between undo
 * and redo, folded with later fluid changes, and written to a disk store that a restarted service
 * reads back and prunes by age. Each service gets limits, an optional Persistence and a callback,
 * which the first test checks was given the player. A restart is simulated by closing one
 * service's store and building a new service over the same folder with another fixed clock.
 */
package dev.mivovex.server.engine.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.mivovex.core.brush.FakeWorld;
import dev.mivovex.core.buffer.BlockBuffer;
import dev.mivovex.core.buffer.BlockEntityData;
import dev.mivovex.core.history.EditRecord;
import dev.mivovex.core.history.HistoryLimits;
import dev.mivovex.core.history.store.HistoryStore;
import dev.mivovex.core.history.store.StorageIo;
import dev.mivovex.protocol.v2.S2C;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HistoryServiceTest {

    static final UUID P = UUID.randomUUID();
    /**
     * The first value caps steps per player, as the test that passes 2 there shows.
     */
    static final HistoryLimits LIMITS = new HistoryLimits(8, 1L << 20, 1L << 30);

    record Tile(String typeId) implements BlockEntityData {
        public byte[] nbtBytes() { return new byte[0]; }
        public int estimatedBytes() { return 8; }
        /**
         * Content counts as equal when the type ids match, which is all CODEC can rebuild a tile
         * from.
         */
        public boolean sameContent(BlockEntityData other) { return typeId.equals(other.typeId()); }
    }

    static final HistoryStore.Codec CODEC = new HistoryStore.Codec() {
        public int dataVersion() { return 1; }
        public String stateText(int state) { return "s" + state; }
        // Reverses stateText by dropping the leading s, whatever the data version, so state 7 goes
        // to "s7" and back to 7.
        public int state(String text, int dataVersion) { return Integer.parseInt(text.substring(1)); }
        public BlockEntityData tile(String typeId, byte[] nbt, int dataVersion) { return new Tile(typeId); }
        public byte[] entityNbt(String typeId, byte[] nbt, int dataVersion) { return nbt; }
    };

    static final HistoryStore.Log QUIET = new HistoryStore.Log() {
        public void info(String message) { }
        public void warn(String message, Throwable cause) { }
    };

    static EditRecord change(int x, int before, int after) {
        BlockBuffer b = new BlockBuffer(), a = new BlockBuffer();
        b.set(x, 0, 0, before);
        a.set(x, 0, 0, after);
        return new EditRecord(b, a);
    }

    @Test
    void stacksStayWithinLimitsAndANewStepEndsRedo() {
        List<UUID> told = new ArrayList<>();
        HistoryService h = new HistoryService(new HistoryLimits(2, 1L << 20, 1L << 30), null, told::add);
        h.push(P, "A", "w", change(0, 1, 2));
        h.push(P, "B", "w", change(0, 2, 3));
        h.push(P, "C", "w", change(0, 3, 4));
        // With a cap of 2, the third push drops A: two undo steps, none to redo, and C next to
        // undo.
        assertEquals(new HistoryService.State(2, 0, "C", null), h.state(P));
        // Moving the top step to redo gives counts 1 and 1, with B next to undo and C next to
        // redo.
        h.undone(P, h.undoable(P, 1));
        assertEquals(new S2C.HistoryState(1, 1, "B", "C"), h.state(P).toMessage());
        // Only the top of the other stack moves.
        h.redone(P, h.undoable(P, 1));
        assertEquals(new HistoryService.State(1, 1, "B", "C"), h.state(P));
        // A fresh step clears redo, leaving D above B.
        h.push(P, "D", "w", change(0, 3, 5));
        assertEquals(new HistoryService.State(2, 0, "D", null), h.state(P));
        // drop returns how many steps it removed; here D goes, so B is next to undo again.
        assertEquals(1, h.drop(P, false, 1));
        assertEquals("B", h.state(P).nextUndo());
        assertTrue(told.contains(P));
    }

    @Test
    void fluidIsFoldedIntoTheNewestStepOfItsWorld() {
        HistoryService h = new HistoryService(LIMITS, null, p -> { });
        h.push(P, "Fill", "w", change(0, FakeWorld.AIR, FakeWorld.WATER));
        // The step's world is also "w", so the change at (1,0,0) joins that step; the nether has
        // no step to join, so fold returns false there.
        assertTrue(h.fold(P, "w", 1, 0, 0, FakeWorld.AIR, FakeWorld.WATER));
        assertTrue(h.fold(P, "w", 0, 0, 0, FakeWorld.WATER, FakeWorld.SAND));
        assertFalse(h.fold(P, "nether", 1, 0, 0, FakeWorld.AIR, FakeWorld.WATER));
        EditRecord record = h.undoable(P, 1).getFirst().record();
        assertEquals(FakeWorld.AIR, record.before().get(1, 0, 0));
        assertEquals(FakeWorld.WATER, record.after().get(1, 0, 0));
        // A cell the step changed itself keeps its state from before the step.
        assertEquals(FakeWorld.AIR, record.before().get(0, 0, 0));
        assertEquals(FakeWorld.SAND, record.after().get(0, 0, 0));
    }

    static HistoryService.Persistence persistence(Path dir, long now) throws IOException {
        HistoryStore store = HistoryStore.open(dir, CODEC, HistoryStore.Settings.DEFAULTS, StorageIo.SYSTEM, QUIET);
        return new HistoryService.Persistence(store, 1L << 30, 1000, () -> now);
    }

    static HistoryService restart(Path dir, long now) throws IOException {
        HistoryService h = new HistoryService(LIMITS, persistence(dir, now), p -> { });
        h.playerJoined(P);
        // Closing waits for the load; the next tick merges it.
        assertTrue(h.closeStore(5000));
        h.tick();
        return h;
    }

    @Test
    void anOpenJobIsWrittenAheadAndOldStepsArePruned(@TempDir Path dir) throws IOException {
        HistoryService first = new HistoryService(LIMITS, persistence(dir, 200), p -> { });
        // A job still open at a crash was written ahead and comes back as an undo step.
        HistoryService.Open job = first.open(P, "Job", "w", false);
        job.update(change(5, 1, 7));
        // The job is never finished, so this write-ahead save is the only copy the store receives.
        first.saveOpen();
        assertTrue(first.closeStore(5000));

        HistoryService second = restart(dir, 300);
        assertEquals(new HistoryService.State(1, 0, "Job", null), second.state(P));
        // The after state 7 at (5,0,0) came back through CODEC's text form.
        assertEquals(7, second.undoable(P, 1).getFirst().record().after().get(5, 0, 0));

        // Past the age limit every step is pruned.
        assertEquals(HistoryService.State.EMPTY, restart(dir, 1300).state(P));
    }
}
