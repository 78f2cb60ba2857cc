/*
 * Runs builder mode on the server. Each place or break is checked against the cell, permissions
 * and a per-second placement limit, then carried out inside a drag: one open BuilderSteps.Action
 * shared by all steps with the same drag id. A per-player Builder holds the chosen powers, the
 * rate count and the open drag; run opens the drag lazily, and end turns its collected block and
 * entity changes into one history entry, or reverts them on abort. Drags end on dragEnd, on a
 * change of drag, world or keep-shape power, on timeout or world change in tick, when the player
 * leaves, and when builder permission is lost.
 */
package dev.mivovex.mc.engine.impl;

import dev.mivovex.core.Box;
import dev.mivovex.core.buffer.BlockBuffer;
import dev.mivovex.core.history.EditRecord;
import dev.mivovex.core.history.EntityChange;
import dev.mivovex.core.history.EntityState;
import dev.mivovex.mc.builder.BuilderChange;
import dev.mivovex.mc.builder.BuilderEntityCapture;
import dev.mivovex.mc.builder.BuilderSteps;
import dev.mivovex.mc.world.EntityWriter;
import dev.mivovex.mc.world.McEntities;
import dev.mivovex.mc.world.WorldChecks;
import dev.mivovex.protocol.v2.C2S;
import dev.mivovex.protocol.v2.RejectReason;
import dev.mivovex.server.engine.BuilderOutcome;
import dev.mivovex.server.engine.Perm;
import dev.mivovex.server.engine.impl.BuilderMode;
import dev.mivovex.server.engine.impl.EditExecutor;
import dev.mivovex.server.engine.impl.EngineEditService;
import dev.mivovex.server.engine.impl.HistoryService;
import dev.mivovex.server.engine.impl.PermitSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Builder mode on a Minecraft server: the places and breaks of one drag run as one
 * {@link BuilderSteps.Action}, whose changes become one undo step when the drag ends. Each place
 * and break is checked against permissions, protection and the placement rate, and the client's
 * block-change sequence is acknowledged after it.
 */
public final class BuilderService implements BuilderMode<ServerPlayer> {

    /** Power bit: places and breaks keep the shapes as set (no neighbour updates). */
    public static final int KEEP_SHAPE = 1;
    /** Power bit: the player's placements of and touches to decorations are undo steps. */
    public static final int ENTITIES = 2;

    /** The most placements a player may make in one second. */
    static final int PLACEMENTS_PER_SECOND = 40;
    /** A drag the client leaves open this long is ended by {@link #tick}. */
    static final long DRAG_TIMEOUT_MILLIS = 10_000;

    private final EngineEditService<ServerPlayer, ServerLevel> edits;
    private final McHost host;
    private final MinecraftServer server;
    private final BuilderSteps steps;
    private final HistoryService history;
    /**
     * Read as milliseconds: rated divides it by 1000, and drag timeouts compare it with
     * DRAG_TIMEOUT_MILLIS.
     */
    private final LongSupplier clock;
    /**
     * Keyed by player UUID; an entry is made on first use and removed only in playerLeft.
     */
    private final Map<UUID, Builder> builders = new HashMap<>();

    /** One player's powers, placement count in the current second, and open drag. */
    private static final class Builder {
        int powers;
        /**
         * The second, as clock/1000, that placed counts for.
         */
        long second;
        int placed;
        /**
         * Null when no drag is open; run opens one and end clears it.
         */
        Drag drag;
    }

    /** The action a drag runs in, and what it caught beyond blocks. */
    private static final class Drag {
        final int id;
        final ServerPlayer player;
        final ServerLevel world;
        final BuilderSteps.Action action;
        /**
         * Entities added to the world during the drag's steps, finish or abort; at the end they
         * become creation records or are discarded.
         */
        final List<Entity> spawned = new ArrayList<>();
        /**
         * Set by the first step that reports DONE, and used as the history label.
         */
        String label;
        /**
         * Clock time of the drag's latest step, which tick checks against the timeout.
         */
        long used;

        Drag(int id, ServerPlayer player, ServerLevel world, BuilderSteps.Action action) {
            this.id = id;
            this.player = player;
            this.world = world;
            this.action = action;
        }
    }

    public BuilderService(EngineEditService<ServerPlayer, ServerLevel> edits, McHost host, MinecraftServer server,
            BuilderSteps steps, EditExecutor<ServerLevel> executor, HistoryService history, LongSupplier clock) {
        this.edits = edits;
        this.host = host;
        this.server = server;
        this.steps = steps;
        this.history = history;
        this.clock = clock;
    }

    /** Decorations (armor stands, frames, paintings) are what builder mode records of entities. */
    public static boolean recordedKind(Entity entity) {
        return McEntities.kind(entity) == McEntities.Kind.DECORATION;
    }

    /** The entity's type as a label, e.g. "Armor Stand". */
    public static String name(Entity entity) {
        return title(EntityType.getKey(entity.getType()).getPath());
    }

    /** A registry path as a label: "oak_stairs" gives "Oak Stairs". */
    static String title(String path) {
        StringBuilder out = new StringBuilder(path.length());
        for (String word : path.split("_")) {
            // Skips the empty parts left by doubled or edge underscores, e.g. "_a__b" gives "A B".
            if (word.isEmpty()) continue;
            if (!out.isEmpty()) out.append(' ');
            // Locale.ROOT keeps the capital letter independent of the server's locale.
            out.append(word.substring(0, 1).toUpperCase(Locale.ROOT)).append(word.substring(1));
        }
        return out.toString();
    }

    public boolean recordsEntities(ServerPlayer player) {
        Builder b = builders.get(player.getUUID());
        // Needs the ENTITIES power bit and both permissions, and allowed also requires editing to
        // be enabled.
        return b != null && (b.powers & ENTITIES) != 0 && allowed(player, Perm.BUILDER) && allowed(player, Perm.ENTITIES);
    }

    /** Why the player may not place an entity at the cell, or null when they may. */
    public BuilderOutcome.Refusal entityPlacementRefusal(ServerPlayer player, ServerLevel world, BlockPos pos) {
        // The entity permission is checked first; the cell checks then come from cellRefusal.
        if (!allowed(player, Perm.ENTITIES)) return new BuilderOutcome.Refusal(RejectReason.NO_PERMISSION, Perm.ENTITIES.node());
        return cellRefusal(player, world, pos);
    }

    public void chargePlacement(ServerPlayer player) {
        Builder b = builder(player);
        // rated resets the count first when a new second has begun, so the increment lands in the
        // current second.
        rated(b);
        b.placed++;
    }

    public void pushEntities(ServerPlayer player, ServerLevel world, String label, List<EntityChange> changes) {
        // Both block buffers are empty, so this history entry carries only entity changes.
        history.push(player.getUUID(), label, host.worldId(world), new EditRecord(new BlockBuffer(), new BlockBuffer(), changes));
    }

    @Override
    public void powers(ServerPlayer player, int powers) {
        Builder b = builder(player);
        // A drag opened under other powers ends with them.
        if (b.drag != null && (powers == 0 || (powers & KEEP_SHAPE) != (b.powers & KEEP_SHAPE))) end(b, false);
        // Set after any ending, so the next drag run opens picks up the new keep-shape bit.
        b.powers = powers;
    }

    @Override
    public BuilderOutcome place(ServerPlayer player, C2S.BuilderPlace place) {
        ServerLevel world = player.serverLevel();
        // Rejects ids outside the state table and states whose block has no block item, since
        // placing acts through an item.
        if (place.state() < 0 || place.state() >= host.states().size()
                || !(host.states().state(place.state()).getBlock().asItem() instanceof BlockItem item)) {
            return ack(player, place.sequence(), new BuilderOutcome.Refusal(RejectReason.INVALID, "not a block with an item"));
        }
        BlockState state = host.states().state(place.state());
        BlockPos pos = new BlockPos(place.pos().x(), place.pos().y(), place.pos().z());
        // The hit point is the cell corner plus the client's offsets, and the face is looked up by
        // the client's face name.
        BlockHitResult hit = new BlockHitResult(new Vec3(pos.getX() + place.hitX(), pos.getY() + place.hitY(), pos.getZ() + place.hitZ()),
                Direction.valueOf(place.face().name()), pos, false);
        // A fresh stack of the item, so the player's own inventory is never touched.
        BlockPlaceContext context = new BlockPlaceContext(player, InteractionHand.MAIN_HAND, new ItemStack(item), hit);
        // Checks the context's clicked position, which the game moves onto the neighbouring cell
        // when the clicked block cannot be replaced.
        BuilderOutcome.Refusal refusal = cellRefusal(player, world, context.getClickedPos());
        // The rate is checked only for an otherwise allowed cell; with 40 placements already in
        // the current second, the 41st is refused until the clock reaches the next second.
        if (refusal == null && rated(builder(player)) >= PLACEMENTS_PER_SECOND) {
            refusal = new BuilderOutcome.Refusal(RejectReason.RATE_LIMITED, "placing too fast");
        }
        if (refusal != null) return ack(player, place.sequence(), refusal);
        BuilderSteps.Step step = run(player, world, place.dragId(), "Place \u00b7 " + blockName(state),
                action -> action.place(item, context, state, place.copy()));
        // Only a place that was carried out counts towards the rate.
        if (step == BuilderSteps.Step.DONE) chargePlacement(player);
        return ack(player, place.sequence(), outcome(step));
    }

    @Override
    public BuilderOutcome breakBlock(ServerPlayer player, C2S.BuilderBreak breaks) {
        ServerLevel world = player.serverLevel();
        BlockPos pos = new BlockPos(breaks.pos().x(), breaks.pos().y(), breaks.pos().z());
        BuilderOutcome.Refusal refusal = cellRefusal(player, world, pos);
        if (refusal != null) return ack(player, breaks.sequence(), refusal);
        BlockState state = world.getBlockState(pos);
        // Breaking air succeeds at once, without opening a drag or adding history.
        if (state.isAir()) return ack(player, breaks.sequence(), BuilderOutcome.DONE);
        BuilderSteps.Step step = run(player, world, breaks.dragId(), "Break \u00b7 " + blockName(state),
                action -> action.breakBlock(pos));
        return ack(player, breaks.sequence(), outcome(step));
    }

    @Override
    public void dragEnd(ServerPlayer player, int dragId) {
        Builder b = builders.get(player.getUUID());
        // A stale drag id is ignored, so the end of an earlier drag cannot close a newer one.
        if (b != null && b.drag != null && b.drag.id == dragId) end(b, false);
    }

    /** Ends drags left open too long, or whose player went elsewhere. */
    @Override
    public void tick() {
        long now = clock.getAsLong();
        for (Map.Entry<UUID, Builder> e : builders.entrySet()) {
            Drag drag = e.getValue().drag;
            if (drag == null) continue;
            // The player is looked up by UUID on each tick, so a player who left or moved to
            // another world is caught.
            ServerPlayer online = server.getPlayerList().getPlayer(e.getKey());
            // end clears only the Builder's drag field and leaves the map unchanged, so iterating
            // the entries stays valid.
            if (now - drag.used > DRAG_TIMEOUT_MILLIS || online == null || online.serverLevel() != drag.world) end(e.getValue(), false);
        }
    }

    /** A player who may no longer build has their open drag taken back. */
    @Override
    public void revalidate(ServerPlayer player) {
        Builder b = builders.get(player.getUUID());
        // Aborted rather than finished: the drag's block changes are reverted and its spawned
        // entities are discarded.
        if (b != null && b.drag != null && !allowed(player, Perm.BUILDER)) end(b, true);
    }

    @Override
    public void playerLeft(UUID player) {
        // Removed before ending; end still pushes the drag's history, because it works from the
        // Builder it is given.
        Builder b = builders.remove(player);
        if (b != null && b.drag != null) end(b, false);
    }

    private Builder builder(ServerPlayer player) {
        return builders.computeIfAbsent(player.getUUID(), id -> new Builder());
    }

    /** The placements made in the current second. */
    private int rated(Builder b) {
        // Whole seconds of the clock; the count restarts at each boundary, so the limit applies to
        // a fixed window, not a sliding one.
        long second = clock.getAsLong() / 1000;
        if (b.second != second) {
            b.second = second;
            b.placed = 0;
        }
        return b.placed;
    }

    private interface StepRun {
        BuilderSteps.Step apply(BuilderSteps.Action action);
    }

    /** One step in the player's drag, opening the drag (and ending another) as needed. */
    private BuilderSteps.Step run(ServerPlayer player, ServerLevel world, int dragId, String label, StepRun step) {
        Builder b = builder(player);
        // A different drag id, world or player object closes the current drag as finished before
        // this step runs.
        if (b.drag != null && (b.drag.id != dragId || b.drag.world != world || b.drag.player != player)) end(b, false);
        if (b.drag == null) {
            try {
                // The keep-shape bit is fixed for the whole drag when it opens; an
                // IllegalStateException from open returns null, which outcome reports as
                // AREA_BUSY.
                b.drag = new Drag(dragId, player, world, steps.open(world, player, (b.powers & KEEP_SHAPE) != 0));
            } catch (IllegalStateException busy) {
                return null;
            }
        }
        Drag drag = b.drag;
        // Stamped before the step runs, so even a refused step keeps the drag from timing out.
        drag.used = clock.getAsLong();
        // Runs under capture so that entities the game spawns during the step stay with the drag.
        BuilderSteps.Step done = captured(drag, () -> step.apply(drag.action));
        if (done == BuilderSteps.Step.DONE && drag.label == null) drag.label = label;
        return done;
    }

    /** Runs the work with the entities it adds to the drag's world caught. */
    private static <T> T captured(Drag drag, Supplier<T> work) {
        try (BuilderEntityCapture capture = BuilderEntityCapture.open(drag.world)) {
            T result = work.get();
            // open may return null, which try-with-resources allows; in that case no entities are
            // collected.
            if (capture != null) drag.spawned.addAll(capture.entities());
            return result;
        }
    }

    /** Ends the drag: its changes become one undo step, or are put back when it was aborted. */
    private void end(Builder b, boolean abort) {
        Drag drag = b.drag;
        // Cleared before finishing, so a finish or abort that throws cannot leave the drag
        // attached to be ended again.
        b.drag = null;
        // Finish and abort also run under capture, so any entities they add are reverted or
        // recorded with the rest.
        List<BuilderChange> changes = captured(drag, abort ? drag.action::abort : drag.action::finish);
        if (abort) {
            steps.revert(drag.world, changes);
            // Spawned entities that still exist are discarded, undoing their creation.
            for (Entity e : drag.spawned) if (!e.isRemoved()) e.discard();
            return;
        }
        BlockBuffer before = new BlockBuffer(), after = new BlockBuffer();
        for (BuilderChange c : changes) {
            BlockPos p = c.pos();
            // Each change writes its state and its block entity into both buffers at the same
            // cell, giving paired before and after snapshots.
            before.set(p.getX(), p.getY(), p.getZ(), c.before());
            before.setTile(p.getX(), p.getY(), p.getZ(), c.beforeTile());
            after.set(p.getX(), p.getY(), p.getZ(), c.after());
            after.setTile(p.getX(), p.getY(), p.getZ(), c.afterTile());
        }
        List<EntityChange> entities = new ArrayList<>();
        for (Entity e : drag.spawned) {
            // Removed entities, and any for which EntityWriter.live gives null, are skipped; the
            // rest are recorded as created, with no before state.
            EntityState state = e.isRemoved() ? null : EntityWriter.live(e);
            if (state != null) entities.add(new EntityChange(e.getUUID(), null, state));
        }
        // A drag with no DONE step is labelled "Build".
        history.push(drag.player.getUUID(), drag.label != null ? drag.label : "Build", host.worldId(drag.world),
                new EditRecord(before, after, entities));
    }

    private boolean allowed(ServerPlayer player, Perm perm) {
        // When editingEnabled is off, every permission is refused.
        return host.config().editingEnabled && host.permissions().has(player, perm);
    }

    /** Why the player may not change the cell (unloaded, outside the world, protected), or null. */
    private BuilderOutcome.Refusal cellRefusal(ServerPlayer player, ServerLevel world, BlockPos pos) {
        int x = pos.getX(), y = pos.getY(), z = pos.getZ();
        // The checks run in order: build limit, loaded chunk, then protection. x >> 4 and z >> 4
        // are chunk coordinates, so for example x = -1 falls in chunk -1.
        if (!WorldChecks.inBuildLimit(world, x, y, z)) return new BuilderOutcome.Refusal(RejectReason.INVALID, "outside the world");
        if (!WorldChecks.isChunkLoaded(world, x >> 4, z >> 4)) return new BuilderOutcome.Refusal(RejectReason.UNLOADED, "not loaded");
        return mayChange(host, player, world, x, y, z) ? null : new BuilderOutcome.Refusal(RejectReason.PROTECTED, "protected");
    }

    /** Permissions and protection for one cell. */
    static boolean mayChange(McHost host, ServerPlayer player, ServerLevel world, int x, int y, int z) {
        dev.mivovex.core.BlockPos cell = new dev.mivovex.core.BlockPos(x, y, z);
        // A one-cell box asks the permit source about exactly this cell.
        return PermitSource.forPlayer(host.permissions(), player, world, new Box(cell, cell)).mayChange(x, y, z);
    }

    private static BuilderOutcome outcome(BuilderSteps.Step step) {
        // run returns null when the drag could not be opened.
        if (step == null) return new BuilderOutcome.Refusal(RejectReason.AREA_BUSY, "another capture is open");
        // A step the game would not carry out is no refusal: the acknowledgement puts the client right.
        return step == BuilderSteps.Step.REFUSED ? new BuilderOutcome.Refusal(RejectReason.PROTECTED, "refused") : BuilderOutcome.DONE;
    }

    private BuilderOutcome ack(ServerPlayer player, int sequence, BuilderOutcome outcome) {
        // Every path through place and breakBlock ends here, so each sequence number is
        // acknowledged whatever the outcome.
        edits.host().acknowledge(player, sequence);
        return outcome;
    }

    private static String blockName(BlockState state) {
        return title(BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath());
    }
}
