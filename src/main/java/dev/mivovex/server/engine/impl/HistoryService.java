/*
 * Keeps every player's undo and redo stacks within entry, per-player byte and total byte limits.
 * When a store is present, each change is mirrored to it through one writer thread, so writes,
 * deletes, head updates and prunes reach disk in the order they were queued. Steps arrive finished
 * through push, or grow as Open steps that are rewritten from copies while they are dirty. Fluid
 * cells wait in folds and are merged into the newest step before undo lists are read or saves run.
 * Histories read from disk wait in a concurrent map until tick merges them.
 */
package dev.mivovex.server.engine.impl;

import dev.mivovex.core.buffer.BlockBuffer;
import dev.mivovex.core.buffer.BlockEntityData;
import dev.mivovex.core.buffer.SectionBuffer;
import dev.mivovex.core.history.BiomeHistory;
import dev.mivovex.core.history.ConflictPolicy;
import dev.mivovex.core.history.EditRecord;
import dev.mivovex.core.history.HistoryEntry;
import dev.mivovex.core.history.HistoryLimits;
import dev.mivovex.core.history.store.HistoryStore;
import dev.mivovex.core.world.WorldReader;
import dev.mivovex.protocol.v2.S2C;
import dev.mivovex.server.platform.TileMatcher;
import dev.mivovex.server.platform.WorldWriter;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every player's undo and redo steps, kept within the {@link HistoryLimits}. With a
 * {@link Persistence} each step is written to disk as soon as it exists (open steps again while they
 * grow), loaded back when the player joins and pruned by size and age. All methods but
 * {@link #closeStore} run on the server thread; disk work runs on one writer thread, in order.
 */
public final class HistoryService {

    private static final Logger LOG = LoggerFactory.getLogger("mivovex");

    /** Strokes are written every this many {@link #saveOpen} calls, jobs on every one. */
    static final int STROKE_SAVES = 5;

    /** The store is pruned every this many {@link #saveOpen} calls. */
    static final int PRUNE_SAVES = 1200;

    /**
     * @param store        where the steps go
     * @param maxDiskBytes the most the store may take
     * @param maxAgeMillis steps older than this are deleted
     * @param clock        epoch milliseconds
     */
    public record Persistence(HistoryStore store, long maxDiskBytes, long maxAgeMillis, LongSupplier clock) { }

    /** What a player can undo and redo now. */
    public record State(int undoSteps, int redoSteps, String nextUndo, String nextRedo) {

        public static final State EMPTY = new State(0, 0, null, null);

        public S2C.HistoryState toMessage() { return new S2C.HistoryState(undoSteps, redoSteps, nextUndo, nextRedo); }
    }

    /** One player's steps, oldest first; the last of {@code undo} is undone next, the last of {@code redo} redone next. */
    private static final class Stacks {
        final List<HistoryEntry> undo = new ArrayList<>();
        final List<HistoryEntry> redo = new ArrayList<>();
        /**
         * This covers the steps on both stacks: moving a step between stacks leaves it unchanged,
         * and forget subtracts whichever stack a step leaves.
         */
        long bytes;
    }

    private final HistoryLimits limits;
    private final Persistence persistence;
    private final LongSupplier clock;
    private final Consumer<UUID> changed;
    private final ExecutorService writer;
    private final Map<UUID, Stacks> players = new HashMap<>();
    /**
     * Steps still growing, for all players. They are consulted for the head id, for deferring
     * fluid folds and for skipping ids when a load is merged.
     */
    private final List<Open> open = new ArrayList<>();
    /** Histories read back from disk, waiting to be merged on the server thread. */
    private final Map<UUID, HistoryStore.Loaded> loaded = new ConcurrentHashMap<>();
    /** Steps handed to the writer and not yet written, by id (unique across players). */
    private final Map<Long, HistoryEntry> writing = new ConcurrentHashMap<>();
    /**
     * Pending fluid cells per player, applied lazily by applyFolds.
     */
    private final Map<UUID, List<Fold>> folds = new HashMap<>();
    /**
     * lastId is the highest id issued or seen in a loaded history. totalBytes is the sum of the
     * bytes of every player held in memory and is checked against the global limit.
     */
    private long lastId, totalBytes;
    private int saves;

    /**
     * @param persistence null keeps the history in memory only
     * @param changed     told (on the server thread) whenever a player's {@link #state} may have changed
     */
    public HistoryService(HistoryLimits limits, Persistence persistence, Consumer<UUID> changed) {
        this.limits = limits;
        this.persistence = persistence;
        // Ids and creation times follow the store's clock when there is one, so they line up with
        // what prune compares against.
        this.clock = persistence == null ? System::currentTimeMillis : persistence.clock();
        this.changed = changed;
        // A single thread keeps every disk task in submission order, so a delete queued after a
        // write removes what that write made. Being a daemon, it does not hold the process open.
        this.writer = persistence == null ? null : Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "Mivovex history");
            t.setDaemon(true);
            return t;
        });
        // One prune runs at startup, before any save has counted toward PRUNE_SAVES.
        if (writer != null) disk("prune", this::prune);
    }

    public boolean persistent() { return persistence != null; }

    public State state(UUID player) {
        Stacks s = players.get(player);
        // A player never seen, or dropped on leaving, reports nothing to undo or redo.
        if (s == null) return State.EMPTY;
        return new State(s.undo.size(), s.redo.size(), s.undo.isEmpty() ? null : s.undo.getLast().label(),
                s.redo.isEmpty() ? null : s.redo.getLast().label());
    }

    /** A step that grows while its job or stroke runs; it is written ahead as it grows. */
    public final class Open {
        private final UUID player;
        private final boolean stroke;
        /**
         * update replaces entry and sets dirty; save(Open) clears dirty and writes a copy.
         */
        private HistoryEntry entry;
        private boolean dirty, done;

        private Open(UUID player, String label, String world, boolean stroke) {
            this.player = player;
            this.stroke = stroke;
            // The id is taken at open time, so a long job gets a lower id than steps pushed while
            // it ran; push later sorts it below them.
            this.entry = new HistoryEntry(nextId(), label, world, clock.getAsLong(), new EditRecord(new BlockBuffer(), new BlockBuffer()));
        }

        /** The step as it now stands; the record's buffers stay the caller's until {@link #close}. */
        public void update(EditRecord record) {
            // Only the record changes; the id, label, world and creation time stay those given at
            // open.
            entry = new HistoryEntry(entry.id(), entry.label(), entry.world(), entry.created(), record);
            dirty = true;
        }

        /** Ends the step and puts it on the undo stack; an empty step is dropped. Returns it, or null. */
        public HistoryEntry close() {
            // The done flag makes close and discard run once; whichever comes first wins, and
            // later calls return without effect.
            if (done) return null;
            done = true;
            open.remove(this);
            if (entry.record().isEmpty()) {
                // A file may already exist from a save while the step grew, so it is deleted. The
                // head is rewritten because this open step no longer counts toward the newest id.
                delete(player, entry.id());
                head(player, stacks(player));
                return null;
            }
            // push also ends redo again, inserts the step by id, writes its final form and trims
            // the stacks.
            push(player, entry);
            return entry;
        }

        /** Drops the step without keeping it. */
        public void discard() {
            if (done) return;
            done = true;
            open.remove(this);
            delete(player, entry.id());
            head(player, stacks(player));
        }
    }

    /**
     * Starts a step for a job ({@code stroke} false) or a brush stroke. A new edit ends the redo
     * steps, and the step counts as done on disk from its first write, so a crash keeps it undoable.
     */
    public Open open(UUID player, String label, String world, boolean stroke) {
        Open step = new Open(player, label, world, stroke);
        // The step is added to open before endRedo, so the head written there already counts this
        // step's id.
        open.add(step);
        endRedo(player, stacks(player));
        changed.accept(player);
        return step;
    }

    /** Puts a finished step on the player's undo stack; an empty one is dropped. Returns it, or null. */
    public HistoryEntry push(UUID player, String label, String world, EditRecord record) {
        // The emptiness check comes before nextId, so an empty step uses no id.
        if (record.isEmpty()) return null;
        HistoryEntry entry = new HistoryEntry(nextId(), label, world, clock.getAsLong(), record);
        push(player, entry);
        return entry;
    }

    private void push(UUID player, HistoryEntry entry) {
        Stacks s = stacks(player);
        endRedo(player, s);
        // Kept in id order, as on disk: a job that started earlier stays below later steps.
        int at = s.undo.size();
        while (at > 0 && s.undo.get(at - 1).id() > entry.id()) at--;
        s.undo.add(at, entry);
        // The bytes are counted before trim so the new step counts toward the limits. The write is
        // queued before trim, so if trim drops the step at once, its delete runs after the write
        // on the single writer thread.
        account(s, entry.estimatedBytes());
        write(player, entry);
        head(player, s);
        trim(player, s);
        changed.accept(player);
    }

    private void endRedo(UUID player, Stacks s) {
        // forget removes each redo step's bytes and queues its file's deletion.
        for (HistoryEntry dropped : s.redo) forget(player, s, dropped);
        s.redo.clear();
        head(player, s);
    }

    /** Up to {@code steps} steps to undo, the next first. Fluid that flowed from them is folded in first. */
    public List<HistoryEntry> undoable(UUID player, int steps) { return top(player, false, steps); }

    /** Up to {@code steps} steps to redo, the next first. */
    public List<HistoryEntry> redoable(UUID player, int steps) { return top(player, true, steps); }

    private List<HistoryEntry> top(UUID player, boolean redo, int steps) {
        // Folds are applied first, and they may replace undo entries with enlarged copies, so the
        // entries handed out are the current ones.
        applyFolds(player);
        Stacks s = players.get(player);
        if (s == null) return List.of();
        List<HistoryEntry> from = redo ? s.redo : s.undo;
        List<HistoryEntry> out = new ArrayList<>();
        // The scan goes from the top down: with undo [a, b, c] and steps 2, the result is [c, b].
        for (int i = from.size() - 1; i >= 0 && out.size() < steps; i--) out.add(from.get(i));
        return out;
    }

    /** The steps (as {@link #undoable} gave them) were undone: they move to the redo stack. */
    public void undone(UUID player, List<HistoryEntry> steps) { move(player, steps, false); }

    /** The steps (as {@link #redoable} gave them) were redone: they move back to the undo stack. */
    public void redone(UUID player, List<HistoryEntry> steps) { move(player, steps, true); }

    private void move(UUID player, List<HistoryEntry> steps, boolean redo) {
        Stacks s = players.get(player);
        if (s == null) return;
        List<HistoryEntry> from = redo ? s.redo : s.undo, to = redo ? s.undo : s.redo;
        for (HistoryEntry step : steps) {
            // Only the top step moves, so steps taken away meanwhile (trimmed, loaded over) are left.
            if (from.isEmpty() || from.getLast().id() != step.id()) break;
            // Moved steps keep their byte count, so no accounting is needed. Undoing [c, b] from
            // [a, b, c] leaves redo ending in b, which is then redone first.
            to.add(from.removeLast());
        }
        // The undo top changed, so the head on disk is rewritten.
        head(player, s);
        changed.accept(player);
    }

    /** Drops up to {@code steps} steps from the top of the undo (or redo) stack; returns how many. */
    public int drop(UUID player, boolean redo, int steps) {
        Stacks s = players.get(player);
        if (s == null) return 0;
        List<HistoryEntry> from = redo ? s.redo : s.undo;
        int n = 0;
        while (n < steps && !from.isEmpty()) {
            // forget also queues the deletion of the step's file.
            forget(player, s, from.removeLast());
            n++;
        }
        head(player, s);
        changed.accept(player);
        return n;
    }

    /**
     * What one block cell of an undo or redo walk does: {@code expected} is what the step left there,
     * {@code target} what the walk restores. A cell already at its target is skipped; one at neither
     * is a conflict unless the policy overwrites.
     */
    public static BiomeHistory.Action decide(int expected, BlockEntityData expectedTile, int target,
            BlockEntityData targetTile, int live, BlockEntityData liveTile, TileMatcher tiles, ConflictPolicy policy) {
        // The skip test comes before the overwrite test, so OVERWRITE never rewrites a cell
        // already at its target. For example, with expected 5 and target 3, a live 3 with the same
        // tile is skipped, a live 5 is applied, and a live 7 conflicts unless the policy
        // overwrites.
        if (live == target && tiles.same(liveTile, targetTile)) return BiomeHistory.Action.SKIP;
        if (policy == ConflictPolicy.OVERWRITE || live == expected && tiles.same(liveTile, expectedTile)) {
            return BiomeHistory.Action.APPLY;
        }
        return BiomeHistory.Action.CONFLICT;
    }

    /**
     * Puts into {@code out} the cells of one section a walk writes: each cell of {@code target}, weighed
     * against the live world by {@link #decide}. Returns how many cells conflicted.
     */
    public static int plan(long key, SectionBuffer expected, SectionBuffer target, WorldReader live,
            WorldWriter liveTiles, TileMatcher tiles, ConflictPolicy policy, SectionBuffer out) {
        // The section's origin cell is its key coordinates times 16.
        int bx = BlockBuffer.keyX(key) << 4, by = BlockBuffer.keyY(key) << 4, bz = BlockBuffer.keyZ(key) << 4;
        int conflicts = 0;
        for (int i = 0; i < SectionBuffer.CELLS; i++) {
            int to = target.get(i);
            // A negative target entry is a cell the step does not set.
            if (to < 0) continue;
            // Cell index i packs y*256 + z*16 + x; for example, i = 291 gives x 3, z 2 and y 1.
            int x = bx + (i & 15), y = by + (i >> 8), z = bz + (i >> 4 & 15);
            int state = live.get(x, y, z);
            BlockEntityData tile = liveTiles.tile(x, y, z);
            // Without an expected section, each cell is compared against NONE and a null tile.
            int from = expected == null ? SectionBuffer.NONE : expected.get(i);
            BlockEntityData fromTile = expected == null ? null : expected.tile(i);
            switch (decide(from, fromTile, to, target.tile(i), state, tile, tiles, policy)) {
                case APPLY -> {
                    out.set(i, to);
                    // A tile is copied only when the target has one; otherwise out keeps whatever
                    // tile it held.
                    if (target.tile(i) != null) out.setTile(i, target.tile(i));
                }
                case CONFLICT -> conflicts++;
                case SKIP -> { }
            }
        }
        return conflicts;
    }

    /** A cell the player's fluid reached, waiting to be folded into a step. */
    private record Fold(String world, int x, int y, int z, int before, int after) { }

    /**
     * Fluid of the player's flowed into a cell: it is folded into the player's newest step in that
     * world, once no step of the player's is open there. False when there is no step to take it.
     */
    public boolean fold(UUID player, String world, int x, int y, int z, int before, int after) {
        Stacks s = players.get(player);
        // The cell is accepted when the player has a step in that world, or an open one there that
        // will become the step later.
        if ((s == null || newest(s, world) < 0) && !opened(player, world)) return false;
        // Only queued here; no step changes until applyFolds runs.
        folds.computeIfAbsent(player, p -> new ArrayList<>()).add(new Fold(world, x, y, z, before, after));
        return true;
    }

    private int newest(Stacks s, String world) {
        // The search runs from the top, so the result is the index of the newest step in that
        // world.
        for (int i = s.undo.size() - 1; i >= 0; i--) if (s.undo.get(i).world().equals(world)) return i;
        return -1;
    }

    private boolean opened(UUID player, String world) {
        for (Open o : open) if (o.player.equals(player) && o.entry.world().equals(world)) return true;
        return false;
    }

    private void applyFolds(UUID player) {
        // Every queued cell is taken out up front; the cells deferred because a step is still open
        // are put back afterwards.
        List<Fold> cells = folds.remove(player);
        Stacks s = players.get(player);
        if (cells == null || s == null) return;
        Map<Integer, HistoryEntry> rebuilt = new HashMap<>();
        List<Fold> later = new ArrayList<>();
        for (Fold c : cells) {
            // Fluid flowing while a job is still open there belongs to that job.
            if (opened(player, c.world())) {
                later.add(c);
                continue;
            }
            int at = newest(s, c.world());
            // When no step in that world is left, for example because it was undone or trimmed,
            // the cell is dropped.
            if (at < 0) continue;
            // Each touched step is copied once, and all of its cells go into that copy. The
            // original entry, which may still be queued for writing, is never changed.
            HistoryEntry entry = rebuilt.computeIfAbsent(at, i -> copy(s.undo.get(i)));
            // A cell the step already changed keeps what it held before the step.
            if (entry.record().before().get(c.x(), c.y(), c.z()) < 0) entry.record().before().set(c.x(), c.y(), c.z(), c.before());
            entry.record().after().set(c.x(), c.y(), c.z(), c.after());
        }
        if (!later.isEmpty()) folds.put(player, later);
        rebuilt.forEach((at, entry) -> {
            // Only the growth is added, since the old entry's bytes were already counted.
            account(s, entry.estimatedBytes() - s.undo.get(at).estimatedBytes());
            s.undo.set(at, entry);
            // The grown step replaces the file written for it before.
            write(player, entry);
        });
    }

    /** A step whose block buffers are fresh copies, so the writer never reads what changes. */
    private static HistoryEntry copy(HistoryEntry entry) {
        EditRecord r = entry.record();
        return new HistoryEntry(entry.id(), entry.label(), entry.world(), entry.created(),
                new EditRecord(copy(r.before()), copy(r.after()), r.entities(), r.biomes()));
    }

    /**
     * Only the block sections are copied; the entity and biome lists stay shared with the original
     * record.
     */
    private static BlockBuffer copy(BlockBuffer buffer) {
        BlockBuffer out = new BlockBuffer();
        for (Long2ObjectMap.Entry<SectionBuffer> e : buffer.sections().long2ObjectEntrySet()) {
            out.put(e.getLongKey(), e.getValue().copy());
        }
        return out;
    }

    /** Reads the player's history back from disk; it joins the stacks on a later {@link #tick}. */
    public void playerJoined(UUID player) {
        if (writer == null) return;
        disk("load", () -> {
            try {
                // This runs on the writer thread, so the result goes into the concurrent map and
                // waits there for tick.
                loaded.put(player, persistence.store().load(player));
            } catch (IOException e) {
                LOG.error("Mivovex: reading the undo history of {} failed", player, e);
            }
        });
    }

    /** With a store the player's steps leave memory (they are on disk); otherwise they stay for a rejoin. */
    public void playerLeft(UUID player) {
        // Without a store nothing is dropped, so a rejoining player finds the stacks still in
        // memory.
        if (writer == null) return;
        // Pending fluid is folded and written before the stacks leave, since the cells would
        // otherwise be lost with them.
        applyFolds(player);
        Stacks s = players.remove(player);
        // Only players in memory count toward the total limit.
        if (s != null) totalBytes -= s.bytes;
    }

    /** Merges the histories read back since the last tick. */
    public void tick() {
        for (Iterator<Map.Entry<UUID, HistoryStore.Loaded>> it = loaded.entrySet().iterator(); it.hasNext();) {
            Map.Entry<UUID, HistoryStore.Loaded> e = it.next();
            // Each entry is removed before it is merged. Entries added by the writer during the
            // loop are merged now or on the next tick.
            it.remove();
            merge(e.getKey(), e.getValue());
        }
    }

    private void merge(UUID player, HistoryStore.Loaded from) {
        Stacks s = stacks(player);
        Set<Long> known = new HashSet<>();
        for (HistoryEntry h : s.undo) known.add(h.id());
        for (HistoryEntry h : s.redo) known.add(h.id());
        // Ids of open steps are also known, so a step saved while it grew is not loaded as a
        // second copy.
        for (Open o : open) known.add(o.entry.id());
        List<HistoryEntry> undo = new ArrayList<>(), redo = new ArrayList<>();
        for (int i = 0; i < from.entries().size(); i++) {
            HistoryEntry h = from.entries().get(i);
            // lastId is raised even for entries already known, so new ids stay above everything on
            // disk.
            lastId = Math.max(lastId, h.id());
            if (known.contains(h.id())) continue;
            (i < from.undoable() ? undo : redo).add(h);
        }
        // Loaded steps are older than any made since the join; a step made since ends their redo.
        s.undo.addAll(0, undo);
        for (HistoryEntry h : undo) account(s, h.estimatedBytes());
        // Redo is restored only when nothing was made since the join: undo holds just the loaded
        // steps, redo is empty and the player has no open step. Otherwise the loaded redo files
        // are deleted, because a new edit ended them.
        if (s.undo.size() == undo.size() && s.redo.isEmpty() && open.stream().noneMatch(o -> o.player.equals(player))) {
            // The list is reversed so the lowest loaded redo step, the one right above the head,
            // ends last and is redone first.
            s.redo.addAll(redo.reversed());
            for (HistoryEntry h : redo) account(s, h.estimatedBytes());
        } else {
            for (HistoryEntry h : redo) delete(player, h.id());
        }
        trim(player, s);
        changed.accept(player);
    }

    /**
     * Writes the open steps that grew since they were last written: jobs on every call (once a
     * second), strokes on every {@value #STROKE_SAVES}th. Prunes the store now and then.
     */
    public void saveOpen() {
        if (writer == null) return;
        saves++;
        // For example, calls 5 and 10 include strokes, and every 1200th call also prunes.
        save(saves % STROKE_SAVES == 0);
        if (saves % PRUNE_SAVES == 0) disk("prune", this::prune);
    }

    /** Writes every open step that grew, strokes too, and the fluid folded since. */
    public void saveOpenNow() {
        if (writer != null) save(true);
    }

    private void save(boolean strokes) {
        // Fluid is folded into closed steps first, and applyFolds writes those steps itself.
        for (UUID player : List.copyOf(folds.keySet())) applyFolds(player);
        for (Open o : open) {
            // A dirty stroke waits for a stroke save; a dirty job is written on every call.
            if (o.dirty && (strokes || !o.stroke)) save(o);
        }
    }

    /** Before chunk (cx, cz) of a world is saved: every step touching it is written first. */
    public void saveBefore(String world, int cx, int cz) {
        if (writer == null) return;
        boolean wait = false;
        for (Open o : open) {
            if (o.dirty && touches(o.entry, world, cx, cz)) {
                save(o);
                wait = true;
            }
        }
        // Writes already queued for closed steps touching the chunk also require a wait.
        for (HistoryEntry h : writing.values()) wait |= touches(h, world, cx, cz);
        // The empty task acts as a barrier: on the single writer thread it finishes only after
        // every task queued before it. After 30 seconds the wait logs and gives up.
        if (wait) await(disk("barrier", () -> { }), 30_000);
    }

    private static boolean touches(HistoryEntry entry, String world, int cx, int cz) {
        if (!entry.world().equals(world)) return false;
        for (BlockBuffer side : List.of(entry.record().before(), entry.record().after())) {
            for (long key : side.sections().keySet()) {
                // Only x and z are compared, so any section in the chunk's column counts.
                if (BlockBuffer.keyX(key) == cx && BlockBuffer.keyZ(key) == cz) return true;
            }
        }
        return false;
    }

    private void save(Open o) {
        // dirty is cleared before the write, so an update made after this call marks the step for
        // the next save.
        o.dirty = false;
        // A copy is written so the writer never reads buffers the job is still changing.
        write(o.player, copy(o.entry));
    }

    /**
     * Writes the open steps a last time and waits up to {@code timeoutMillis} for the writer to
     * finish. False when it did not.
     */
    public boolean closeStore(long timeoutMillis) {
        if (writer == null) return true;
        // The last save includes strokes. shutdown lets queued tasks finish, and later disk calls
        // are rejected and only logged.
        save(true);
        writer.shutdown();
        try {
            return writer.awaitTermination(timeoutMillis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    private Stacks stacks(UUID player) { return players.computeIfAbsent(player, p -> new Stacks()); }

    /** Rising, and above any id of an earlier run, since it follows the clock. */
    private long nextId() {
        // For example, with lastId 1000 and the clock at 5000 the id is 5000, and a second id in
        // the same millisecond is 5001.
        lastId = Math.max(lastId + 1, clock.getAsLong());
        return lastId;
    }

    private void account(Stacks s, long bytes) {
        s.bytes += bytes;
        totalBytes += bytes;
    }

    /** Drops the oldest steps past the limits: the player's own, then the largest history's. */
    private void trim(UUID player, Stacks s) {
        // Only undo steps are dropped here, so redo steps alone can keep the count above
        // maxEntries. For example, with maxEntries 3, undo [a, b, c] and one redo step, a is
        // dropped.
        while (!s.undo.isEmpty() && (s.undo.size() + s.redo.size() > limits.maxEntries() || s.bytes > limits.maxBytesPerPlayer())) {
            forget(player, s, s.undo.removeFirst());
        }
        // Each round drops the oldest step of whichever player has the most bytes and still has
        // undo steps; it stops when no such player is left.
        while (totalBytes > limits.maxBytesTotal()) {
            Map.Entry<UUID, Stacks> largest = null;
            for (Map.Entry<UUID, Stacks> e : players.entrySet()) {
                if (!e.getValue().undo.isEmpty() && (largest == null || e.getValue().bytes > largest.getValue().bytes)) largest = e;
            }
            if (largest == null) return;
            forget(largest.getKey(), largest.getValue(), largest.getValue().undo.removeFirst());
        }
    }

    /** A step taken out of a stack: its bytes are no longer counted and its file goes. */
    private void forget(UUID player, Stacks s, HistoryEntry entry) {
        account(s, -entry.estimatedBytes());
        delete(player, entry.id());
    }

    private void write(UUID player, HistoryEntry entry) {
        if (writer == null) return;
        // Queued writes are tracked so saveBefore can see them. The two-argument remove clears
        // only this entry, so a newer write registered for the same id stays tracked.
        writing.put(entry.id(), entry);
        disk("write", () -> {
            try {
                persistence.store().write(player, entry);
            } catch (IOException e) {
                LOG.warn("Mivovex: the undo step {} of {} could not be written ({}); it is lost on a restart",
                        entry.label(), player, e.toString());
            } finally {
                writing.remove(entry.id(), entry);
            }
        });
    }

    private void delete(UUID player, long id) {
        if (writer == null) return;
        disk("delete", () -> {
            try {
                persistence.store().delete(player, id);
            } catch (IOException e) {
                LOG.warn("Mivovex: an undo step of {} could not be deleted ({})", player, e.toString());
            }
        });
    }

    /** Records which step is undone next, so redo steps stay redo steps after a restart. */
    private void head(UUID player, Stacks s) {
        if (writer == null) return;
        // The head is 0 when nothing is undoable, and open steps count so their saved files load
        // as undo steps.
        long newest = s.undo.isEmpty() ? 0 : s.undo.getLast().id();
        for (Open o : open) if (o.player.equals(player)) newest = Math.max(newest, o.entry.id());
        long head = newest;
        disk("head", () -> {
            try {
                persistence.store().setHead(player, head);
            } catch (IOException e) {
                LOG.warn("Mivovex: the undo position of {} could not be written ({})", player, e.toString());
            }
        });
    }

    private void prune() {
        try {
            // Age is measured with the same clock that stamped the steps.
            persistence.store().prune(persistence.maxDiskBytes(), persistence.maxAgeMillis(), clock.getAsLong());
        } catch (IOException e) {
            LOG.warn("Mivovex: pruning the undo history failed ({})", e.toString());
        }
    }

    private Future<?> disk(String what, Runnable task) {
        try {
            return writer.submit(task);
        } catch (RejectedExecutionException closed) {
            LOG.warn("Mivovex: the undo history store is closed; a {} was skipped", what);
            // A completed future lets await return at once when the writer is closed.
            return CompletableFuture.completedFuture(null);
        }
    }

    private static void await(Future<?> done, long millis) {
        try {
            done.get(millis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException | TimeoutException e) {
            LOG.warn("Mivovex: the undo history writer is behind ({})", e.toString());
        }
    }
}
