package dev.mivovex.server.engine;

import dev.mivovex.protocol.v2.RejectReason;

import java.util.Objects;

/**
 * A request the engine refuses, with the reason the client is told.
 */
public class EditRejected extends Exception {

    private final RejectReason reason;

    public EditRejected(RejectReason reason) {
        this(reason, null);
    }

    public EditRejected(RejectReason reason, String detail) {
        // With no detail the message is the reason's name, which chat shows as it is.
        super(detail == null ? Objects.requireNonNull(reason).name() : reason.name() + ": " + detail);
        this.reason = reason;
    }

    /** Why the request was refused. */
    public RejectReason reason() { return reason; }
}
