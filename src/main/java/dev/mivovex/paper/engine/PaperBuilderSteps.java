package dev.mivovex.paper.engine;

import dev.mivovex.core.buffer.BlockEntityData;
import dev.mivovex.mc.builder.BuilderChange;
import dev.mivovex.mc.builder.BuilderPlacement;
import dev.mivovex.mc.builder.BuilderSteps;
import dev.mivovex.mc.world.BlockWriter;
import dev.mivovex.mc.world.McTile;
import dev.mivovex.paper.nms.PaperAccess;

import io.papermc.paper.configuration.WorldConfiguration;
import io.papermc.paper.event.player.PlayerOpenSignEvent;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Clearable;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.SignItem;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.SignBlock;
import net.minecraft.world.level.block.StructureBlock;
import net.minecraft.world.level.block.TripWireHookBlock;
import net.minecraft.world.level.block.WitherSkullBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.StructureBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.StructureMode;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import org.bukkit.Bukkit;
import org.bukkit.craftbukkit.block.CraftBlock;
import org.bukkit.craftbukkit.block.CraftBlockEntityState;
import org.bukkit.craftbukkit.block.CraftBlockState;
import org.bukkit.craftbukkit.inventory.CraftItemStack;
import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockMultiPlaceEvent;
import org.bukkit.event.block.BlockPhysicsEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.BlockRedstoneEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.EventExecutor;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builder steps run against a live Paper world: placing and breaking go through the game's own
 * code, and the cells the resulting updates reach are recorded so the action can be undone.
 */
public final class PaperBuilderSteps implements BuilderSteps {

    private static final Logger LOG = LoggerFactory.getLogger("mivovex");

    /**
     * The default cap on the cells one builder action follows for updates; going past it is
     * logged once when the action ends.
     */
    public static final int DEFAULT_MAX_WATCHED_CELLS = 1 << 15;

    /** The radius around an updated cell whose blocks are recorded before the updates reach them. */
    static final int WATCH_RADIUS = 2;

    /** How many cells along a tripwire line, in each direction, are recorded. */
    static final int TRIPWIRE_REACH = 42;

    private final Plugin plugin;
    private final int maxWatchedCells;

    /** A test's hook, seen just before a pending cell is updated. */
    private final Consumer<BlockPos> beforeUpdate;

    public PaperBuilderSteps(final Plugin plugin) {
        this(plugin, DEFAULT_MAX_WATCHED_CELLS);
    }

    public PaperBuilderSteps(final Plugin plugin, final int maxWatchedCells) {
        this(plugin, maxWatchedCells, null);
    }

    /**
     * A cap of 0 is allowed; the hook may be null.
     */
    PaperBuilderSteps(final Plugin plugin, final int maxWatchedCells, final Consumer<BlockPos> beforeUpdate) {
        if (maxWatchedCells < 0) throw new IllegalArgumentException("a negative cap: " + maxWatchedCells);
        this.plugin = Objects.requireNonNull(plugin);
        this.maxWatchedCells = maxWatchedCells;
        this.beforeUpdate = beforeUpdate;
    }

    @Override
    public Action open(final ServerLevel world, final ServerPlayer player, final boolean keepShape) {
        // The action turns the world's block capture on and clears the captured maps after each
        // step, so a capture already open here would have its states mixed in or cleared.
        if (world.captureBlockStates || world.captureTreeGeneration) {
            throw new IllegalStateException("another block capture is open on "
                    + world.dimension().location());
        }
        return new PaperAction(plugin, maxWatchedCells, beforeUpdate, world, player, keepShape);
    }

    @Override
    public void revert(final ServerLevel world, final List<BuilderChange> changes) {
        final LongSet quiet = changes instanceof AbortedChanges aborted ? aborted.quiet : null;
        // Changes are put back in reverse of the order they were recorded.
        for (int i = changes.size() - 1; i >= 0; i--) {
            final BuilderChange change = changes.get(i);
            final boolean prevent = world.preventPoiUpdated;
            // Only cells whose updates never ran are put back without point-of-interest updates;
            // the previous flag is restored for every cell, even when writing throws.
            if (quiet != null && quiet.contains(change.pos().asLong())) world.preventPoiUpdated = true;
            try {
                putBack(world, change.pos(), Block.stateById(change.before()));
                change.putBackTile(world, Block.stateById(change.before()));
            } finally {
                world.preventPoiUpdated = prevent;
            }
            // putBack skips callbacks, so the cell is sent to clients here.
            world.getChunkSource().blockChanged(change.pos());
        }
    }

    /**
     * The changes of an aborted action, with the cells whose updates never ran; those are put
     * back without point-of-interest updates.
     */
    private static final class AbortedChanges extends ArrayList<BuilderChange> {
        private final LongSet quiet;

        AbortedChanges(final List<BuilderChange> changes, final LongSet quiet) {
            super(changes);
            this.quiet = quiet;
        }
    }

    /**
     * Writes one cell back without callbacks, removing any block entity there first so its
     * contents do not survive the revert.
     */
    private static void putBack(final ServerLevel world, final BlockPos pos, final BlockState state) {
        if (world.getBlockState(pos).hasBlockEntity()) {
            BlockWriter.removeBlockEntityQuietly(world, pos);
        }
        PaperAccess.setBlockWithoutCallbacks(world, pos, state);
    }

    /**
     * A block as it stood before the action touched it: its state id, its saved tile, a live
     * block entity not saved yet, and whether it was only watched rather than noted.
     */
    private record Before(int state, BlockEntityData tile, BlockEntity entity, boolean watched) {}

    /** A cell the builder set: its state before the first edit and the flags of the last edit. */
    private record Pending(BlockPos pos, BlockState old, int flags) {}

    /** The block states and block entities captured during one step, in capture order. */
    private record Phase(List<CraftBlockState> states, Map<BlockPos, BlockEntity> tiles) {
        boolean isEmpty() {
            return states.isEmpty() && tiles.isEmpty();
        }
    }

    /**
     * One builder action: captures the edits of each step, follows the updates they set off and
     * reports what changed.
     */
    private static final class PaperAction implements BuilderSteps.Action, Listener, EventExecutor {

        private final Plugin plugin;
        private final int maxWatchedCells;
        private final Consumer<BlockPos> beforeUpdate;
        private final LongOpenHashSet notified = new LongOpenHashSet();
        private final ServerLevel world;
        private final ServerPlayer player;
        private final boolean keepShape;

        /**
         * Linked maps keep record order, which sets the order of the updates and the change list.
         */
        private final Long2ObjectLinkedOpenHashMap<Before> befores = new Long2ObjectLinkedOpenHashMap<>();
        private final Long2ObjectLinkedOpenHashMap<Pending> pending = new Long2ObjectLinkedOpenHashMap<>();

        /** Shared cursor for cell lookups. */
        private final BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();

        /** The cell and source of the last physics event, to skip repeats of the same event. */
        private long lastEventCell = Long.MIN_VALUE;
        private long lastEventSource = Long.MIN_VALUE;

        /** The structure blocks in load mode already handled. */
        private final LongOpenHashSet loadsNoted = new LongOpenHashSet();

        private RegisteredListener watch;
        private boolean physicsEventBefore;
        private int watched;
        private boolean watchFull;
        private boolean finished;
        private boolean captureFailureLogged;

        /** The chunk last looked up, reused while cells stay in it. */
        private LevelChunk lastChunk;

        PaperAction(final Plugin plugin, final int maxWatchedCells, final Consumer<BlockPos> beforeUpdate, final ServerLevel world, final ServerPlayer player, final boolean keepShape) {
            this.plugin = plugin;
            this.maxWatchedCells = maxWatchedCells;
            this.beforeUpdate = beforeUpdate;
            this.world = world;
            this.player = player;
            this.keepShape = keepShape;
        }

        @Override
        public void emptyContainer(final BlockPos pos) {
            final BlockEntity entity = world.getBlockEntity(pos);
            if (!(entity instanceof Clearable)) return;
            note(pos);
            // cleared under capture, so the change is recorded with the action
            keep(capture(() -> Clearable.tryClear(entity)));
        }

        @Override
        public BuilderSteps.Step place(final BlockItem item, final BlockPlaceContext context, final BlockState state, final boolean copy) {
            final boolean[] placed = {false};
            // the sign editor the placing would open is held back and opened once the edit is kept
            SignItem.openSign = null;
            final Phase phase = capture(() -> placed[0] = BuilderPlacement.place(item, context, state, copy));
            final BlockPos sign = SignItem.openSign;
            SignItem.openSign = null;
            if (phase.isEmpty()) return placed[0] ? BuilderSteps.Step.DONE : BuilderSteps.Step.NOT_DONE;

            // The place event is called only after capture, so the refused edits never reach the
            // records and are rolled back at once.
            if (!placeAllowed(context, phase)) {
                revertPhase(phase);
                return BuilderSteps.Step.REFUSED;
            }
            keep(phase);
            // Copies never open the sign editor.
            if (sign != null && !copy) openSignEditor(sign);
            return placed[0] ? BuilderSteps.Step.DONE : BuilderSteps.Step.NOT_DONE;
        }

        @Override
        public BuilderSteps.Step breakBlock(final BlockPos pos) {
            // The event is called before any edit. A cancelled break is refused with nothing
            // recorded, and drops and experience are turned off for it.
            final BlockBreakEvent event = new BlockBreakEvent(CraftBlock.at(world, pos), player.getBukkitEntity());
            event.setDropItems(false);
            event.setExpToDrop(0);
            Bukkit.getPluginManager().callEvent(event);
            if (event.isCancelled()) return BuilderSteps.Step.REFUSED;
            // The container is emptied under capture before the break, so its clearing is part of
            // the recorded action.
            emptyContainer(pos);
            final boolean[] removed = {false};
            if (keepShape) {
                // with the shape kept, the break is captured like a placement
                keep(capture(() -> removed[0] = BuilderPlacement.breakBlock(world, player, pos)));
                return removed[0] ? BuilderSteps.Step.DONE : BuilderSteps.Step.NOT_DONE;
            }
            // Without the kept shape, the break runs live. Its cell, any tripwire line through the
            // block still standing, and its surroundings are recorded first.
            startWatching();
            note(pos);
            noteTripwireLine(pos, world.getBlockState(pos));
            watchAround(pos);
            removed[0] = BuilderPlacement.breakBlock(world, player, pos);
            // The break ran its updates live, so an earlier pending entry for this cell is dropped
            // and the cell is not updated again when the action ends.
            pending.remove(pos.asLong());
            return removed[0] ? BuilderSteps.Step.DONE : BuilderSteps.Step.NOT_DONE;
        }

        @Override
        public List<BuilderChange> finish() {
            return end(true);
        }

        @Override
        public List<BuilderChange> abort() {
            return end(false);
        }

        private List<BuilderChange> end(final boolean physics) {
            // end runs its updates once; a later finish or abort only rebuilds the change list
            // from the records.
            if (!finished) {
                finished = true;
                try {
                    if (physics && keepShape) {
                        // the shape is kept: the cells are notified without neighbour updates
                        notifyOnly();
                    } else if (physics) {
                        runUpdates();
                    }
                } catch (final RuntimeException e) {
                    // the cells not notified yet are notified before the failure is passed on
                    notifyRest(e);
                    throw e;
                } finally {
                    // In finally, so the listeners are unregistered and physics events restored
                    // even when an update throws.
                    stopWatching();
                    if (watchFull) LOG.warn("Mivovex: a builder action set off updates beyond the "
                            + "{} cells followed per action; what they changed further out is not "
                            + "undone with it", maxWatchedCells);
                }
            }
            final List<BuilderChange> changes = new ArrayList<>();
            // Reused for every entry; the stored position is an immutable copy.
            final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
            for (final Long2ObjectMap.Entry<Before> entry : befores.long2ObjectEntrySet()) {
                pos.set(entry.getLongKey());
                final Before before = entry.getValue();
                final BlockState now = world.getBlockState(pos);
                final int after = Block.getId(now);
                // a watched cell whose state is unchanged is no change
                if (before.watched() && after == before.state()) continue;
                // a noted cell with its state unchanged counts only when its tile changed
                final BlockEntityData beforeTile = beforeTile(pos, before);
                // The state id changed, or the tile content differs from the one before; watched
                // cells never reach this line with an unchanged state.
                final BlockEntityData tile = now.hasBlockEntity() ? tileAt(pos) : null;
                if (after == before.state() && sameTile(beforeTile, tile)) continue;
                changes.add(new BuilderChange(pos.immutable(), before.state(), beforeTile, after, tile));
            }
            if (!physics) {
                // cells whose updates never ran are reverted without point-of-interest updates
                final LongSet quiet = new LongOpenHashSet();
                for (final long key : pending.keySet()) {
                    if (!notified.contains(key)) quiet.add(key);
                }
                // The quiet set only travels with this list type: revert finds it by an instanceof
                // check, so copying the list into another collection drops it and every cell gets
                // point-of-interest updates.
                if (!quiet.isEmpty()) return new AbortedChanges(changes, quiet);
            }
            return changes;
        }

        /** Notifies each pending cell without neighbour updates. */
        private void notifyOnly() {
            for (final Pending p : pending.values()) notifyQuietly(p);
        }

        /**
         * Notifies the pending cells a failing update did not reach, attaching further failures to
         * the first one.
         */
        private void notifyRest(final RuntimeException failure) {
            for (final Pending p : pending.values()) {
                if (notified.contains(p.pos().asLong())) continue;
                try {
                    notifyQuietly(p);
                } catch (final RuntimeException e) {
                    failure.addSuppressed(e);
                }
            }
        }

        private void notifyQuietly(final Pending p) {
            final BlockState now = world.getBlockState(p.pos());
            // known shape, no neighbour updates
            final int flags = (p.flags() | Block.UPDATE_KNOWN_SHAPE) & ~Block.UPDATE_NEIGHBORS;
            world.notifyAndUpdatePhysics(p.pos(), null, p.old(), now, now, flags, 0);
            // Added only after the notify returns, so a cell whose notify threw is still tried by
            // notifyRest.
            notified.add(p.pos().asLong());
        }

        /**
         * Runs the updates the game would have run for the captured edits, watching the cells they
         * reach.
         */
        private void runUpdates() {
            // With nothing pending, no listeners are registered.
            if (pending.isEmpty()) return;
            startWatching();

            // tripwire lines both before and after the edit are recorded
            for (final Pending p : pending.values()) {
                noteTripwireLine(p.pos(), p.old());
                noteTripwireLine(p.pos(), world.getBlockState(p.pos()));
                // Every pending cell's surroundings are recorded before the first update runs, so
                // an update cannot change a neighbouring cell before its old block is saved.
                watchAround(p.pos());
            }

            for (final Pending p : pending.values()) {
                if (beforeUpdate != null) beforeUpdate.accept(p.pos());
                update(p);
            }
            // a placed wither skeleton skull may complete a wither
            for (final Pending p : pending.values()) {
                final BlockState now = world.getBlockState(p.pos());
                if (now.is(Blocks.WITHER_SKELETON_SKULL) || now.is(Blocks.WITHER_SKELETON_WALL_SKULL)) {
                    WitherSkullBlock.checkSpawn(world, p.pos());
                }
            }
        }

        /**
         * Runs the placement and neighbour updates for one pending cell, or only resends it when its
         * state is unchanged.
         */
        private void update(final Pending p) {
            final BlockState now = world.getBlockState(p.pos());
            // Block states are shared instances, so identity here means the same state.
            if (now == p.old()) {
                world.getChunkSource().blockChanged(p.pos());
            } else {
                // onPlace is skipped for block entity blocks
                if (!(now.getBlock() instanceof BaseEntityBlock)) {
                    now.onPlace(world, p.pos(), p.old(), false);
                }
                // The state is read again because onPlace may have changed it.
                world.notifyAndUpdatePhysics(p.pos(), null, p.old(), now, world.getBlockState(p.pos()),
                        p.flags(), 512);
            }
            // Marked even when the cell is only resent, so notifyRest and the abort's quiet set
            // skip it.
            notified.add(p.pos().asLong());
        }

        /**
         * Listens for physics and redstone events so the cells the updates reach are recorded, and
         * turns physics events on for the world meanwhile.
         */
        private void startWatching() {
            if (watch != null) return;
            physicsEventBefore = world.hasPhysicsEvent;
            // The action is both listener and executor. At LOWEST priority, with cancelled events
            // not ignored, it sees each event before other listeners can change or cancel it.
            watch = new RegisteredListener(this, this, EventPriority.LOWEST, plugin, false);
            BlockPhysicsEvent.getHandlerList().register(watch);
            BlockRedstoneEvent.getHandlerList().register(watch);
            world.hasPhysicsEvent = true;
        }

        private void stopWatching() {
            if (watch == null) return;
            BlockPhysicsEvent.getHandlerList().unregister(watch);
            // Both handler lists take the same registration, so both are removed.
            BlockRedstoneEvent.getHandlerList().unregister(watch);
            watch = null;
            // Physics events stay on if they were on before or another listener still handles
            // them.
            world.hasPhysicsEvent = physicsEventBefore
                    || BlockPhysicsEvent.getHandlerList().getRegisteredListeners().length > 0;
        }

        @Override
        public void execute(final Listener listener, final Event event) {
            if (event instanceof final BlockRedstoneEvent redstone) {
                wireChanging(redstone);
                return;
            }
            if (event instanceof final BlockPhysicsEvent physics) {
                // Events from other worlds, or without a plain block, are ignored.
                if (!(physics.getBlock() instanceof final CraftBlock block)
                        || block.getHandle() != world) return;
                final BlockPos pos = block.getPosition();
                final long key = pos.asLong();

                // a repeat of the last event, same cell and same source, is skipped
                final org.bukkit.block.Block source = physics.getSourceBlock();
                final long sourceKey = BlockPos.asLong(source.getX(), source.getY(), source.getZ());
                // Only a direct repeat of the last event is skipped; the same pair after another
                // event is handled again.
                if (key == lastEventCell && sourceKey == lastEventSource) return;
                lastEventCell = key;
                lastEventSource = sourceKey;

                watchAround(pos);

                // a watched block entity still unchanged is saved now, before the update changes it
                final Before noted = befores.get(key);
                // Saving here requires a watched cell with a live entity, no tile saved yet and
                // its state id unchanged. The entity is kept and the cell stays watched.
                if (noted != null && noted.watched() && noted.entity() != null && noted.tile() == null
                        && Block.getId(world.getBlockState(pos)) == noted.state()) {
                    befores.put(key, new Before(noted.state(), saved(pos, noted.entity()),
                            noted.entity(), true));
                }

                // An event sourced at its own cell does not look for structure loads.
                if (sourceKey == key) return;
                // structure blocks at the cell and beside it may load a template
                noteLoad(pos, true);
                for (final Direction direction : Direction.values()) {
                    final BlockPos next = pos.relative(direction);
                    // A pending neighbour is not checked here.
                    if (!pending.containsKey(next.asLong())) noteLoad(next, true);
                }
                return;
            }
        }

        /**
         * A redstone wire changing: records the cells around it and, with Eigencraft redstone,
         * checks the structure blocks near it for loads.
         */
        private void wireChanging(final BlockRedstoneEvent event) {
            if (!(event.getBlock() instanceof final CraftBlock block) || block.getHandle() != world) return;
            final BlockPos pos = block.getPosition();
            if (!world.getBlockState(pos).is(Blocks.REDSTONE_WIRE)) return;

            // a later physics event at this cell is handled again
            lastEventCell = Long.MIN_VALUE;
            watchAround(pos);

            // Structure loads near a wire are checked only with Eigencraft redstone, and only when
            // the current changes.
            if (world.paperConfig().misc.redstoneImplementation
                    != WorldConfiguration.Misc.RedstoneImplementation.EIGENCRAFT) return;
            if (event.getNewCurrent() == event.getOldCurrent()) return;

            final boolean gaining = event.getNewCurrent() > event.getOldCurrent();
            final BlockPos.MutableBlockPos reading = new BlockPos.MutableBlockPos();
            for (int dy = -2; dy <= 2; dy++) {
                for (int dz = -2; dz <= 2; dz++) {
                    for (int dx = -2; dx <= 2; dx++) {
                        // Cells at a Manhattan distance of at most two: 1 + 6 + 18 = 25 cells, the
                        // wire's cell included.
                        if (Math.abs(dx) + Math.abs(dy) + Math.abs(dz) > 2) continue;
                        // With signal off while the current rises, no neighbour signal is
                        // required; while it falls, the block must still see one.
                        noteLoad(reading.setWithOffset(pos, dx, dy, dz).immutable(), !gaining);
                    }
                }
            }
        }

        /** Records the cells within WATCH_RADIUS of a cell, following any tripwire lines among them. */
        private void watchAround(final BlockPos center) {
            // Once the cap is reached, no further cells are recorded for the rest of the action.
            if (watchFull) return;
            for (int dy = -WATCH_RADIUS; dy <= WATCH_RADIUS; dy++) {
                final int y = center.getY() + dy;
                if (world.isOutsideBuildHeight(y)) continue;
                for (int dz = -WATCH_RADIUS; dz <= WATCH_RADIUS; dz++) {
                    for (int dx = -WATCH_RADIUS; dx <= WATCH_RADIUS; dx++) {
                        // With radius 2, this is a 5 × 5 × 5 cube of 125 cells around the center.
                        final BlockState state = noteWatched(center.getX() + dx, y, center.getZ() + dz);
                        if (watchFull) return;
                        // A null state means the cell was already recorded, unloaded or over the
                        // cap, so each tripwire line is walked only from cells recorded for the
                        // first time.
                        if (state != null) {
                            noteTripwireLine(new BlockPos(center.getX() + dx, y, center.getZ() + dz), state);
                        }
                    }
                }
            }
        }

        /**
         * Records the cells along the line of a tripwire or tripwire hook, up to TRIPWIRE_REACH
         * cells out in each direction.
         */
        private void noteTripwireLine(final BlockPos pos, final BlockState state) {
            final List<Direction> directions;
            if (state.is(Blocks.TRIPWIRE)) {
                directions = List.of(Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST);
            } else if (state.getBlock() instanceof TripWireHookBlock) {
                final Direction facing = state.getValue(TripWireHookBlock.FACING);
                directions = List.of(facing, facing.getOpposite());
            } else return;

            for (final Direction direction : directions) {
                // The line stays at the cell's height. A tripwire walks 4 × 42 = 168 cells, a hook
                // 2 × 42 = 84, and the walk stops at the cap.
                for (int i = 1; i <= TRIPWIRE_REACH && !watchFull; i++) {
                    noteWatched(pos.getX() + direction.getStepX() * i,
                            pos.getY(),
                            pos.getZ() + direction.getStepZ() * i);
                }
            }
        }

        /**
         * Records a cell's current block as watched, unless it is recorded already, its chunk is not
         * loaded or the cap is reached; returns the recorded state, or null.
         */
        private BlockState noteWatched(final int x, final int y, final int z) {
            cursor.set(x, y, z);
            final long key = cursor.asLong();
            // A cell already recorded keeps its first record; nothing is counted against the cap.
            if (befores.containsKey(key)) return null;
            // Chunk coordinates by arithmetic shift: x = -1 gives chunk -1, and x = 16 gives chunk
            // 1.
            final LevelChunk chunk = loadedChunk(x >> 4, z >> 4);
            if (chunk == null) return null;
            // The cap counts only new cells in loaded chunks. With a cap of 0, the first such cell
            // sets watchFull and nothing is watched.
            if (watched >= maxWatchedCells) {
                watchFull = true;
                return null;
            }
            final BlockState state = chunk.getBlockState(cursor);
            final BlockEntity entity = state.hasBlockEntity()
                    ? chunk.getBlockEntity(cursor, LevelChunk.EntityCreationType.CHECK) : null;
            befores.put(key, new Before(Block.getId(state), null, entity, true));
            watched++;
            return state;
        }

        /**
         * Handles an unpowered structure block in load mode once: the cells its template would
         * cover are recorded with their tiles. With {@code signal} set, only when the block has a
         * neighbour signal.
         */
        private void noteLoad(final BlockPos pos, final boolean signal) {
            // the chunks within two cells must be loaded
            for (int dx = -2; dx <= 2; dx += 4) {
                for (int dz = -2; dz <= 2; dz += 4) {
                    if (loadedChunk(pos.getX() + dx >> 4, pos.getZ() + dz >> 4) == null) return;
                }
            }
            if (world.isOutsideBuildHeight(pos.getY())) return;
            final BlockState state = world.getBlockState(pos);
            if (!(state.getBlock() instanceof StructureBlock)) return;

            if (!(world.getBlockEntity(pos) instanceof final StructureBlockEntity structure)) return;
            if (structure.getMode() != StructureMode.LOAD || structure.isPowered()) return;
            // A block is marked handled only after the mode, power and signal checks pass. One
            // skipped for lacking a signal can still be handled by a later event.
            if (loadsNoted.contains(pos.asLong()) || signal && !world.hasNeighborSignal(pos)) return;
            loadsNoted.add(pos.asLong());

            // A missing or unparsable name, or an unknown template, ends here with nothing
            // recorded.
            final ResourceLocation name = structure.hasStructureName()
                    ? ResourceLocation.tryParse(structure.getStructureName()) : null;
            final StructureTemplate template = name == null
                    ? null : world.getStructureManager().get(name).orElse(null);
            if (template == null) return;
            final BoundingBox box = template.getBoundingBox(new StructurePlaceSettings()
                    .setMirror(structure.getMirror()).setRotation(structure.getRotation()),
                    pos.offset(structure.getStructurePos()));
            // The box can be large; the loops stop as soon as the cap is reached.
            for (int y = box.minY(); y <= box.maxY() && !watchFull; y++) {
                if (world.isOutsideBuildHeight(y)) continue;
                for (int z = box.minZ(); z <= box.maxZ() && !watchFull; z++) {
                    for (int x = box.minX(); x <= box.maxX() && !watchFull; x++) {
                        noteSaved(x, y, z);
                    }
                }
            }
        }

        /**
         * Records a cell inside a template's box as noted, with its tile saved, so a load over it
         * can be undone.
         */
        private void noteSaved(final int x, final int y, final int z) {
            cursor.set(x, y, z);
            final long key = cursor.asLong();
            final Before known = befores.get(key);
            if (known != null) {
                // A cell already noted keeps its record.
                if (!known.watched()) return;
                final boolean changed = Block.getId(world.getBlockState(cursor)) != known.state();
                // a changed cell whose block entity was never saved is left as it is
                if (changed && known.tile() == null && known.entity() != null) return;
                // A watched cell becomes noted, with its tile saved now; the live entity is no
                // longer held.
                befores.put(key, new Before(known.state(), beforeTile(cursor.immutable(), known), null, false));
                return;
            }
            final LevelChunk chunk = loadedChunk(x >> 4, z >> 4);
            if (chunk == null) return;
            if (watched >= maxWatchedCells) {
                watchFull = true;
                return;
            }
            final BlockState state = chunk.getBlockState(cursor);
            final BlockEntity entity = state.hasBlockEntity()
                    ? chunk.getBlockEntity(cursor, LevelChunk.EntityCreationType.CHECK) : null;
            final Before now = new Before(Block.getId(state), null, entity, true);
            // A new cell is recorded as noted with its tile saved at once, and counts toward the
            // cap like a watched cell.
            befores.put(key, new Before(now.state(), beforeTile(cursor.immutable(), now), null, false));
            watched++;
        }

        /**
         * Runs a step with the world's block capture on and returns what it captured; when the step
         * fails, the captured edits are kept before the failure is rethrown.
         */
        private Phase capture(final Runnable step) {
            // The previous flag is restored in finally, whatever the step does.
            final boolean cancelled = world.isBlockPlaceCancelled;
            world.captureBlockStates = true;
            if (keepShape) world.isBlockPlaceCancelled = true;
            Throwable failure = null;
            try {
                step.run();
            } catch (final Throwable e) {
                failure = e;
            } finally {
                world.captureBlockStates = false;
                world.isBlockPlaceCancelled = cancelled;
            }
            final Phase phase;
            try {
                // The captured maps are copied before they are cleared, so the phase keeps its
                // contents.
                phase = new Phase(new ArrayList<>(world.capturedBlockStates.values()),
                        new LinkedHashMap<>(world.capturedTileEntities));
            } finally {
                // Cleared in finally so the next capture starts empty, even if the copy fails.
                world.capturedBlockStates.clear();
                world.capturedTileEntities.clear();
            }
            if (failure == null) return phase;

            // the edits made before the failure are kept
            keep(phase);
            if (failure instanceof final RuntimeException e) throw e;
            if (failure instanceof final Error error) throw error;
            // Checked throwables from the step are wrapped, since this method declares none.
            throw new IllegalStateException(failure);
        }

        /** Sets a phase's block entities into the world and records its states and pending updates. */
        private void keep(final Phase phase) {
            // Captured block entities are set in first; the captured states are the blocks before
            // the edit.
            for (final BlockEntity tile : phase.tiles().values()) world.setBlockEntity(tile);
            for (final CraftBlockState state : phase.states()) {
                final BlockPos pos = state.getPosition();
                final long key = pos.asLong();
                // the first before-state of a cell is kept, unless it was only watched and is
                // still the captured state
                final Before known = befores.get(key);
                if (known == null || known.watched() && known.state() == Block.getId(state.getHandle())) {
                    befores.put(key, before(state));
                }
                // the pending old state is the one before the first edit; the flags are the last edit's
                final Pending first = pending.get(key);
                pending.put(key, new Pending(pos, first == null ? state.getHandle() : first.old(), state.getFlag()));
            }
        }

        /** Reverts a refused placement's edits without point-of-interest updates. */
        private void revertPhase(final Phase phase) {
            final List<CraftBlockState> states = phase.states();
            final boolean prevent = world.preventPoiUpdated;
            world.preventPoiUpdated = true;
            try {
                revertStates(states);
            } finally {
                world.preventPoiUpdated = prevent;
            }
        }

        private void revertStates(final List<CraftBlockState> states) {
            for (int i = states.size() - 1; i >= 0; i--) {
                final CraftBlockState state = states.get(i);
                final BlockPos pos = state.getPosition();
                final Before before = before(state);
                putBack(world, pos, state.getHandle());
                // the tile captured with the state is restored too
                new BuilderChange(pos, before.state(), before.tile(), before.state(), null)
                        .putBackTile(world, state.getHandle());
                world.getChunkSource().blockChanged(pos);
            }
        }

        /**
         * Calls the place event for a captured placement: a BlockPlaceEvent for one state, a
         * BlockMultiPlaceEvent for several.
         */
        private boolean placeAllowed(final BlockPlaceContext context, final Phase phase) {
            final List<org.bukkit.block.BlockState> states = new ArrayList<>(phase.states());
            if (states.isEmpty()) return true;
            // The cell placed against: the clicked cell when it is replaced, else one step back
            // from the placing cell against the clicked face.
            final BlockPos clicked = context.replacingClickedOnBlock()
                    ? context.getClickedPos() : context.getClickedPos().relative(context.getClickedFace().getOpposite());
            final org.bukkit.block.Block against = CraftBlock.at(world, clicked);
            final ItemStack item = CraftItemStack.asBukkitCopy(context.getItemInHand());
            final EquipmentSlot hand = context.getHand() == InteractionHand.OFF_HAND
                    ? EquipmentSlot.OFF_HAND : EquipmentSlot.HAND;
            final BlockPlaceEvent event;
            if (states.size() > 1) {
                event = new BlockMultiPlaceEvent(states, against, item, player.getBukkitEntity(), true, hand);
            } else {
                final org.bukkit.block.BlockState replaced = states.get(0);
                event = new BlockPlaceEvent(replaced.getBlock(), replaced, against, item,
                        player.getBukkitEntity(), true, hand);
            }
            Bukkit.getPluginManager().callEvent(event);
            // A cancelled event and one denying building both refuse.
            return !event.isCancelled() && event.canBuild();
        }

        private void openSignEditor(final BlockPos pos) {
            // The editor opens only when both the block and its entity are signs.
            if (world.getBlockEntity(pos) instanceof final SignBlockEntity sign
                    && world.getBlockState(pos).getBlock() instanceof final SignBlock block) {
                block.openTextEdit(player, sign, true, PlayerOpenSignEvent.Cause.PLACE);
            }
        }

        /**
         * Records a cell's current block and tile, unless it is noted already or its block changed
         * since it was watched.
         */
        private void note(final BlockPos pos) {
            final long key = pos.asLong();
            final Before known = befores.get(key);
            // A noted cell keeps its first record.
            if (known != null && !known.watched()) return;
            final BlockState state = world.getBlockState(pos);
            // A watched cell whose block changed since it was watched keeps its earlier, unchanged
            // state.
            if (known != null && known.state() != Block.getId(state)) return;
            befores.put(key, new Before(Block.getId(state),
                    state.hasBlockEntity() ? tileAt(pos) : null, null, false));
        }

        private Before before(final CraftBlockState state) {
            BlockEntityData tile = null;
            // Only block entity states carry a tile, rebuilt from the snapshot's data. A null
            // result or a failure leaves the cell without a tile.
            if (state instanceof final CraftBlockEntityState<?> entityState) {
                try {
                    final CompoundTag nbt = entityState.getSnapshotNBT();
                    final BlockEntity copy = BlockEntity.loadStatic(state.getPosition(), state.getHandle(),
                            nbt, world.registryAccess());
                    if (copy != null) tile = McTile.capture(copy, world.registryAccess());
                } catch (final RuntimeException e) {
                    logCaptureFailure(state.getPosition(), e);
                }
            }
            return new Before(Block.getId(state.getHandle()), tile, null, false);
        }

        /**
         * The tile a cell had before: the saved one, else the live entity saved now, else for a
         * watched block entity state a freshly created entity.
         */
        private BlockEntityData beforeTile(final BlockPos pos, final Before before) {
            if (before.tile() != null) return before.tile();
            if (before.entity() != null) return saved(pos, before.entity());
            if (!before.watched()) return null;
            final BlockState state = Block.stateById(before.state());
            // A block entity state recorded without a live entity gets a new default entity's
            // data.
            if (!state.hasBlockEntity() || !(state.getBlock() instanceof final EntityBlock block)) return null;
            return saved(pos, block.newBlockEntity(pos, state));
        }

        private BlockEntityData saved(final BlockPos pos, final BlockEntity entity) {
            if (entity == null) return null;
            try {
                return McTile.capture(entity, world.registryAccess());
            } catch (final RuntimeException e) {
                logCaptureFailure(pos, e);
                return null;
            }
        }

        /** The tile at a cell now, or null when there is none or it was removed. */
        private BlockEntityData tileAt(final BlockPos pos) {
            try {
                final BlockEntity entity = world.getBlockEntity(pos);
                // A removed entity counts as none.
                return entity == null || entity.isRemoved() ? null : McTile.capture(entity, world.registryAccess());
            } catch (final RuntimeException e) {
                logCaptureFailure(pos, e);
                return null;
            }
        }

        /** The chunk at the given chunk coordinates if it is loaded, else null. */
        private LevelChunk loadedChunk(final int cx, final int cz) {
            final LevelChunk last = lastChunk;
            // Lookups that find no loaded chunk are not cached, so the last loaded chunk stays
            // reused.
            if (last != null && last.getPos().x == cx && last.getPos().z == cz) return last;
            final LevelChunk chunk = world.getChunkSource().getChunkNow(cx, cz);
            if (chunk != null) lastChunk = chunk;
            return chunk;
        }

        /** Whether two tiles hold the same content; null equals only null. */
        private static boolean sameTile(final BlockEntityData a, final BlockEntityData b) {
            // Two tiles are compared by content, never by identity.
            if (a != null && b != null) return a.sameContent(b);
            return Objects.equals(a, b);
        }

        /** Logs the first capture failure of the action. */
        private void logCaptureFailure(final BlockPos pos, final RuntimeException e) {
            // Logged once per action; later failures are silent.
            if (captureFailureLogged) return;
            captureFailureLogged = true;
            LOG.warn("Mivovex: a block entity at {} could not be saved for the history; "
                    + "the cell is recorded without its data", pos.toShortString(), e);
        }
    }
}
