package dev.mivovex.core.state;

/**
 * Fluid source checks built from a {@link StateSpace}.
 */
public final class Water {
    private Water() {
    }

    /** Whether {@code host} has both flags {@code 2} and {@code 16384} and is its own fluid source. */
    public static boolean isSourceBlock(StateSpace states, int host) {
        int f = states.flags(host);
        // All three conditions must hold; a host lacking either flag is never a source block.
        return StateFlags.has(f, 2) && StateFlags.has(f, 16384) && states.fluidSource(host) == host;
    }

    /** Whether {@code host} has flag {@code 16384} and, when it also has flag {@code 2}, is its own fluid source. */
    public static boolean holdsSource(StateSpace states, int host) {
        int f = states.flags(host);
        if (!StateFlags.has(f, 16384)) {
            return false;
        }
        // Without flag 2, flag 16384 alone is enough.
        return !StateFlags.has(f, 2) || states.fluidSource(host) == host;
    }
}
