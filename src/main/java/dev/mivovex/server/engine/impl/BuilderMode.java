package dev.mivovex.server.engine.impl;

import dev.mivovex.protocol.v2.C2S;
import dev.mivovex.server.engine.BuilderOutcome;

import java.util.UUID;

/**
 * A player's builder mode: single places and breaks the client drives, each an undo step.
 *
 * @param <P> the platform's player type
 */
public interface BuilderMode<P> {

    /** The powers (bit flags) the client turned on. */
    void powers(P player, int powers);

    BuilderOutcome place(P player, C2S.BuilderPlace place);

    BuilderOutcome breakBlock(P player, C2S.BuilderBreak breaks);

    /** The client ended a drag; its steps are closed. */
    void dragEnd(P player, int dragId);

    /** Once a tick. */
    void tick();

    /** Permissions may have changed. */
    void revalidate(P player);

    void playerLeft(UUID player);
}
