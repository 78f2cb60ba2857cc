package dev.mivovex.core.edit;

import dev.mivovex.core.world.WorldReader;

/**
 * Derives the shape of a block state at a cell from its surroundings in the world.
 */
@FunctionalInterface
public interface NeighbourShapes {
    /**
     * Takes and returns state ids, reading neighbours through world.
     */
    int reshape(int x, int y, int z, int state, WorldReader world);
}
