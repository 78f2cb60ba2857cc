package dev.mivovex.core.state;

/**
 * Fluid source checks built from a {@link StateSpace}.
 */
public final class Water {
    private Water() {
    }

    /** Whether {@code host} has both flags {@link StateFlags#LIQUID} and {@link StateFlags#HOLDS_FLUID} and is its own fluid source. */
    public static boolean isSourceBlock(StateSpace states, int host) {
        int f = states.flags(host);
        // All three conditions must hold; a host lacking either flag is never a source block.
        return StateFlags.has(f, StateFlags.LIQUID) && StateFlags.has(f, StateFlags.HOLDS_FLUID) && states.fluidSource(host) == host;
    }

    /** Whether {@code host} has flag {@link StateFlags#HOLDS_FLUID} and, when it also has flag {@link StateFlags#LIQUID}, is its own fluid source. */
    public static boolean holdsSource(StateSpace states, int host) {
        int f = states.flags(host);
        if (!StateFlags.has(f, StateFlags.HOLDS_FLUID)) {
            return false;
        }
        // Without LIQUID, HOLDS_FLUID alone is enough.
        return !StateFlags.has(f, StateFlags.LIQUID) || states.fluidSource(host) == host;
    }
}
