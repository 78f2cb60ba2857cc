/*
 * Gives read-only access to block states by cell, to the world's vertical bounds and chunk
 * loading, and to a starting height for surface scans; the ints returned by get index into
 * states().
 */
package dev.mivovex.core.world;

import dev.mivovex.core.state.StateSpace;

/**
 * A read-only view of a world's blocks (the live world or a snapshot).
 */
public interface WorldReader {

    /** The state at a cell. */
    int get(int x, int y, int z);

    StateSpace states();

    int bottomY();

    /**
     * Valid y values run from bottomY() up to one below this.
     */
    int topYExclusive();

    /** Whether the chunk column is loaded. */
    boolean isLoaded(int chunkX, int chunkZ);

    /** A height to start a downward surface scan of the column at. */
    int heightHint(int x, int z);
}
