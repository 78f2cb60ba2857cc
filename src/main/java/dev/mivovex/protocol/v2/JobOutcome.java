package dev.mivovex.protocol.v2;

/** How a job ended. */
public enum JobOutcome {
    COMPLETED,
    CANCELLED,
    FAILED
}
