package dev.mivovex.server.platform;

/**
 * Per-kind entity policy, keyed by entity kind id.
 */
public interface EntityRules {

    /** Whether {@code kindId} is operator-gated. */
    boolean operator(String kindId);

    /** Whether {@code kindId} is never handled. */
    boolean never(String kindId);

    /** Whether {@code kindId} is a hanging entity. */
    boolean hanging(String kindId);
}
