/*
 * Runs the server side of the editor protocol. install stores the services in one static Net and
 * registers callbacks for incoming frames, disconnects and server ticks. receive decodes a frame
 * and handles a Hello by recording the player and sending Welcome. Other messages are routed only
 * for players who have said hello, and an EditRejected is turned into a Rejected reply. push sends
 * only to greeted players, while send sends to anyone whose connection can receive. A periodic
 * recheck compares each greeted player's permission mask with the last one they were sent.
 */
package dev.mivovex.mc.net;

import dev.mivovex.mc.Mivovex;
import dev.mivovex.mc.loader.Loaders;
import dev.mivovex.mc.perm.McPermissions;
import dev.mivovex.mc.world.McStateSpace;
import dev.mivovex.protocol.v2.C2S;
import dev.mivovex.protocol.v2.Codec;
import dev.mivovex.protocol.v2.JobOutcome;
import dev.mivovex.protocol.v2.PermissionMask;
import dev.mivovex.protocol.v2.Phase;
import dev.mivovex.protocol.v2.ProtocolException;
import dev.mivovex.protocol.v2.ProtocolV2;
import dev.mivovex.protocol.v2.S2C;
import dev.mivovex.protocol.v2.StreamAbort;
import dev.mivovex.protocol.v2.StreamCredit;
import dev.mivovex.protocol.v2.StreamData;
import dev.mivovex.protocol.v2.StreamEnd;
import dev.mivovex.protocol.v2.StreamOpen;
import dev.mivovex.server.config.UnloadedPolicy;
import dev.mivovex.server.engine.BuilderOutcome;
import dev.mivovex.server.engine.DabOutcome;
import dev.mivovex.server.engine.EditRejected;
import dev.mivovex.server.engine.EditService;
import dev.mivovex.server.engine.JobListener;
import dev.mivovex.server.engine.JobResult;
import dev.mivovex.server.engine.JobTicket;
import dev.mivovex.server.engine.RunOptions;
import dev.mivovex.server.engine.impl.EngineEditService;
import dev.mivovex.server.engine.impl.ServerClipboards;
import dev.mivovex.server.engine.impl.ServerScatter;
import dev.mivovex.server.net.HistoryView;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * The editor protocol on the {@code mivovex:c2s} / {@code mivovex:s2c} channels: decodes client
 * frames, routes each request to the engine, the clipboards, the scatter or the tinker service,
 * and sends the answers and pushes back.
 */
public final class ServerNet {

    /** What one installation routes to. */
    private record Net<F extends EditService<ServerPlayer> & HistoryView<ServerPlayer>>(
            F facade, ServerClipboards<ServerPlayer, ServerLevel> clipboards,
            ServerScatter<ServerPlayer, ServerLevel> scatter,
            EngineEditService<ServerPlayer, ServerLevel> service, McPermissions permissions,
            Supplier<S2C.Limits> limits) { }

    /** A listener for when nothing is installed: it does nothing. */
    private static final JobListener NOTHING = new JobListener() {
        @Override public void finished(JobResult result) { }

        @Override public void progress(UUID jobId, long blocksDone, long blocksTotal,
                dev.mivovex.protocol.v2.Phase phase) { }
    };

    /**
     * Callers read this once into a local, so an uninstall part-way through a call cannot make it
     * null between two uses.
     */
    private static volatile Net<?> net;

    /** The client each player said hello with; only they are sent pushes. */
    private static final Map<UUID, C2S.Hello> greeted = new ConcurrentHashMap<>();

    /** The permission mask each greeted player was last told. */
    private static final Map<UUID, Integer> told = new ConcurrentHashMap<>();

    /** Ticks between re-checks of the greeted players' permissions. */
    private static final int RECHECK_TICKS = 40;

    private ServerNet() {}

    /**
     * net is set before the callbacks are registered, so a frame or tick arriving straight away
     * finds the services. The clipboard and scatter services are given send, not push, for their
     * outgoing messages.
     */
    public static <F extends EditService<ServerPlayer> & HistoryView<ServerPlayer>> void install(
            F facade, ServerClipboards<ServerPlayer, ServerLevel> clipboards,
            ServerScatter<ServerPlayer, ServerLevel> scatter,
            EngineEditService<ServerPlayer, ServerLevel> service, McPermissions permissions,
            Supplier<S2C.Limits> limits, Supplier<McStateSpace> states) {
        net = new Net<>(facade, clipboards, scatter, service, permissions, limits);
        clipboards.sender(ServerNet::send);
        scatter.sender(ServerNet::send);
        Loaders.server().receiveC2S(ServerNet::receive);
        // A disconnect forgets both the hello and the last mask, so a returning player is treated
        // as new until they say hello again.
        Loaders.server().onPlayerDisconnect(player -> {
            greeted.remove(player.getUUID());
            told.remove(player.getUUID());
        });
        Loaders.server().onEndServerTick(server -> {
            // With RECHECK_TICKS of 40, the recheck runs on ticks 0, 40, 80 and so on.
            if (server.getTickCount() % RECHECK_TICKS == 0) recheck(server.getPlayerList().getPlayers());
        });
    }

    /**
     * Permission changes no event reports apply within {@link #RECHECK_TICKS}: a greeted player
     * whose mask changed is told, and their jobs and previews are checked again.
     */
    private static void recheck(List<ServerPlayer> players) {
        Net<?> n = net;
        if (n == null) return;
        for (ServerPlayer player : players) {
            Integer was = told.get(player.getUUID());
            // Players with no recorded mask have never said hello and are skipped; players whose
            // mask bits are unchanged are skipped too.
            if (was == null || was == n.permissions().mask(player).bits()) continue;
            permissionsChanged(player);
            n.service().revalidate(player, false);
            n.scatter().revalidate(player);
        }
    }

    /**
     * Registered callbacks stay in place, but receive, recheck and permissionsChanged return at
     * once while net is null.
     */
    public static void uninstall() {
        net = null;
        greeted.clear();
        told.clear();
    }

    /** The editor client's hello, or null when the player has none. */
    static C2S.Hello hello(ServerPlayer player) {
        return greeted.get(player.getUUID());
    }

    /** Pushes a job's progress and end to the player's editor. */
    public static JobListener jobListener(ServerPlayer player) {
        // The install state is checked when the listener is created; the returned listener then
        // pushes, which still requires a hello.
        if (net == null) return NOTHING;
        return new JobListener() {
            @Override public void finished(JobResult r) {
                push(player, new S2C.JobFinished(r.jobId(), r.outcome(), r.changed(), r.skippedProtected(),
                        r.skippedConflicts()));
            }

            @Override public void progress(UUID job, long done, long total, dev.mivovex.protocol.v2.Phase phase) {
                push(player, new S2C.JobProgress(job, done, total, phase));
            }
        };
    }

    /** The engine applied the client's predicted changes up to {@code sequence}. */
    public static void predictionApplied(ServerPlayer player, int sequence) {
        push(player, new S2C.PredictionApplied(sequence));
    }

    /** Tells the editor its permissions now. */
    public static void permissionsChanged(ServerPlayer player) {
        // Storing the mask it sends keeps the next recheck from reporting the same change again.
        Net<?> n = net;
        if (n == null || !greeted.containsKey(player.getUUID())) return;
        PermissionMask mask = n.permissions().mask(player);
        told.put(player.getUUID(), mask.bits());
        send(player, new S2C.Permissions(mask, n.service().editingEnabled(player)));
    }

    /** Sends to a player whose editor said hello. */
    static void push(ServerPlayer player, S2C message) {
        if (greeted.containsKey(player.getUUID())) send(player, message);
    }

    /**
     * Unlike push, this does not require a hello; replies such as Welcome and Rejected use it
     * directly. An encoding failure is logged, and the message is dropped instead of being thrown
     * to the caller.
     */
    static void send(ServerPlayer player, S2C message) {
        if (!Loaders.server().canSendS2C(player)) return;
        try {
            Loaders.server().sendS2C(player, Codec.encodeS2C(message));
        } catch (ProtocolException e) {
            Mivovex.LOG.error("Mivovex: cannot send {} to {}", message.getClass().getSimpleName(),
                    player.getGameProfile().getName(), e);
        }
    }

    private static void receive(ServerPlayer player, byte[] frame) {
        Net<?> n = net;
        if (n == null) return;
        C2S message;
        try {
            // The size limit is applied before decoding. Oversized and malformed frames alike are
            // dropped after a debug log, with no reply.
            if (frame.length > ProtocolV2.MAX_C2S_FRAME) throw new ProtocolException("frame too large");
            message = Codec.decodeC2S(frame);
        } catch (ProtocolException e) {
            Mivovex.LOG.debug("Mivovex: dropped a malformed frame from {}: {}", player.getGameProfile().getName(),
                    e.getMessage());
            return;
        }
        if (message instanceof C2S.Hello hello) {
            // A repeated hello replaces the stored one and sends a fresh Welcome carrying the
            // current limits, mask, editing state and history.
            greeted.put(player.getUUID(), hello);
            PermissionMask mask = n.permissions().mask(player);
            told.put(player.getUUID(), mask.bits());
            send(player, new S2C.Welcome(ProtocolV2.VERSION, Mivovex.buildId(), n.limits().get(),
                    mask, n.service().editingEnabled(player),
                    n.facade().historyState(player)));
            return;
        }
        // Nothing but a hello is taken before the hello.
        if (!greeted.containsKey(player.getUUID())) return;
        try {
            route(n, player, message);
        } catch (EditRejected e) {
            // The Rejected reply repeats the request number request() derives from the message, or
            // 0 when the message has none.
            send(player, new S2C.Rejected(request(message), e.reason(), e.getMessage()));
        }
    }

    private static void route(Net<?> n, ServerPlayer player, C2S message) throws EditRejected {
        EditService<ServerPlayer> edits = n.facade();
        switch (message) {
            case C2S.Run run -> {
                // A missing loadChunks leaves the policy null, true maps to LOAD and false maps to
                // REFUSE.
                UnloadedPolicy unloaded = run.loadChunks() == null ? null
                        : run.loadChunks() ? UnloadedPolicy.LOAD : UnloadedPolicy.REFUSE;
                accepted(player, run.request(), edits.run(player, run.op(),
                        new RunOptions(unloaded, run.physics()), jobListener(player)));
            }
            case C2S.Cancel cancel -> edits.cancel(player, cancel.jobId());
            case C2S.BeginStroke begin -> edits.beginStroke(player, begin.strokeId(), begin.spec());
            case C2S.Dabs dabs -> {
                // Every dab batch gets a DabResult reply carrying the outcome's sequence and
                // refusal.
                DabOutcome outcome = edits.dabs(player, dabs.strokeId(), dabs.seq(), dabs.dabs());
                send(player, new S2C.DabResult(dabs.strokeId(), outcome.seq(), outcome.refused()));
            }
            case C2S.Predicted ignored -> edits.predicted(player);
            case C2S.EndStroke end -> edits.endStroke(player, end.strokeId());
            case C2S.Undo undo -> accepted(player, undo.request(), edits.undo(player, undo.policy()));
            case C2S.Redo redo -> accepted(player, redo.request(), edits.redo(player, redo.policy()));
            case C2S.HistoryOverwrite over -> {
                // The steps are dropped at once: the job is accepted and finished, never queued.
                JobTicket ticket = edits.historyOverwrite(player, over.redo(), over.steps());
                send(player, new S2C.JobAccepted(over.request(), ticket.jobId(), ticket.estimatedCells(), ticket.label()));
                send(player, new S2C.JobFinished(ticket.jobId(), JobOutcome.COMPLETED, 0, 0, 0));
            }
            case C2S.BuilderPowers powers -> edits.builderPowers(player, powers.powers());
            case C2S.BuilderPlace place -> builder(player, place.sequence(), edits.builderPlace(player, place));
            case C2S.BuilderBreak breaks -> builder(player, breaks.sequence(), edits.builderBreak(player, breaks));
            case C2S.BuilderDragEnd end -> edits.builderDragEnd(player, end.dragId());
            case C2S.Navigate navigate -> send(player, edits.navigate(player, navigate));
            // A successful block tinker gets no reply; only a rejection, which receive handles,
            // sends one.
            case C2S.TinkerBlock tinker -> n.service().tinker().block(player, tinker.pos(), tinker.expected(),
                    tinker.replacement(), tinker.sign());
            case C2S.TinkerEntity tinker -> send(player, new S2C.EntityResult(tinker.request(),
                    n.service().tinker().entity(player, tinker.target(), tinker.edits())));
            case C2S.Copy copy -> n.clipboards().handle(player, copy);
            case C2S.ClipboardPreview preview -> n.clipboards().handle(player, preview);
            case C2S.LibraryList list -> n.clipboards().handle(player, list);
            case C2S.AssetLoad load -> n.clipboards().handle(player, load);
            case C2S.AssetPreview preview -> n.clipboards().handle(player, preview);
            case C2S.SchemDownload download -> n.clipboards().handle(player, download);
            case StreamOpen open -> n.clipboards().handle(player, open);
            case StreamData data -> n.clipboards().handle(player, data);
            case StreamEnd end -> n.clipboards().handle(player, end);
            // Stream ids are unique across senders, so each sender takes only its own.
            case StreamCredit credit -> {
                n.clipboards().handle(player, credit);
                n.scatter().handle(player, credit);
            }
            case StreamAbort abort -> {
                n.clipboards().handle(player, abort);
                n.scatter().handle(player, abort);
            }
            case C2S.ScatterPreview preview -> n.scatter().handle(player, preview);
            case C2S.ScatterCommit commit -> n.scatter().handle(player, commit);
            case C2S.ScatterCancel cancel -> n.scatter().handle(player, cancel);
            // Hello is handled in receive before routing, so this case only makes the switch
            // complete.
            case C2S.Hello hello -> { }
        }
    }

    /** Introduces a queued job, then reports it queued. */
    private static void accepted(ServerPlayer player, int request, JobTicket ticket) {
        // JobAccepted is sent first, so the client knows the job id before the QUEUED progress
        // message that uses it.
        send(player, new S2C.JobAccepted(request, ticket.jobId(), ticket.estimatedCells(), ticket.label()));
        send(player, new S2C.JobProgress(ticket.jobId(), 0, ticket.estimatedCells(), Phase.QUEUED));
    }

    private static void builder(ServerPlayer player, int sequence, BuilderOutcome outcome) {
        // A Refusal sends its reason and message; any other outcome sends a result with both left
        // null.
        send(player, outcome instanceof BuilderOutcome.Refusal refusal
                ? new S2C.BuilderResult(sequence, refusal.reason(), refusal.message())
                : new S2C.BuilderResult(sequence, null, null));
    }

    /** The request number a refusal repeats; 0 for messages without one. */
    private static int request(C2S message) {
        // A BeginStroke has no request field, so its stroke id stands in for one, matching
        // strokeEnded's Rejected messages.
        return switch (message) {
            case C2S.Run m -> m.request();
            case C2S.Undo m -> m.request();
            case C2S.Redo m -> m.request();
            case C2S.HistoryOverwrite m -> m.request();
            case C2S.TinkerBlock m -> m.request();
            case C2S.TinkerEntity m -> m.request();
            case C2S.BeginStroke m -> m.strokeId();
            default -> 0;
        };
    }
}
