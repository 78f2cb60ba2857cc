package dev.mivovex.server.config;

/**
 * The server's load policy for an edit whose volume reaches a section not resident in
 * memory.
 */
public enum UnloadedPolicy {
    /** Load the missing sections. */
    LOAD,

    /** Reject an edit that crosses unloaded data. */
    REFUSE
}
