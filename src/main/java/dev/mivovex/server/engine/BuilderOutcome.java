package dev.mivovex.server.engine;

import dev.mivovex.protocol.v2.RejectReason;

/**
 * The answer to one builder-mode place or break.
 */
public sealed interface BuilderOutcome permits BuilderOutcome.Done, BuilderOutcome.Refusal {

    /** Applied. */
    BuilderOutcome DONE = new Done();

    record Done() implements BuilderOutcome { }

    /**
     * Refused, with the reason and a message for the player.
     */
    record Refusal(RejectReason reason, String message) implements BuilderOutcome { }
}
