/*
 * Takes a player's scatter request through planning, preview and commit. A preview request is
 * checked for permission, area size, known features and valid states. Any earlier preview of the
 * player is then ended, and planning is queued on the scatter lane. plan reads the world, grows
 * features, stores every resulting cell as the preview body and opens two streams to the player. A
 * commit hands that body to the edit service as a generated paste. Cancel, housekeeping, leaving,
 * world unload and lost permission all go through end, which marks the preview ended and aborts
 * its open streams.
 */
package dev.mivovex.server.engine.impl;

import dev.mivovex.core.BlockPos;
import dev.mivovex.core.Box;
import dev.mivovex.core.brush.Symmetry;
import dev.mivovex.core.buffer.BlockBuffer;
import dev.mivovex.core.buffer.SectionBuffer;
import dev.mivovex.core.edit.OpSpec;
import dev.mivovex.core.edit.PasteOptions;
import dev.mivovex.core.scatter.FeatureCatalog;
import dev.mivovex.core.scatter.Outcome;
import dev.mivovex.core.scatter.ScatterPlanner;
import dev.mivovex.core.transform.Orientation;
import dev.mivovex.protocol.v2.C2S;
import dev.mivovex.protocol.v2.Phase;
import dev.mivovex.protocol.v2.RejectReason;
import dev.mivovex.protocol.v2.S2C;
import dev.mivovex.protocol.v2.StreamAbort;
import dev.mivovex.protocol.v2.StreamCredit;
import dev.mivovex.protocol.v2.StreamKind;
import dev.mivovex.server.engine.EditRejected;
import dev.mivovex.server.engine.JobTicket;
import dev.mivovex.server.engine.Perm;
import dev.mivovex.server.engine.RunOptions;
import dev.mivovex.server.platform.FeatureGrowth;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;

/**
 * Scatter previews: each is planned on the scatter lane of the {@link EditExecutor} with the
 * {@link ScatterPlanner}, its features grown into a buffer, and both streamed to the player as
 * {@link StreamKind#SCATTER_PLACEMENTS} and {@link StreamKind#SCATTER_GENERATED}. A commit pastes
 * exactly what the preview showed as an undoable job. A player has at most one preview; it ends
 * when the player leaves, its world unloads or the player loses {@link Perm#SCATTER}.
 *
 * @param <P> the platform's player type
 * @param <W> the platform's world type
 */
public final class ServerScatter<P, W> {

    /** Column reads a plan may make, per column of its area. */
    private static final int WORK_PER_COLUMN = 8;

    /** The longest one plan may run. */
    private static final long PLAN_NANOS = 250_000_000L;

    /** Ticks a preview is kept without a commit. */
    private static final int PREVIEW_TICKS = 20 * 60 * 10;

    /**
     * One player's preview. owner is the key it is filed under in previews, id is the client's
     * preview number that commit and cancel must match, and streams lists the stream ids opened
     * for it so end can abort them. body stays null until plan finishes, so a commit that arrives
     * earlier is rejected.
     */
    private final class Preview {
        final UUID owner;
        final int id;
        final W world;
        /**
         * Tick count when the request was handled; housekeeping ends the preview once more than
         * PREVIEW_TICKS have passed since then.
         */
        final int started;
        final List<Integer> streams = new ArrayList<>();
        /** Every cell the commit writes: the placed blocks and the grown features. */
        BlockBuffer body;
        /**
         * Set by end and shutdown; plan checks it first, so a preview that was replaced or
         * cancelled while still queued is never planned.
         */
        boolean ended;

        Preview(UUID owner, int id, W world) {
            this.owner = owner;
            this.id = id;
            this.world = world;
            // host.ticks() is read here, so the preview's age counts from the request, not from
            // when planning ran.
            this.started = host.ticks();
        }
    }

    private final EngineEditService<P, W> service;
    private final EngineHost<P, W> host;
    /**
     * handle submits every plan here; lane() hands it out.
     */
    private final EditExecutor.Lane lane = new EditExecutor.Lane("scatter");
    private final Streams<P> streams;
    /**
     * Player id to that player's single preview; every path that ends a preview removes it from
     * here too.
     */
    private final Map<UUID, Preview> previews = new HashMap<>();

    public ServerScatter(EngineEditService<P, W> service) {
        this.service = service;
        this.host = service.host();
        // Streams files open streams under the id the host gives a player, the same key previews
        // uses.
        this.streams = new Streams<>(host::id);
    }

    /** The lane previews are planned on. */
    public EditExecutor.Lane lane() { return lane; }

    /** Where messages to players go; the network sets it when it is installed. */
    public void sender(BiConsumer<P, S2C> send) { streams.sender(send); }

    /**
     * Validates a preview request and queues its planning. Every refusal answers with the
     * request's preview number and happens before the old preview is touched, so a bad request
     * leaves the existing preview running.
     */
    public void handle(P player, C2S.ScatterPreview request) {
        if (refused(player, request.preview())) return;
        Box area = request.area();
        // The product is taken as a long so a huge area cannot overflow int and slip under the
        // limit; 70000 by 70000 columns is 4.9 billion, beyond int range.
        if ((long) area.sizeX() * area.sizeZ() > ScatterPlanner.MAX_COLUMNS) {
            reject(player, request.preview(), RejectReason.TOO_LARGE, "more than " + ScatterPlanner.MAX_COLUMNS + " columns");
            return;
        }
        List<ScatterPlanner.Rule> rules = new ArrayList<>();
        List<FeatureCatalog.FeatureDef> features = new ArrayList<>();
        try {
            for (C2S.ScatterRule r : request.rules()) {
                // A rule with no feature places only states; a named feature the catalog does not
                // know fails the whole request as INVALID.
                FeatureCatalog.FeatureDef feature = r.feature() == null ? null : FeatureCatalog.find(r.feature());
                if (r.feature() != null && feature == null) throw new IllegalArgumentException("unknown feature " + r.feature());
                for (int state : r.states()) {
                    // Each state is an index into host.states(), so anything outside 0 to size
                    // minus 1 is refused before planning can use it.
                    if (state < 0 || state >= host.states().size()) throw new IllegalArgumentException("unknown state " + state);
                }
                // features keeps each distinct feature once, in order of first use; plan finds a
                // rule's feature by its index in this same list, which is also the list the
                // feature growers are built from.
                if (feature != null && !features.contains(feature)) features.add(feature);
                // A rule's index in rules is its position in the request, and placements refer
                // back to it by that index; reach and above come from the host per feature and are
                // 0 for a rule without one.
                rules.add(new ScatterPlanner.Rule(r.states(), feature, r.density(), r.minY(), r.maxY(), r.maxSlope(),
                        r.substrate(), r.spacing(), r.countLimit(), r.survive(),
                        feature == null ? 0 : host.featureReach(feature), feature == null ? 0 : host.featureAbove(feature)));
            }
        } catch (IllegalArgumentException e) {
            // The exception message, such as "unknown state 5", becomes the rejection's detail.
            reject(player, request.preview(), RejectReason.INVALID, e.getMessage());
            return;
        }
        UUID id = host.id(player);
        // The old preview, if any, ends with no reason sent, so its streams are aborted and a plan
        // still queued for it finds it ended.
        end(previews.remove(id), null);
        Preview preview = new Preview(id, request.preview(), host.world(player));
        previews.put(id, preview);
        // Permits are captured now, for the player's current world and the requested area; plan
        // checks every cell against them.
        PermitSource permits = PermitSource.forPlayer(host.permissions(), player, preview.world, area);
        // The planner is constructed inside the task, so it is built when the lane runs it; the
        // seed also goes to plan for the per-placement feature seeds.
        lane.submit(() -> plan(preview, new ScatterPlanner(area, request.seed(), rules), rules, features, permits,
                request.seed(), area));
    }

    /** Turns the player's preview into a paste job of what it showed. */
    public void handle(P player, C2S.ScatterCommit commit) {
        // Rejections of a commit answer its request number, not the preview number.
        if (refused(player, commit.request())) return;
        Preview preview = previews.get(host.id(player));
        // The commit must name the current preview, and that preview must be planned. A preview
        // replaced by a newer request has a different id, and one still planning has a null body.
        if (preview == null || preview.id != commit.preview() || preview.body == null) {
            reject(player, commit.request(), RejectReason.INVALID, "no planned preview " + commit.preview());
            return;
        }
        Box bounds = preview.body.bounds();
        // bounds is null when the plan neither placed nor grew anything. A player who moved to
        // another world since the preview is refused rather than pasting there.
        if (bounds == null || preview.world != host.world(player)) {
            reject(player, commit.request(), RejectReason.INVALID, bounds == null ? "nothing to place" : "another world");
            return;
        }
        // The whole body is pasted once at its own minimum corner, with the identity orientation
        // and no symmetry, as a generated source labelled with the preview number.
        OpSpec.PasteMany paste = new OpSpec.PasteMany(new OpSpec.PasteMany.Source(OpSpec.PasteMany.Source.Kind.GENERATED,
                "scatter " + preview.id), List.of(new OpSpec.PasteMany.Placement(bounds.min(), Orientation.IDENTITY)),
                new PasteOptions(false, false, false), Symmetry.NONE);
        try {
            // When service.run throws EditRejected the preview is kept, so the player can send the
            // commit again.
            JobTicket ticket = service.run(player, paste, Schematic.of(preview.body, bounds, new BlockPos(0, 0, 0)),
                    RunOptions.DEFAULT, service.jobListener(player));
            // The preview is removed and ended only after the job is accepted, which also aborts
            // any of its streams still sending.
            previews.remove(preview.owner);
            end(preview, null);
            // The client gets the acceptance, then a QUEUED progress of zero out of the estimated
            // cells, both tied to the job id.
            streams.send(player, new S2C.JobAccepted(commit.request(), ticket.jobId(), ticket.estimatedCells(), ticket.label()));
            streams.send(player, new S2C.JobProgress(ticket.jobId(), 0, ticket.estimatedCells(), Phase.QUEUED));
        } catch (EditRejected e) {
            reject(player, commit.request(), e.reason(), e.getMessage());
        }
    }

    /**
     * A cancel for any preview number other than the current one is ignored, with no reply.
     */
    public void handle(P player, C2S.ScatterCancel cancel) {
        Preview preview = previews.get(host.id(player));
        if (preview != null && preview.id == cancel.preview()) end(previews.remove(preview.owner), null);
    }

    public void handle(P player, StreamCredit credit) { streams.credit(player, credit); }

    /**
     * The result is discarded: an id that is not one of this player's open streams is simply
     * ignored.
     */
    public void handle(P player, StreamAbort abort) { streams.abort(player, abort.id()); }

    /** Every tick: previews left too long, or whose world is gone, end. */
    public void housekeeping() {
        // Age is now minus started against PREVIEW_TICKS of 12000, so a preview started at tick
        // 100 ends at tick 12101.
        int now = host.ticks();
        // removeIf is the only removal on this path; end never touches previews, so calling it
        // inside the predicate is fine.
        previews.values().removeIf(p -> {
            boolean stale = now - p.started > PREVIEW_TICKS || !host.exists(p.world);
            if (stale) end(p, RejectReason.UNLOADED);
            return stale;
        });
    }

    /**
     * No reason is sent, and every stream of the player is forgotten, not only the preview's. If
     * host.online no longer finds the player, end sends nothing.
     */
    public void playerLeft(UUID player) {
        end(previews.remove(player), null);
        streams.forget(player::equals);
    }

    /** Ends the previews in the world; returns how many. */
    public int worldUnloading(W world) {
        int ended = 0;
        // Iterates a copy because the loop removes entries from previews; worlds are matched by
        // identity.
        for (Preview p : new ArrayList<>(previews.values())) {
            if (p.world != world) continue;
            previews.remove(p.owner);
            end(p, RejectReason.UNLOADED);
            ended++;
        }
        return ended;
    }

    /** The player's preview ends when the player may no longer scatter. */
    public void revalidate(P player) {
        // Nothing happens while editing is on and the player holds SCATTER; otherwise any preview
        // ends and the player is told NO_PERMISSION.
        if (host.config().editingEnabled && host.permissions().has(player, Perm.SCATTER)) return;
        end(previews.remove(host.id(player)), RejectReason.NO_PERMISSION);
    }

    public void shutdown() {
        // Previews are only marked ended, so plans still queued return at once; nothing is sent to
        // players and no stream is aborted one by one, since streams.clear() drops them all.
        for (Preview p : previews.values()) p.ended = true;
        previews.clear();
        streams.clear();
    }

    /**
     * Runs on the scatter lane. Plans the area, grows each feature placement, stores the cells as
     * the preview body, then opens both streams. Returns early with body still null when the
     * preview has ended or its world no longer exists.
     */
    private void plan(Preview preview, ScatterPlanner planner, List<ScatterPlanner.Rule> rules,
            List<FeatureCatalog.FeatureDef> features, PermitSource permits, long seed, Box area) {
        if (preview.ended || !host.exists(preview.world)) return;
        // States of every rule marked survive, each listed once; when there are none, no survival
        // check is passed to the planner.
        int[] survivors = rules.stream().filter(ScatterPlanner.Rule::survive).flatMapToInt(r -> Arrays.stream(r.states()))
                .distinct().toArray();
        long start = System.nanoTime();
        // The protection check gives PROTECTED for cells the captured permits forbid and null
        // otherwise. The work budget is 8 column reads per column, so a 100 by 100 area allows
        // 80000, and the last argument turns true once 250 ms have passed since start.
        ScatterPlanner.Plan plan = planner.plan(host.reader(preview.world),
                survivors.length == 0 ? null : host.survivalCheck(preview.world, survivors),
                (x, y, z) -> permits.mayChange(x, y, z) ? null : Outcome.PROTECTED,
                (long) area.sizeX() * area.sizeZ() * WORK_PER_COLUMN, () -> System.nanoTime() - start > PLAN_NANOS);
        BlockBuffer grown = new BlockBuffer();
        // At most two growers, built on first need: slot 1 serves rules marked survive and slot 0
        // the rest, because the grower is created with that flag.
        FeatureGrowth[] growers = new FeatureGrowth[2];
        List<ScatterPlanner.Placement> kept = new ArrayList<>();
        for (ScatterPlanner.Placement p : plan.placements()) {
            ScatterPlanner.Rule rule = rules.get(p.rule());
            if (rule.feature() != null) {
                int survive = rule.survive() ? 1 : 0;
                if (growers[survive] == null) growers[survive] = host.featureGrower(preview.world, features, rule.survive());
                // Each placement's seed depends only on the request seed and its position, mixed
                // by multiplying x and z by fixed constants and adding y.
                long cellSeed = seed ^ (p.x() * 0x9E3779B97F4A7C15L + p.z() * 0xC2B2AE3D27D4EB4FL + p.y());
                // The feature is passed by its index in features, the same list the grower was
                // built with; a successful growth writes its cells into grown.
                if (!growers[survive].grow(features.indexOf(rule.feature()), p.x(), p.y(), p.z(), cellSeed, grown)) {
                    // A failed growth is counted as FEATURE_FAILED for its rule in the plan's
                    // outcome table, and the placement is dropped, so it is neither streamed nor
                    // committed.
                    plan.outcomes()[p.rule()][Outcome.FEATURE_FAILED.ordinal()]++;
                    continue;
                }
            }
            kept.add(p);
        }
        // The generated stream is encoded before placed states are added, so it holds only grown
        // feature cells, while the body holds both.
        byte[] generated = cells(grown);
        // A state of -1 marks a feature placement with no block of its own. Any other state is
        // written over whatever was grown at the same cell.
        for (ScatterPlanner.Placement p : kept) if (p.state() >= 0) grown.set(p.x(), p.y(), p.z(), p.state());
        preview.body = grown;
        P player = host.online(preview.owner);
        // An owner who went offline still gets the body stored, but no streams are opened.
        if (player == null) return;
        // Both streams are named by the preview number and carry request 0.
        String name = Integer.toString(preview.id);
        preview.streams.add(streams.open(player, StreamKind.SCATTER_PLACEMENTS, 0, name, placements(kept, plan.outcomes())));
        preview.streams.add(streams.open(player, StreamKind.SCATTER_GENERATED, 0, name, generated));
    }

    /** The generated stream: a count, then per grown cell its x, y, z and state. */
    private static byte[] cells(BlockBuffer grown) {
        return bytes(out -> {
            // The count written is grown.count() cast to int.
            out.writeInt((int) grown.count());
            for (var e : grown.sections().long2ObjectEntrySet()) {
                // Section keys hold section coordinates; shifting left by 4 gives the block
                // corner, so section 2 starts at block 32.
                int bx = BlockBuffer.keyX(e.getLongKey()) << 4, by = BlockBuffer.keyY(e.getLongKey()) << 4;
                int bz = BlockBuffer.keyZ(e.getLongKey()) << 4;
                for (int i = 0; i < SectionBuffer.CELLS; i++) {
                    int state = e.getValue().get(i);
                    // The cell index keeps x in its low 4 bits, z in the next 4 and y above them,
                    // so index 0x123 is x 3, z 2, y 1 inside the section. Negative states are
                    // empty cells and are skipped.
                    if (state >= 0) ints(out, bx + (i & 15), by + (i >> 8), bz + (i >> 4 & 15), state);
                }
            }
        });
    }

    /**
     * The placements stream: a count, then per placement its rule, x, y, z and state (-1 for a
     * feature); then the rule count and per rule the candidates that ended with each {@link Outcome}.
     */
    private static byte[] placements(List<ScatterPlanner.Placement> placements, long[][] outcomes) {
        return bytes(out -> {
            out.writeInt(placements.size());
            // Outcome rows have no length of their own: each rule's counts follow one another in
            // full, in rule order.
            for (ScatterPlanner.Placement p : placements) ints(out, p.rule(), p.x(), p.y(), p.z(), p.state());
            out.writeInt(outcomes.length);
            for (long[] counts : outcomes) for (long n : counts) out.writeLong(n);
        });
    }

    /**
     * Lets the encoders throw IOException, which a plain functional interface from
     * java.util.function could not.
     */
    private interface Body {
        void write(DataOutputStream out) throws IOException;
    }

    /**
     * Runs body against an in-memory stream and returns its bytes. A ByteArrayOutputStream never
     * throws IOException, so the catch exists only for the checked signature.
     */
    private static byte[] bytes(Body body) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            body.write(out);
        } catch (IOException impossible) {
            throw new UncheckedIOException(impossible);
        }
        return bytes.toByteArray();
    }

    /**
     * Writes each value as a four-byte big-endian int, in argument order.
     */
    private static void ints(DataOutputStream out, int... values) throws IOException {
        for (int v : values) out.writeInt(v);
    }

    /** Ends a preview (null is none): its streams stop, and the player is told why when there is a reason. */
    private void end(Preview preview, RejectReason reason) {
        if (preview == null) return;
        // ended is set even when the owner is offline, which is what stops a plan that is still
        // queued.
        preview.ended = true;
        P player = host.online(preview.owner);
        if (player == null) return;
        for (int stream : preview.streams) {
            // Only streams still open are reported to the client; one that already finished or
            // that the client aborted gets no message.
            if (streams.abort(player, stream)) streams.send(player, new StreamAbort(stream, "preview ended"));
        }
        // The reason is sent as a rejection of the preview number.
        if (reason != null) reject(player, preview.id, reason, "scatter preview ended");
    }

    /**
     * Reports DISABLED when editing is off, or else NO_PERMISSION with the scatter permission node
     * when the player lacks it; returns true after either rejection and false when the player may
     * scatter.
     */
    private boolean refused(P player, int request) {
        if (!host.config().editingEnabled) reject(player, request, RejectReason.DISABLED, null);
        else if (!host.permissions().has(player, Perm.SCATTER)) reject(player, request, RejectReason.NO_PERMISSION, Perm.SCATTER.node());
        else return false;
        return true;
    }

    private void reject(P player, int request, RejectReason reason, String detail) {
        streams.send(player, new S2C.Rejected(request, reason, detail));
    }
}
