package dev.mivovex.server.engine;

import dev.mivovex.server.config.UnloadedPolicy;

/**
 * Per-run switches of a job request.
 *
 * @param unloaded what to do when the job reaches chunks that are not loaded; null takes the
 *                 server's configured policy
 * @param physics  run block physics and neighbour updates on the written cells
 */
public record RunOptions(UnloadedPolicy unloaded, boolean physics) {

    /** The configured unloaded policy, no physics. */
    public static final RunOptions DEFAULT = new RunOptions(null, false);
}
