package dev.mivovex.server.engine.impl;

import dev.mivovex.core.Box;
import dev.mivovex.server.engine.ChunkPermit;

/**
 * Checks that permits are only asked about, and only answer for, what their bounds cover.
 *
 * <p>Off by default; turned on with the system property {@value #PROPERTY}.
 */
final class PermitBounds {

    /** Turns the check on, wherever the permissions come from. */
    static final String PROPERTY = "mivovex.checkPermitBounds";

    /**
     * Read once, when the class loads. Setting the property afterwards has no effect.
     */
    static final boolean CHECKED = Boolean.getBoolean(PROPERTY);

    private PermitBounds() {}

    /**
     * Refuses any answer about a cell outside the box it was asked for, and any answer about a layer
     * a {@link ChunkPermit.Cells} does not actually hold.
     *
     * @param asked the box the caller was handed
     */
    static void check(final Box asked, final ChunkPermit permit, final int x, final int y, final int z,
            final Object who) {
        if (!CHECKED) return;

        // With checking on, a missing box refuses every cell, since there are no bounds the answer
        // could fall within.
        if (asked == null || !asked.contains(x, y, z)) {
            throw new IllegalStateException(who + " asked a permit about " + x + "," + y + "," + z
                    + " outside the bounds it was asked for, " + asked);
        }
        // Only a Cells permit carries layer limits. Any other permit passes this part of the
        // check.
        if (permit instanceof ChunkPermit.Cells held && (y < held.minY() || y > held.maxY())) {
            throw new IllegalStateException(who + " asked a permit about " + x + "," + y + "," + z
                    + " outside its layers " + held.minY() + ".." + held.maxY());
        }
    }

    /** Refuses heights outside the bounds the permits were asked for, where there are bounds. */
    static void checkHeights(final Box asked, final int minY, final int maxY, final Object who) {
        if (!CHECKED || asked == null) return;
        // Both ends are inclusive, so heights equal to the box's own bottom and top pass.
        if (minY >= asked.min().y() && maxY <= asked.max().y()) return;
        throw new IllegalStateException(who + " was asked heights " + minY + ".." + maxY
                + " outside the bounds its permits were asked for, " + asked);
    }

    /** Refuses a permit that does not hold the layers it was asked about. */
    static void checkLayers(final ChunkPermit permit, final int minY, final int maxY, final Object who) {
        if (!CHECKED) return;
        if (permit instanceof ChunkPermit.Cells held && (minY < held.minY() || maxY > held.maxY())) {
            throw new IllegalStateException(who + " answered heights " + minY + ".." + maxY
                    + " with a permit for the layers " + held.minY() + ".." + held.maxY());
        }
    }
}
