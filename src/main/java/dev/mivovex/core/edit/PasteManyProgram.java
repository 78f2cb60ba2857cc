/*
 * Compiles each placement of a multi-paste into its own PasteProgram and indexes those programs by
 * the destination section keys they write. Placements whose target box lies wholly outside the
 * build height are dropped. The section order is every section any kept placement touches.
 * readColumns merges the columns of the placements on a section. compute runs those placements
 * over the section, sharing one claim array when more than one writes there. No source sections
 * are reported.
 */
package dev.mivovex.core.edit;

import dev.mivovex.core.Box;
import dev.mivovex.core.brush.Symmetry;
import dev.mivovex.core.buffer.SectionBuffer;
import dev.mivovex.core.state.StateSpace;
import dev.mivovex.core.transform.Transform;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Coordinates placement programs that may touch the same destination section. */
final class PasteManyProgram implements ClaimingProgram {

    private final List<PasteProgram> placements;
    /**
     * Maps a packed section key to indices into placements; the indices ascend in compile order
     * because they are appended inside the compile loop.
     */
    private final Long2ObjectOpenHashMap<IntArrayList> bySection;
    private final long[] order;
    private final Box bounds;
    private final long estimatedCells;

    private PasteManyProgram(List<PasteProgram> placements,
            Long2ObjectOpenHashMap<IntArrayList> bySection,
            long[] order, Box bounds, long estimatedCells) {
        this.placements = placements;
        this.bySection = bySection;
        this.order = order;
        this.bounds = bounds;
        this.estimatedCells = estimatedCells;
    }

    /**
     * Uses the identity image, the op's own symmetry and a fresh scan map.
     */
    static PasteManyProgram compile(OpSpec.PasteMany op, SourceBlocks source,
            StateSpace states, RegionProgram.Height height) {
        return compile(op, Symmetry.Image.IDENTITY, op.symmetry(),
                source, states, height, new HashMap<>());
    }

    static PasteManyProgram compile(OpSpec.PasteMany op,
            Symmetry.Image image, Symmetry symmetry,
            SourceBlocks source, StateSpace states, RegionProgram.Height height,
            Map<Transform, PasteProgram.Scan> scans) {
        List<PasteProgram> programs = new ArrayList<>(op.placements().size());
        var bySection = new Long2ObjectOpenHashMap<IntArrayList>();
        var sections = new LongOpenHashSet();
        Box bounds = null;
        long cells = 0L;
        for (OpSpec.PasteMany.Placement placement : op.placements()) {
            Box target = PasteGeometry.pasteTarget(source.size(), source.anchor(),
                    placement.orientation(), placement.origin());
            // clip returns null when no part of the target lies within the build height; such
            // placements get no program and no index.
            if (height.clip(target) == null) continue;
            var program = PasteProgram.compilePlacement(op.src(), placement,
                    op.options(), symmetry, image, source, states, height, scans);
            // The index is the program's position in programs, recorded under every section it
            // writes.
            int index = programs.size();
            programs.add(program);
            for (long key : program.sectionOrder()) {
                sections.add(key);
                // Initial capacity 2 per section key.
                bySection.computeIfAbsent(key, k -> new IntArrayList(2)).add(index);
            }
            bounds = bounds == null
                    ? program.bounds()
                    : CopySupport.union(bounds, program.bounds());
            // Saturating: a total that wraps negative is pinned at Long.MAX_VALUE.
            long sum = cells + program.estimatedCells();
            cells = sum < 0L ? Long.MAX_VALUE : sum;
        }
        // Reached only when every placement was skipped by the clip check.
        if (programs.isEmpty()) {
            throw new IllegalArgumentException("Every placement is outside the build height");
        }
        return new PasteManyProgram(List.copyOf(programs), bySection,
                CopySupport.ordered(sections), bounds, cells);
    }

    @Override public String label() {
        return "Paste";
    }

    @Override public Box bounds() {
        return bounds;
    }

    @Override public long estimatedCells() {
        return estimatedCells;
    }

    @Override public long[] sourceSections() {
        return new long[0];
    }

    @Override public long[] sectionOrder() {
        // Returns a clone, so changes to the returned array do not reach the stored order.
        return order.clone();
    }

    @Override
    public long[] readColumns(long packedSpKey) {
        // A section no placement writes reads no columns.
        var touching = bySection.get(packedSpKey);
        if (touching == null) return NO_COLUMNS;
        // A linked set removes columns that several placements contribute while keeping first-seen
        // order.
        var columns = new LongLinkedOpenHashSet();
        for (int i = 0; i < touching.size(); i++) {
            long[] contributed = placements.get(touching.getInt(i))
                    .readColumns(packedSpKey);
            for (long column : contributed) columns.add(column);
        }
        return columns.isEmpty() ? NO_COLUMNS : columns.toLongArray();
    }

    @Override public void compute(long key, SectionBuffer before,
            SectionBuffer out, ComputeContext ctx) {
        compute(key, before, out, ctx, null);
    }

    @Override public void compute(long key, SectionBuffer before,
            SectionBuffer out, ComputeContext ctx, long[] claimed) {
        // Sections with no writers are left untouched in out.
        var writers = bySection.get(key);
        if (writers == null) return;
        // Placements sharing a section share one claim set; a section with a
        // single placement needs none.
        long[] claims = claimed != null ? claimed
                : writers.size() > 1 ? new long[64] : null;
        // Runs the writers from the highest index to the lowest, all with the same claims array.
        for (int k = writers.size() - 1; k >= 0; k--) {
            placements.get(writers.getInt(k)).compute(key, before, out, ctx, claims);
        }
    }

    /**
     * Returns the unmodifiable list made by List.copyOf in compile.
     */
    List<PasteProgram> placements() {
        return placements;
    }
}
