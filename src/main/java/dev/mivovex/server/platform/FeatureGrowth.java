package dev.mivovex.server.platform;

import dev.mivovex.core.buffer.BlockBuffer;

/**
 * Grows the server's own features into a buffer instead of the world, for previews and commits.
 */
public interface FeatureGrowth {

    /**
     * Grows feature {@code feature} (its index in the list the grower was made with) on the base cell
     * into {@code out}, drawing from {@code seed}.
     *
     * @return whether it grew
     */
    boolean grow(int feature, int x, int y, int z, long seed, BlockBuffer out);
}
