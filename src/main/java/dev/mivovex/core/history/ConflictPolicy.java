package dev.mivovex.core.history;

/** How an apply treats a position whose live contents are neither what the walk expects nor its target. */
public enum ConflictPolicy {
    /** Leave those positions alone. */
    SKIP_CONFLICTS,
    /** Restore them anyway, losing the player's change since. */
    OVERWRITE
}
