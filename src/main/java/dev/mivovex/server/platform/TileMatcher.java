package dev.mivovex.server.platform;

import dev.mivovex.core.buffer.BlockEntityData;

/**
 * Decides whether two block entities count as the same, ignoring what the game changes by itself.
 */
@FunctionalInterface
public interface TileMatcher {

    /** Whether the two count as equal; null equals only null. */
    boolean same(BlockEntityData a, BlockEntityData b);
}
