package dev.mivovex.server.platform;

import java.util.UUID;

/**
 * Follows the fluid an edit placed (written under {@link WriteOptions#owner()}) as it flows, so that
 * undo can take back what flowed from it.
 *
 * @param <W> the platform's world type
 */
public interface FluidTrailHook<W> {

    /** Takes the cells an owner's fluid reached. */
    @FunctionalInterface
    interface Trail<W> {

        /**
         * One cell the owner's fluid changed from {@code before} to {@code after}.
         *
         * @return false when the owner has nothing to fold it into; the cell is then forgotten
         */
        boolean reached(UUID owner, W world, int x, int y, int z, int before, int after);
    }

    /** Where the reached cells go from now on. */
    void trail(Trail<W> trail);

    /** Holds the owner's fluid still, or lets it flow again. */
    void holdStill(UUID owner, boolean still);

    /** Stops following the owner's fluid. */
    void forget(UUID owner);
}
