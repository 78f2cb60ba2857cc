package dev.mivovex.server.engine;

import dev.mivovex.protocol.v2.RejectReason;

/**
 * The answer to one batch of dabs: accepted, or refused with a reason.
 *
 * @param seq     the batch's sequence number
 * @param refused why the batch was refused, or null when it was accepted
 */
public record DabOutcome(int seq, RejectReason refused) {

    public static DabOutcome accepted(int seq) { return new DabOutcome(seq, null); }

    public boolean accepted() { return refused == null; }
}
