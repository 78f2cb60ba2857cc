package dev.mivovex.core.edit;

import dev.mivovex.core.buffer.SectionBuffer;

/** A program whose parts share sections and must not overwrite one another's cells. */
public interface ClaimingProgram extends EditProgram {

    /**
     * As {@link #compute(long, SectionBuffer, SectionBuffer, ComputeContext)}, skipping cells
     * already set in {@code claimed} (one bit per cell index, 64 longs; null for none) and setting
     * the bits of the cells it writes.
     */
    void compute(long key, SectionBuffer before, SectionBuffer out, ComputeContext ctx, long[] claimed);
}
