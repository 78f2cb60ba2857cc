/*
 * Marks the cells that hold fluid an edit placed, with the owner's id, for each level, and follows
 * that fluid as it spreads so each changed cell can be handed to the owner's trail. During a tick,
 * eventChange and eventCellChanged collect pending cells with their earlier states.
 * finishEventChanges then compares them with the level, updates the marks and queues Reached
 * entries, and the next tick delivers those to the trail. Marks are grouped by chunk column so
 * that chunkSaved and chunkLoaded store and restore one column at a time. The maps are used on the
 * server thread, and forget called from another thread waits in a queue.
 */
package dev.mivovex.mc.world;

import dev.mivovex.server.platform.FluidTrailHook;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * Follows the fluid an edit placed: each cell it reaches is marked with the owner's id, and the
 * change is handed to the trail at the next tick so that the owner's undo takes it back. The marks
 * of a chunk are kept in its data under {@link #KEY}.
 *
 * <p>The static methods are the server's event side and act on the installed instance; they run on
 * the server thread.
 */
public final class FluidTrails implements FluidTrailHook<ServerLevel> {

    /** The chunk data key of the marks. */
    public static final String KEY = "mivovex:fluid_marks";

    /**
     * Volatile so the event side sees install and close; each static method reads it once into a
     * local.
     */
    private static volatile FluidTrails installed;

    /** A change announced this tick: the owner, and the cell's state before it. */
    private record Pending(UUID owner, BlockState before) { }

    /** A cell the owner's fluid changed, waiting to be handed to the trail. */
    private record Reached(UUID owner, ServerLevel world, int x, int y, int z, int before, int after) { }

    /** One world's marks by column, then by cell ({@link BlockPos#asLong}). */
    private static final class Marks {
        /**
         * Keyed first by ChunkPos.asLong of the column, then by BlockPos.asLong of the cell.
         */
        final Long2ObjectMap<Long2ObjectMap<UUID>> columns = new Long2ObjectOpenHashMap<>();
        /**
         * Cells announced during the current tick, emptied at its end by finishEventChanges.
         */
        final Long2ObjectMap<Pending> pending = new Long2ObjectOpenHashMap<>();

        UUID get(long cell) {
            Long2ObjectMap<UUID> column = columns.get(column(cell));
            return column == null ? null : column.get(cell);
        }

        void put(long cell, UUID owner) {
            columns.computeIfAbsent(column(cell), c -> new Long2ObjectOpenHashMap<>()).put(cell, owner);
        }

        void remove(long cell) {
            long key = column(cell);
            Long2ObjectMap<UUID> column = columns.get(key);
            // A column left empty is dropped, so the keys of columns are exactly the columns that
            // have marks.
            if (column != null && column.remove(cell) != null && column.isEmpty()) columns.remove(key);
        }

        static long column(long cell) {
            // For example, cell x 100, z -20 falls in column 6, -2, because >> rounds negative
            // values down.
            return ChunkPos.asLong(BlockPos.getX(cell) >> 4, BlockPos.getZ(cell) >> 4);
        }
    }

    private final Thread serverThread;
    /**
     * Identity keys: one Marks per level object, made on first use.
     */
    private final Map<ServerLevel, Marks> worlds = new IdentityHashMap<>();
    /**
     * Filled at the end of a tick and emptied at the start of the next.
     */
    private final List<Reached> reached = new ArrayList<>();
    /**
     * A concurrent set, read by heldStill.
     */
    private final Set<UUID> held = ConcurrentHashMap.newKeySet();
    /** Work asked for off the server thread, run at the next tick. */
    private final ConcurrentLinkedQueue<Runnable> later = new ConcurrentLinkedQueue<>();
    /**
     * While this is null, every delivered cell is refused.
     */
    private volatile Trail<ServerLevel> trail;

    public FluidTrails(Thread serverThread) {
        this.serverThread = Objects.requireNonNull(serverThread);
    }

    /** Makes this the instance the static event side acts on. */
    public void install() {
        installed = this;
    }

    /** Start of a tick: runs work asked for off the thread and hands the reached cells to the trail. */
    public void tick() {
        // Queued work runs first, so a forget asked for from another thread takes effect before
        // the reached cells are handed on.
        for (Runnable r; (r = later.poll()) != null; ) r.run();
        if (reached.isEmpty()) return;
        // The list is copied and emptied before delivery.
        List<Reached> cells = new ArrayList<>(reached);
        reached.clear();
        deliver(cells);
    }

    /** Hands the cells to the trail; a cell it cannot take is forgotten. Returns how many were refused. */
    private long deliver(List<Reached> cells) {
        Trail<ServerLevel> to = trail;
        long refused = 0;
        for (Reached c : cells) {
            // A refused cell also loses its mark, so the fluid there is no longer followed for
            // that owner.
            if (to == null || !to.reached(c.owner, c.world, c.x, c.y, c.z, c.before, c.after)) {
                Marks m = worlds.get(c.world);
                if (m != null) m.remove(BlockPos.asLong(c.x, c.y, c.z));
                refused++;
            }
        }
        return refused;
    }

    /** Lets go of everything; the static side does nothing from now on. */
    public void close() {
        // installed is cleared only if it still points here, so a newer instance stays installed.
        if (installed == this) installed = null;
        worlds.clear();
        reached.clear();
        held.clear();
        later.clear();
    }

    /** The world's reached cells are folded now and its marks let go; returns the cells that could not be folded. */
    public long worldUnloaded(ServerLevel world) {
        List<Reached> mine = new ArrayList<>();
        // removeIf both drops the level's entries and collects them, because add always returns
        // true.
        reached.removeIf(c -> c.world == world && mine.add(c));
        long lost = deliver(mine);
        Marks m = worlds.remove(world);
        // The count is the refused cells plus the level's pending announcements that were never
        // resolved; the level's marks are dropped here without being saved.
        return lost + (m == null ? 0 : m.pending.size());
    }

    /** The columns ({@link ChunkPos#asLong}) that hold marks. */
    public LongSet markedColumns(ServerLevel world) {
        Marks m = worlds.get(world);
        // Returns the live key set, so it changes as marks come and go.
        return m == null ? LongSet.of() : m.columns.keySet();
    }

    @Override public void trail(Trail<ServerLevel> trail) {
        this.trail = trail;
    }

    @Override public void holdStill(UUID owner, boolean still) {
        if (still) held.add(owner);
        else held.remove(owner);
    }

    @Override public void forget(UUID owner) {
        // When called from another thread, the work is queued for the next tick instead of
        // touching the maps.
        if (Thread.currentThread() != serverThread) {
            later.add(() -> forget(owner));
            return;
        }
        for (Marks m : worlds.values()) {
            // Removes the owner's marks, drops the columns left empty and drops the owner's
            // pending changes; its queued reached cells are removed too.
            m.columns.values().forEach(column -> column.values().removeIf(owner::equals));
            m.columns.values().removeIf(Map::isEmpty);
            m.pending.values().removeIf(p -> p.owner.equals(owner));
        }
        reached.removeIf(c -> c.owner.equals(owner));
    }

    private Marks marks(ServerLevel world) {
        return worlds.computeIfAbsent(world, w -> new Marks());
    }

    // --- the event side ---

    /** An edit wrote {@code state} at a cell for {@code owner} (null for none): fluid is marked, anything else forgotten. */
    public static void placed(ServerLevel world, BlockPos pos, BlockState state, UUID owner) {
        FluidTrails t = installed;
        if (t == null) return;
        // No owner, or a state without fluid, is handled as a change by something else: the cell's
        // mark and pending change are dropped.
        if (owner == null || state.getFluidState().isEmpty()) changedOtherwise(world, pos);
        else t.marks(world).put(pos.asLong(), owner);
    }

    /** The owner's fluid is about to change the cell: its state now is what the change replaces. */
    public static void eventChange(ServerLevel world, BlockPos pos, UUID owner) {
        FluidTrails t = installed;
        if (t == null || owner == null) return;
        Marks m = t.marks(world);
        long cell = pos.asLong();
        Pending was = m.pending.get(cell);
        // A second announcement in the same tick keeps the first before-state, so the change
        // covers the whole tick, while the owner becomes the latest one.
        m.pending.put(cell, new Pending(owner, was != null ? was.before : world.getBlockState(pos)));
    }

    /**
     * A cell is about to be updated by its neighbour: next to a cell changed this tick, it is taken
     * along for that change's owner.
     */
    public static void eventCellChanged(ServerLevel world, BlockPos pos) {
        FluidTrails t = installed;
        Marks m = t == null ? null : t.worlds.get(world);
        // Nothing is done when no changes are pending or when the cell is already pending.
        if (m == null || m.pending.isEmpty() || m.pending.containsKey(pos.asLong())) return;
        // The first neighbour with a pending change, in Direction order, gives its owner; the
        // cell's current state becomes its before-state.
        for (Direction d : Direction.values()) {
            Pending next = m.pending.get(pos.relative(d).asLong());
            if (next != null) {
                m.pending.put(pos.asLong(), new Pending(next.owner, world.getBlockState(pos)));
                return;
            }
        }
    }

    /** End of the tick: every announced cell that changed is marked (or forgotten when it emptied) and queued for the trail. */
    public static void finishEventChanges() {
        FluidTrails t = installed;
        if (t == null) return;
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        for (Map.Entry<ServerLevel, Marks> e : t.worlds.entrySet()) {
            ServerLevel world = e.getKey();
            Marks m = e.getValue();
            for (Long2ObjectMap.Entry<Pending> p : m.pending.long2ObjectEntrySet()) {
                long cell = p.getLongKey();
                at.set(cell);
                // Cells in unloaded chunks are skipped, and the clear below drops them.
                if (!WorldChecks.isChunkLoaded(world, at.getX() >> 4, at.getZ() >> 4)) continue;
                BlockState after = world.getBlockState(at);
                BlockState before = p.getValue().before;
                // States are compared by identity; an unchanged cell records nothing.
                if (after == before) continue;
                // A cell that turned to air loses its mark, but the change is still queued for the
                // trail.
                if (after.isAir()) m.remove(cell);
                else m.put(cell, p.getValue().owner);
                t.reached.add(new Reached(p.getValue().owner, world, at.getX(), at.getY(), at.getZ(),
                        Block.getId(before), Block.getId(after)));
            }
            // Pending is cleared for every level, including any skipped cells.
            m.pending.clear();
        }
    }

    /** Whether the owner's fluid is held still. */
    public static boolean heldStill(UUID owner) {
        FluidTrails t = installed;
        return owner != null && t != null && t.held.contains(owner);
    }

    /** The owner to credit a change at the cell with: the change announced there this tick, else the cell's mark. */
    public static UUID eventOwner(ServerLevel world, BlockPos pos) {
        FluidTrails t = installed;
        Marks m = t == null ? null : t.worlds.get(world);
        if (m == null) return null;
        Pending p = m.pending.get(pos.asLong());
        // A change pending this tick takes priority over the stored mark.
        return p != null ? p.owner : m.get(pos.asLong());
    }

    /** The owner of the cell's mark, or null. */
    public static UUID markOwner(ServerLevel world, BlockPos pos) {
        FluidTrails t = installed;
        Marks m = t == null ? null : t.worlds.get(world);
        return m == null ? null : m.get(pos.asLong());
    }

    /** Something other than the fluid changed the cell: it is forgotten. */
    public static void changedOtherwise(ServerLevel world, BlockPos pos) {
        FluidTrails t = installed;
        Marks m = t == null ? null : t.worlds.get(world);
        if (m == null) return;
        m.remove(pos.asLong());
        m.pending.remove(pos.asLong());
    }

    /** Reads the marks stored in the chunk's data; marks already held for a cell are newer and stay. */
    public static void chunkLoaded(ServerLevel world, ChunkPos chunk, CompoundTag data) {
        FluidTrails t = installed;
        // Missing data, or data that is not a list, means the chunk has no marks.
        if (t == null || !(data.get(KEY) instanceof ListTag owners)) return;
        Marks m = t.marks(world);
        for (int i = 0; i < owners.size(); i++) {
            CompoundTag entry = owners.getCompound(i);
            if (!entry.hasUUID("Owner")) continue;
            UUID owner = entry.getUUID("Owner");
            for (int packed : entry.getIntArray("Cells")) {
                // Cells are packed as y << 8 | z << 4 | x relative to the chunk. For example,
                // 0x4023 gives y 64, z 2 and x 3, with x and z added to the chunk's minimum. The
                // arithmetic shift keeps a negative y.
                long cell = BlockPos.asLong(chunk.getMinBlockX() + (packed & 15), packed >> 8,
                        chunk.getMinBlockZ() + (packed >> 4 & 15));
                // A mark already held for a cell was set after the chunk was last saved, so it is
                // kept.
                if (m.get(cell) == null) m.put(cell, owner);
            }
        }
    }

    /**
     * Writes the chunk's marks into {@code out} under {@link #KEY}, owners and cells in order, or
     * nothing when it has none. Marks on cells that are air now are forgotten first.
     */
    public static void chunkSaved(ServerLevel world, ChunkPos chunk, CompoundTag out, LevelChunk level) {
        FluidTrails t = installed;
        Marks m = t == null ? null : t.worlds.get(world);
        Long2ObjectMap<UUID> column = m == null ? null : m.columns.get(chunk.toLong());
        if (column == null) return;
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        // Cells that are air now lose their mark before saving; at is reused for each lookup.
        column.long2ObjectEntrySet().removeIf(e -> level.getBlockState(at.set(e.getLongKey())).isAir());
        if (column.isEmpty()) {
            // A column with no marks left is dropped, and nothing is written.
            m.columns.remove(chunk.toLong());
            return;
        }
        // The TreeMap orders owners by UUID, and each owner's cells are sorted, so the same marks
        // always save as the same data.
        Map<UUID, IntArrayList> byOwner = new TreeMap<>();
        for (Long2ObjectMap.Entry<UUID> e : column.long2ObjectEntrySet()) {
            long cell = e.getLongKey();
            byOwner.computeIfAbsent(e.getValue(), o -> new IntArrayList())
                    .add(BlockPos.getY(cell) << 8 | (BlockPos.getZ(cell) & 15) << 4 | BlockPos.getX(cell) & 15);
        }
        ListTag owners = new ListTag();
        byOwner.forEach((owner, cells) -> {
            CompoundTag entry = new CompoundTag();
            entry.putUUID("Owner", owner);
            int[] sorted = cells.toIntArray();
            java.util.Arrays.sort(sorted);
            entry.putIntArray("Cells", sorted);
            owners.add(entry);
        });
        out.put(KEY, owners);
    }
}
