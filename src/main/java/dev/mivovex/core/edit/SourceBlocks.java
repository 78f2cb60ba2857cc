/*
 * Defines how a paste reads its source. size and anchor fix the footprint and which cell lands on
 * a placement's origin, state gives one state handle per cell with negatives for none, and tile,
 * entities and biomes default to nothing, so a source that holds only states needs just three
 * methods.
 */
package dev.mivovex.core.edit;

import dev.mivovex.core.BlockPos;
import dev.mivovex.core.biome.BiomeGrid;
import dev.mivovex.core.buffer.BlockEntityData;
import dev.mivovex.core.entity.EntitySnapshot;

import java.util.List;

/** The read side of a paste source (a clipboard or a generated body), in source-relative cells. */
public interface SourceBlocks {

    /** The footprint; cells lie in {@code [0, size)} on every axis. */
    BlockPos size();

    /** The source-relative cell that lands on a placement's origin. */
    BlockPos anchor();

    /** The state at a cell, or a negative value where the source holds none. */
    int state(int x, int y, int z);

    /** The block-entity data at a cell, or null. */
    default BlockEntityData tile(int x, int y, int z) {
        return null;
    }

    /** The entities the source carries, placed relative to cell 0. */
    default List<EntitySnapshot> entities() {
        return List.of();
    }

    /** The biomes of the source's cells, or null when it carries none. */
    default BiomeGrid biomes() {
        return null;
    }
}
