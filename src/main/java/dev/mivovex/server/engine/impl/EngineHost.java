package dev.mivovex.server.engine.impl;

import dev.mivovex.protocol.v2.C2S;
import dev.mivovex.protocol.v2.S2C;
import dev.mivovex.server.config.MivovexConfig;
import dev.mivovex.server.engine.TinkerService;
import dev.mivovex.server.platform.Platform;

import java.util.function.LongSupplier;

/**
 * The host a loader plugs its platform into.
 *
 * @param <P> the platform's player type
 * @param <W> the platform's world type
 */
public interface EngineHost<P, W> extends Platform<P, W> {

    /** The mod's resolved configuration. */
    MivovexConfig config();

    /** The executor that runs edits. */
    EditExecutor<W> executor();

    /** Chunk tickets for the given world. */
    TicketWindow.Tickets chunkTickets(W world);

    /**
     * The platform's build-mode carrier, wired to this host.
     */
    BuilderMode<P> builderMode(EngineEditService<P, W> edits, HistoryService history, EditExecutor<W> executor, LongSupplier clock);

    /** Direct block and entity edits, or {@link TinkerService#disabled()}. */
    TinkerService<P> tinker(EngineEditService<P, W> edits);

    /**
     * Resolve and start a navigation request for the player.
     */
    S2C.NavigateResult navigate(P player, C2S.Navigate request);
}
