package dev.mivovex.server.platform;

import dev.mivovex.core.buffer.BlockEntityData;
import dev.mivovex.core.buffer.SectionBuffer;

/**
 * Writes blocks into one world for one write pass, under the pass's {@link WriteOptions}.
 */
public interface WorldWriter {

    /**
     * Writes the cells {@code cells} holds, with their block-entity data, into the section under
     * {@code section} (a {@link dev.mivovex.core.buffer.BlockBuffer#key} key). Each cell that changes
     * has what it held before, state and block entity, put into {@code replaced} when that is not null.
     *
     * @return how many cells changed, or -1 when the section's chunk is not loaded and nothing was written
     */
    int write(long section, SectionBuffer cells, SectionBuffer replaced);

    /** The live block-entity data at a cell, or null. */
    BlockEntityData tile(int x, int y, int z);

    /** Ends the pass: neighbour updates when asked for, heightmaps, chunks marked for saving. */
    void finish();
}
