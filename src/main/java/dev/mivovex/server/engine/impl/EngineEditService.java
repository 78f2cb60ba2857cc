/*
 * Turns player requests into edit work: each entry point checks the editing switch and a
 * permission, then builds an EditJob or a StrokeWork and hands it to the host's executor. Jobs
 * stay in the jobs map from queueing until their end callback removes them, which is how queue
 * limits, cancel, undo exclusivity, revalidation, world unloads and shutdown find them. A history
 * step is opened before a job or stroke starts, and undo or redo entries move between stacks only
 * when their job completes. The strokes, predicting and dabRates maps hold per-player state that
 * playerLeft clears, while builder mode and the tinker service are created on first use.
 */
package dev.mivovex.server.engine.impl;

import dev.mivovex.core.Box;
import dev.mivovex.core.brush.BrushSpec;
import dev.mivovex.core.brush.Dab;
import dev.mivovex.core.buffer.BlockBuffer;
import dev.mivovex.core.edit.EditProgram;
import dev.mivovex.core.edit.EditTooLargeException;
import dev.mivovex.core.edit.OpSpec;
import dev.mivovex.core.edit.RegionProgram;
import dev.mivovex.core.edit.SourceBlocks;
import dev.mivovex.core.history.ConflictPolicy;
import dev.mivovex.core.history.HistoryEntry;
import dev.mivovex.protocol.v2.C2S;
import dev.mivovex.protocol.v2.JobOutcome;
import dev.mivovex.protocol.v2.RejectReason;
import dev.mivovex.protocol.v2.S2C;
import dev.mivovex.server.config.MivovexConfig;
import dev.mivovex.server.config.UnloadedPolicy;
import dev.mivovex.server.engine.BuilderOutcome;
import dev.mivovex.server.engine.DabOutcome;
import dev.mivovex.server.engine.EditRejected;
import dev.mivovex.server.engine.JobListener;
import dev.mivovex.server.engine.JobTicket;
import dev.mivovex.server.engine.Perm;
import dev.mivovex.server.engine.RunOptions;
import dev.mivovex.server.engine.TinkerService;
import dev.mivovex.server.platform.ClientUpdates;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Function;

/**
 * The engine core: edit jobs queued on the {@link EditExecutor}, brush strokes, undo and redo through
 * the {@link HistoryService}, builder mode and navigation, each checked against the config's limits
 * and the player's permissions.
 *
 * @param <P> the platform's player type
 * @param <W> the platform's world type
 */
public final class EngineEditService<P, W> {

    /** What the engine pushes to the network on its own. */
    public interface Events<P> {
        /** The player's undo and redo availability changed. */
        void historyChanged(P player, HistoryService.State state);

        /** A batch of dabs taken earlier could not be painted. */
        void dabRefused(P player, int strokeId, int seq, RejectReason reason);

        /** The engine ended the player's stroke (permission lost, world unloaded). */
        void strokeEnded(P player, int strokeId, RejectReason reason);
    }

    /** Resolves the source a paste reads; the clipboards register one. */
    @FunctionalInterface
    public interface PasteSources<P> {
        /**
         * May throw EditRejected to refuse the paste; run passes that refusal on to its caller
         * unchanged.
         */
        SourceBlocks source(P player, OpSpec.PasteMany.Source source) throws EditRejected;
    }

    private final EngineHost<P, W> host;
    private final Function<P, JobListener> jobListeners;
    private final AckSink<P> predictionAcks;
    private final Events<P> events;
    private final HistoryService history;
    private final EditExecutor<W> executor;
    /**
     * Insertion-ordered, so loops over jobs visit them in the order they were queued.
     */
    private final Map<UUID, EditJob<W>> jobs = new LinkedHashMap<>();
    /**
     * At most one stroke per player; beginStroke ends any previous one before putting the new one.
     */
    private final Map<UUID, StrokeWork<W>> strokes = new HashMap<>();
    /** Per player: the second of the dab window and the dab weight spent in it. */
    private final Map<UUID, long[]> dabRates = new HashMap<>();
    /**
     * Players whose clients predict their own strokes; the ClientUpdates filter in beginStroke
     * reads this set when it decides who gets cells.
     */
    private final Set<UUID> predicting = new HashSet<>();
    /**
     * Null until builderMode is first called.
     */
    private BuilderMode<P> builder;
    private TinkerService<P> tinker;
    /**
     * Null until pasteSources is called; until then a paste run without an explicit source is
     * refused with ASSET_NOT_LOADED.
     */
    private PasteSources<P> sources;

    public EngineEditService(EngineHost<P, W> host, Function<P, JobListener> jobListeners, AckSink<P> predictionAcks,
            Events<P> events, HistoryService.Persistence persistenceOrNull) {
        this.host = host;
        this.jobListeners = jobListeners;
        this.predictionAcks = predictionAcks;
        this.events = events;
        this.executor = host.executor();
        // History reports changes by player id through historyChanged, which forwards them only to
        // online players.
        this.history = new HistoryService(host.config().historyLimits(), persistenceOrNull, this::historyChanged);
        // Every change the fluid trails report for an owner is folded into that owner's history in
        // the matching world.
        host.fluidTrails().trail((owner, world, x, y, z, before, after) ->
                history.fold(owner, host.worldId(world), x, y, z, before, after));
    }

    private void historyChanged(UUID id) {
        P player = host.online(id);
        // An offline player gets no event; the new state is still readable later through
        // history(player).
        if (player != null) events.historyChanged(player, history.state(id));
    }

    public HistoryService historyService() { return history; }

    public EngineHost<P, W> host() { return host; }

    /** The network's listener for the player's jobs. */
    public JobListener jobListener(P player) { return jobListeners.apply(player); }

    /** The builder mode the host made for this engine. */
    public BuilderMode<P> builderMode() {
        // Built once with the wall clock as its time source and reused on every later call.
        if (builder == null) builder = host.builderMode(this, history, executor, System::currentTimeMillis);
        return builder;
    }

    /** Single-block and entity edits, or a service refusing them all when editing is off. */
    public TinkerService<P> tinker() {
        // While editing is off a disabled service is returned and the real one is never created;
        // once created it stays cached.
        if (!host.config().editingEnabled) return TinkerService.disabled();
        if (tinker == null) tinker = host.tinker(this);
        return tinker;
    }

    /** Where pastes find their source. */
    public void pasteSources(PasteSources<P> sources) { this.sources = sources; }

    private MivovexConfig config() { return host.config(); }

    public boolean editingEnabled(P player) {
        return config().editingEnabled && host.permissions().has(player, Perm.USE);
    }

    private void allowed(P player, Perm perm) throws EditRejected {
        // The global switch is checked first, so DISABLED takes precedence over NO_PERMISSION.
        if (!config().editingEnabled) throw new EditRejected(RejectReason.DISABLED);
        if (!host.permissions().has(player, perm)) throw new EditRejected(RejectReason.NO_PERMISSION, perm.node());
    }

    private void queueRoom(UUID id) throws EditRejected {
        int queued = 0;
        // Counts every job the player owns, undo and redo walks included; with maxQueuedJobs 3 and
        // three jobs already tracked, the fourth request is refused with QUEUE_FULL.
        for (EditJob<W> job : jobs.values()) if (job.owner.equals(id)) queued++;
        if (queued >= config().limits.maxQueuedJobs) throw new EditRejected(RejectReason.QUEUE_FULL);
    }

    private UnloadedPolicy unloaded(RunOptions options) {
        // A per-request policy overrides the config default.
        return options.unloaded() != null ? options.unloaded() : config().unloaded;
    }

    // ---- jobs

    public JobTicket run(P player, OpSpec spec, RunOptions options, JobListener listener)
            throws EditRejected {
        return run(player, spec, null, options, listener);
    }

    /** As {@link #run(Object, OpSpec, RunOptions, JobListener)}, a paste reading {@code source} when given. */
    public JobTicket run(P player, OpSpec spec, SourceBlocks source, RunOptions options,
            JobListener listener) throws EditRejected {
        // Permission and queue room are checked before the paste source is resolved or the program
        // compiled, so a refused request does no compile work.
        allowed(player, Perm.EDIT);
        UUID id = host.id(player);
        queueRoom(id);
        W world = host.world(player);
        // Only a paste without an explicit source asks the registered PasteSources.
        if (source == null && spec instanceof OpSpec.PasteMany paste) {
            if (sources == null) throw new EditRejected(RejectReason.ASSET_NOT_LOADED);
            source = sources.source(player, paste.src());
        }
        // The second limit is maxCells / 256, raised to at least 1: maxCells 1,000,000 gives 3906,
        // while maxCells 100 gives 0 and becomes 1.
        long maxCells = config().limits.maxCells;
        EditProgram program;
        try {
            program = EditProgram.compile(spec, source, host.states(),
                    new RegionProgram.Height(host.bottomY(world), host.topY(world)), maxCells,
                    Math.max(1, maxCells / 256));
        } catch (EditTooLargeException e) {
            // A compile that exceeds the limits is reported as TOO_LARGE, and any
            // IllegalArgumentException from compile as INVALID, each with the exception's message.
            throw new EditRejected(RejectReason.TOO_LARGE, e.getMessage());
        } catch (IllegalArgumentException e) {
            throw new EditRejected(RejectReason.INVALID, e.getMessage());
        }
        UnloadedPolicy policy = unloaded(options);
        // Under REFUSE every section the program touches must lie in a loaded chunk before
        // anything is queued; a single unloaded chunk refuses the whole edit. Other policies are
        // handed to the job.
        if (policy == UnloadedPolicy.REFUSE) {
            for (long key : program.sectionOrder()) {
                if (!host.chunkLoaded(world, BlockBuffer.keyX(key), BlockBuffer.keyZ(key))) throw new EditRejected(RejectReason.UNLOADED);
            }
        }
        // The step is opened only after every check has passed, so a refused request leaves no
        // history step behind.
        HistoryService.Open step = history.open(id, program.label(), host.worldId(world), false);
        // Each job gets a fresh random id, and permits are asked per box for this player in this
        // world; the ended callback removes the job from the map.
        EditJob<W> job = new EditJob<>(host, UUID.randomUUID(), id, world, program.label(), program.estimatedCells(),
                listener, policy, options.physics(),
                box -> PermitSource.forPlayer(host.permissions(), player, world, box), program.bounds(), step, this::ended);
        // A fresh random seed is drawn for every run.
        job.program(program, ThreadLocalRandom.current().nextLong(), spec, source);
        return queue(job, listener);
    }

    private JobTicket queue(EditJob<W> job, JobListener listener) {
        // Registered before submission, so the job counts toward queueRoom and can be cancelled as
        // soon as the executor has it.
        jobs.put(job.id, job);
        executor.submit(job);
        return new JobTicket(job.id, job.estimated(), job.label);
    }

    private void ended(EditJob<W> job, JobOutcome outcome) {
        // The outcome is not used here; walk wraps this callback to act on it.
        jobs.remove(job.id);
    }

    public boolean cancel(P player, UUID jobId) {
        EditJob<W> job = jobs.get(jobId);
        // An unknown or already ended job id, or one owned by another player, returns false and
        // changes nothing.
        if (job == null || !job.owner.equals(host.id(player))) return false;
        stop(job);
        return true;
    }

    /** Ends a job as cancelled, whether or not it is still queued. */
    private void stop(EditJob<W> job) {
        // Work is matched by identity, then the job is ended as CANCELLED whether it was still
        // waiting or already running.
        executor.drop(work -> work == job);
        job.end(JobOutcome.CANCELLED);
    }

    // ---- history

    public HistoryService.State history(P player) { return history.state(host.id(player)); }

    public JobTicket undo(P player, ConflictPolicy conflicts) throws EditRejected {
        // The overloads without a listener use the network's listener for the player.
        return walk(player, conflicts, jobListeners.apply(player), false);
    }

    public JobTicket undo(P player, ConflictPolicy conflicts, JobListener listener) throws EditRejected {
        return walk(player, conflicts, listener, false);
    }

    public JobTicket redo(P player, ConflictPolicy conflicts) throws EditRejected {
        return walk(player, conflicts, jobListeners.apply(player), true);
    }

    public JobTicket redo(P player, ConflictPolicy conflicts, JobListener listener) throws EditRejected {
        return walk(player, conflicts, listener, true);
    }

    /** Undoes (or redoes) the player's next step as a job; the step moves stacks once the job is done. */
    private JobTicket walk(P player, ConflictPolicy conflicts, JobListener listener, boolean redo) throws EditRejected {
        allowed(player, Perm.HISTORY);
        UUID id = host.id(player);
        // Only one undo or redo per player at a time: the entry is taken from the top of a stack
        // that moves only when the job completes, so a second walk would pick the same entry
        // again.
        for (EditJob<W> job : jobs.values()) {
            if (job.owner.equals(id) && job.walk()) throw new EditRejected(RejectReason.AREA_BUSY, "an undo or redo is running");
        }
        queueRoom(id);
        // Exactly one step is taken per walk.
        List<HistoryEntry> steps = redo ? history.redoable(id, 1) : history.undoable(id, 1);
        if (steps.isEmpty()) throw new EditRejected(RejectReason.HISTORY_EMPTY);
        HistoryEntry entry = steps.getFirst();
        // The step's world is found by its stored id among the host's worlds; if none matches, the
        // walk is refused as UNLOADED.
        W world = worldNamed(entry.world());
        if (world == null) throw new EditRejected(RejectReason.UNLOADED, entry.world());
        Box bounds = entry.record().bounds();
        // An entry without bounds is treated as nothing to walk.
        if (bounds == null) throw new EditRejected(RejectReason.HISTORY_EMPTY);
        String label = entry.label();
        // The estimate adds block and biome counts: 500 recorded blocks and 12 biomes give 512.
        long cells = entry.record().before().count() + entry.record().biomes().size();
        // During an undo the player's fluid trails are held still, and the end callback releases
        // them whatever the outcome.
        if (!redo) host.fluidTrails().holdStill(id, true);
        // Walks always use the config's unloaded policy with physics off, and pass no history
        // step, so the walk itself is not recorded as a new step.
        EditJob<W> job = new EditJob<>(host, UUID.randomUUID(), id, world, label, cells, listener, config().unloaded,
                false, box -> PermitSource.forPlayer(host.permissions(), player, world, box), bounds, null, (j, outcome) -> {
                    ended(j, outcome);
                    if (!redo) host.fluidTrails().holdStill(id, false);
                    // Only a completed job moves the steps; a cancelled or failed walk leaves the
                    // entry where it was.
                    if (outcome == JobOutcome.COMPLETED) {
                        if (redo) history.redone(id, steps);
                        else history.undone(id, steps);
                    }
                });
        job.history(steps, redo, conflicts);
        return queue(job, listener);
    }

    private W worldNamed(String id) {
        for (W w : host.worlds()) if (host.worldId(w).equals(id)) return w;
        return null;
    }

    /** Drops steps from the top of the undo (or redo) stack at once. */
    public JobTicket historyOverwrite(P player, boolean redo, int steps) throws EditRejected {
        allowed(player, Perm.HISTORY);
        if (steps < 1) throw new EditRejected(RejectReason.INVALID, "steps " + steps);
        // Nothing is queued: the ticket only reports the count, with a random id and a zero
        // estimate.
        int dropped = history.drop(host.id(player), redo, steps);
        if (dropped == 0) throw new EditRejected(RejectReason.HISTORY_EMPTY);
        return new JobTicket(UUID.randomUUID(), 0, "Dropped " + dropped + (redo ? " redo" : " undo") + " steps");
    }

    // ---- strokes

    public void beginStroke(P player, int strokeId, BrushSpec spec) throws EditRejected {
        allowed(player, Perm.BRUSH);
        // The radius is checked before any old stroke is ended or a step opened, so an oversize
        // brush leaves the current stroke intact.
        if (spec.radius() > config().limits.maxBrushRadius) {
            throw new EditRejected(RejectReason.TOO_LARGE, "radius " + spec.radius() + " > " + config().limits.maxBrushRadius);
        }
        UUID id = host.id(player);
        StrokeWork<W> old = strokes.remove(id);
        if (old != null) old.end();
        W world = host.world(player);
        // Strokes open their step with the flag set to true, where jobs pass false.
        HistoryService.Open step = history.open(id, StrokeWork.label(spec.tool()), host.worldId(world), true);
        // Only the drawer predicted the stroke; every other player is sent its cells.
        ClientUpdates updates = host.clientUpdates(world, viewer -> viewer.equals(id) && predicting.contains(id));
        StrokeWork<W> stroke = new StrokeWork<>(host, id, strokeId, spec, world,
                box -> PermitSource.forPlayer(host.permissions(), player, world, box), step, updates,
                new StrokeWork.Sink() {
                    @Override public void applied(int seq) { predictionAcks.ack(player, seq); }
                    @Override public void refused(int seq, RejectReason reason) {
                        events.dabRefused(player, strokeId, seq, reason);
                    }
                    // Sweeps every closed stroke from the map, not only this one.
                    @Override public void closed() { strokes.values().removeIf(StrokeWork::closed); }
                });
        strokes.put(id, stroke);
    }

    public DabOutcome dabs(P player, int strokeId, int seq, List<Dab> dabs) {
        UUID id = host.id(player);
        StrokeWork<W> stroke = strokes.get(id);
        // The stroke id is checked first, so a stale id gets INVALID even while editing is off.
        if (stroke == null || stroke.strokeId != strokeId) return new DabOutcome(seq, RejectReason.INVALID);
        if (!config().editingEnabled) return new DabOutcome(seq, RejectReason.DISABLED);
        if (!host.permissions().has(player, Perm.BRUSH)) return new DabOutcome(seq, RejectReason.NO_PERMISSION);
        // The window is whole seconds of the monotonic clock; the spent weight resets when the
        // second changes.
        long second = System.nanoTime() / 1_000_000_000L;
        long[] rate = dabRates.computeIfAbsent(id, k -> new long[2]);
        if (rate[0] != second) {
            rate[0] = second;
            rate[1] = 0;
        }
        // The long cast keeps the product from overflowing int.
        long weight = (long) dabs.size() * stroke.dabWeight();
        // With a limit of 200 and a dab weight of 4, a batch of 30 dabs costs 120; a second such
        // batch in the same second would make 240 and is refused, and a refused batch spends
        // nothing.
        if (rate[1] + weight > config().limits.maxDabsPerSecond) return new DabOutcome(seq, RejectReason.RATE_LIMITED);
        rate[1] += weight;
        // The stroke is handed to the executor only when add returns true; the batch is accepted
        // in either case.
        if (stroke.add(seq, dabs)) executor.submitBrush(stroke);
        return DabOutcome.accepted(seq);
    }

    /** The client predicts its strokes: it is acknowledged rather than sent the cells back. */
    public void predicted(P player) { predicting.add(host.id(player)); }

    public void endStroke(P player, int strokeId) {
        StrokeWork<W> stroke = strokes.get(host.id(player));
        // A mismatched stroke id is ignored without any reply.
        if (stroke != null && stroke.strokeId == strokeId) {
            strokes.remove(host.id(player));
            stroke.end();
        }
    }

    private void endStroke(P player, StrokeWork<W> stroke, RejectReason reason) {
        // Removing by key and value leaves a newer stroke for the same player in place; a null
        // player, when offline, gets no event.
        strokes.remove(stroke.player, stroke);
        executor.drop(work -> work == stroke);
        stroke.end();
        if (player != null) events.strokeEnded(player, stroke.strokeId, reason);
    }

    // ---- builder and navigation

    public void builderPowers(P player, int powers) {
        // Power changes are ignored while editing is off.
        if (config().editingEnabled) builderMode().powers(player, powers);
    }

    public BuilderOutcome builderPlace(P player, C2S.BuilderPlace place) {
        BuilderOutcome.Refusal refusal = builderRefusal(player);
        return refusal != null ? refusal : builderMode().place(player, place);
    }

    public BuilderOutcome builderBreak(P player, C2S.BuilderBreak breaks) {
        BuilderOutcome.Refusal refusal = builderRefusal(player);
        return refusal != null ? refusal : builderMode().breakBlock(player, breaks);
    }

    /**
     * Turns the permission exception into a refusal value so the builder calls can return instead
     * of throwing.
     */
    private BuilderOutcome.Refusal builderRefusal(P player) {
        try {
            allowed(player, Perm.BUILDER);
            return null;
        } catch (EditRejected e) {
            return new BuilderOutcome.Refusal(e.reason(), e.getMessage());
        }
    }

    /**
     * Drag ends are passed through with no permission check.
     */
    public void builderDragEnd(P player, int dragId) { builderMode().dragEnd(player, dragId); }

    public S2C.NavigateResult navigate(P player, C2S.Navigate request) {
        // Navigation checks only its own permission, not the global editing switch.
        if (!host.permissions().has(player, Perm.NAVIGATE)) return new S2C.NavigateResult(false, 0, 0, 0, RejectReason.NO_PERMISSION);
        return host.navigate(player, request);
    }

    // ---- lifecycle

    public void tick() {
        history.tick();
        if (builder != null) builder.tick();
    }

    public void playerJoined(UUID player) { history.playerJoined(player); }

    /**
     * Permissions may have changed: jobs and the stroke the player may no longer run end, in the
     * player's world or, with {@code allWorlds}, everywhere.
     */
    public void revalidate(P player, boolean allWorlds) {
        UUID id = host.id(player);
        W here = host.world(player);
        boolean enabled = config().editingEnabled;
        boolean edit = enabled && host.permissions().has(player, Perm.EDIT);
        boolean undo = enabled && host.permissions().has(player, Perm.HISTORY);
        // Loops over a copy so the jobs map can change while stopping; walks need HISTORY, other
        // jobs need EDIT, and worlds are compared by identity.
        for (EditJob<W> job : new ArrayList<>(jobs.values())) {
            if (job.owner.equals(id) && (allWorlds || job.world() == here) && !(job.walk() ? undo : edit)) stop(job);
        }
        StrokeWork<W> stroke = strokes.get(id);
        // A stroke ended here is reported to the player with NO_PERMISSION.
        if (stroke != null && !(enabled && host.permissions().has(player, Perm.BRUSH))) {
            endStroke(player, stroke, RejectReason.NO_PERMISSION);
        }
        if (builder != null) builder.revalidate(player);
    }

    public void playerLeft(UUID player) {
        // The stroke ends with no event, and the player's queued jobs are left running.
        StrokeWork<W> stroke = strokes.remove(player);
        if (stroke != null) stroke.end();
        predicting.remove(player);
        dabRates.remove(player);
        host.fluidTrails().forget(player);
        if (builder != null) builder.playerLeft(player);
        history.playerLeft(player);
    }

    /** Ends the world's jobs and strokes before it unloads; returns how many jobs ended. */
    public int worldUnloading(W world) {
        int ended = 0;
        // Copies are looped over because stopping jobs and ending strokes change the maps.
        for (EditJob<W> job : new ArrayList<>(jobs.values())) {
            if (job.world() == world) {
                stop(job);
                ended++;
            }
        }
        for (StrokeWork<W> stroke : new ArrayList<>(strokes.values())) {
            // The owner is looked up as online or null, so offline owners get no strokeEnded
            // event.
            if (stroke.world == world) endStroke(host.online(stroke.player), stroke, RejectReason.UNLOADED);
        }
        return ended;
    }

    /** Writes the history touching a chunk before it is saved; false off the server thread. */
    public boolean beforeChunkSave(W world, int cx, int cz) {
        // Off the server thread nothing is written and false is returned.
        if (!host.isOnThread()) return false;
        history.saveBefore(host.worldId(world), cx, cz);
        return true;
    }

    /** Writes every open step that grew, strokes included. */
    public void saveOpenNow() { history.saveOpenNow(); }

    public void shutdown() {
        // Jobs end as CANCELLED; strokes are dropped and ended without any strokeEnded event.
        for (EditJob<W> job : new ArrayList<>(jobs.values())) stop(job);
        for (StrokeWork<W> stroke : new ArrayList<>(strokes.values())) {
            executor.drop(work -> work == stroke);
            stroke.end();
        }
        strokes.clear();
    }
}
