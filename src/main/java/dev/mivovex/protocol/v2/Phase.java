package dev.mivovex.protocol.v2;

/** Job progress phases. */
public enum Phase {
    QUEUED,
    LOAD_CHUNKS,
    SNAPSHOT_SOURCES,
    APPLY,
    FINALIZE
}
