/*
 * Compiles a biome fill into one quart selection: the union of the quarts each symmetry copy's
 * region touches within the build height, checked against a quart budget. Both the selection and
 * the biome id are exposed through accessors. There are no source sections and no section order,
 * so the block compute step is never reached and does nothing.
 */
package dev.mivovex.core.edit;

import dev.mivovex.core.Box;
import dev.mivovex.core.biome.QuartSelection;
import dev.mivovex.core.buffer.SectionBuffer;
import dev.mivovex.core.region.Region;
import dev.mivovex.core.region.RegionTooLargeException;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Compiled biome-fill operation. It writes biome columns only, never block
 * cells, so the section-write pipeline has nothing to do.
 */
public final class BiomeFillProgram implements EditProgram {

    private static final long[] NONE = new long[0];

    private final QuartSelection quarts;
    private final String biomeId;
    private final Box bounds;

    private BiomeFillProgram(QuartSelection quarts, String biomeId) {
        this.quarts = quarts;
        this.biomeId = biomeId;
        this.bounds = quarts.bounds();
    }

    static BiomeFillProgram compile(
            OpSpec.BiomeFill fill, List<OpSymmetry.Copy> copies,
            int bottomY, int topYExclusive, long maxQuarts, long maxSections) {
        Objects.requireNonNull(fill);

        // The early estimate check below runs only while every copy's region is a Region.Cuboid;
        // otherwise only the exact count after listing decides.
        boolean boxes = true;
        long estimate = 0;
        for (OpSymmetry.Copy copy : copies) {
            Region region = OpRegions.region(copy.op());
            boxes &= region instanceof Region.Cuboid;
            long quarts = QuartSelection.estimate(
                    region, fill.columns(), bottomY, topYExclusive);
            // Saturating add: a sum that would pass Long.MAX_VALUE is pinned there instead of
            // wrapping negative.
            estimate = quarts > Long.MAX_VALUE - estimate
                    ? Long.MAX_VALUE : estimate + quarts;
        }
        if (boxes && estimate > maxQuarts) {
            throw tooLarge(estimate, maxQuarts);
        }

        // Counts 16-high sections per column using arithmetic shifts, which floor negatives; with
        // bottomY -64 and topYExclusive 320 this is (319>>4) - (-64>>4) + 1 = 19 + 4 + 1 = 24.
        long sectionsPerColumn = ((topYExclusive - 1L) >> 4) - (bottomY >> 4) + 1L;
        // Turns the section budget into a chunk-column budget, clamped to 1..Integer.MAX_VALUE;
        // for example 4800 sections at 24 per column allow 200 chunks. Math.max(1, ...) keeps the
        // divisor non-zero.
        int maxChunks = (int) Math.max(1L, Math.min(Integer.MAX_VALUE,
                maxSections / Math.max(1L, sectionsPerColumn)));
        List<QuartSelection> parts = new ArrayList<>(copies.size());
        long listed = 0;
        for (OpSymmetry.Copy copy : copies) {
            QuartSelection part;
            try {
                // Each copy gets only the quart budget that earlier copies left, and an unlimited
                // budget is passed through unchanged. A region-size failure is rethrown as
                // EditTooLargeException with its message, cell count and limit.
                part = QuartSelection.touched(OpRegions.region(copy.op()),
                        fill.columns(), bottomY, topYExclusive, maxChunks,
                        maxQuarts == Long.MAX_VALUE ? Long.MAX_VALUE
                                : maxQuarts - listed);
            } catch (RegionTooLargeException e) {
                throw new EditTooLargeException(
                        e.getMessage(), e.cells(), e.limit());
            }
            listed += part.count();
            parts.add(part);
        }
        // Overlapping copies can merge here, so the union's count may be lower than listed.
        QuartSelection quarts = QuartSelection.union(parts);

        // An empty union means no copy reached any quart inside the build height.
        if (quarts.isEmpty()) {
            throw new IllegalArgumentException("Outside the build height");
        }
        // A final check on the exact merged count, which also covers non-cuboid copies that
        // skipped the estimate check.
        if (quarts.count() > maxQuarts) {
            throw tooLarge(quarts.count(), maxQuarts);
        }
        return new BiomeFillProgram(quarts, fill.biomeId());
    }

    private static EditTooLargeException tooLarge(long quarts, long max) {
        return new EditTooLargeException(
                quarts + " biome cells > budget of " + max, quarts, max);
    }

    public QuartSelection quarts() {
        return quarts;
    }

    public String biomeId() {
        return biomeId;
    }

    @Override
    public String label() {
        return "Biome fill";
    }

    @Override
    public Box bounds() {
        return bounds;
    }

    @Override
    public long estimatedCells() {
        return quarts.count();
    }

    /**
     * Returns the shared zero-length array; being empty, it cannot be changed by callers.
     */
    @Override
    public long[] sourceSections() {
        return NONE;
    }

    @Override
    public long[] sectionOrder() {
        return NONE;
    }

    /** Does nothing: there are no sections to compute, as sectionOrder is empty. */
    @Override
    public void compute(long key, SectionBuffer before,
            SectionBuffer out, ComputeContext ctx) {
    }
}
