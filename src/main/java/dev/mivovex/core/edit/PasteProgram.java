/*
 * Compiles one paste placement and each of its symmetry images into parts, then fills one section
 * at a time by mapping every target cell back to a source cell. compilePlacement runs once: it
 * drops duplicate images and images outside the build height, shares resampled copies of exact
 * orientations through the caller's scan map, and collects the touched sections, the union bounds
 * and a cell count that stops at Long.MAX_VALUE. compute walks the parts last-first and keeps a
 * per-section bitmap of claimed cells, so an overlap is never written twice and is only counted as
 * a conflict. writable and readColumns make sure a two-cell block is written only when its partner
 * cell also suits the into-mode.
 */
package dev.mivovex.core.edit;

import dev.mivovex.core.BlockPos;
import dev.mivovex.core.Box;
import dev.mivovex.core.brush.Symmetry;
import dev.mivovex.core.buffer.BlockBuffer;
import dev.mivovex.core.buffer.SectionBuffer;
import dev.mivovex.core.state.ResampledCopy;
import dev.mivovex.core.state.OrientedStates;
import dev.mivovex.core.state.StateFlags;
import dev.mivovex.core.state.StateSpace;
import dev.mivovex.core.transform.CellResampler;
import dev.mivovex.core.transform.Orientation;
import dev.mivovex.core.transform.Transform;
import dev.mivovex.core.world.WorldReader;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One paste placement and its symmetry images, computed section by section: each target cell
 * takes its source cell through the placement's resampled copy, within {@link PasteOptions.Into}.
 */
final class PasteProgram implements ClaimingProgram {

    /** The resampled copy of the source under one exact transform, shared across placements. */
    record Scan(ResampledCopy copy) {}

    /** The source as a resampler reads it: air is not solid. */
    private record Cells(SourceBlocks blocks, BlockPos size, StateSpace states)
            implements CellResampler.SourceCells {
        @Override public int state(int x, int y, int z) {
            // A cell outside the footprint gives -1, which solid rejects and compute skips, so a
            // resampler may ask about cells past the source's edge.
            if (x < 0 || y < 0 || z < 0 || x >= size.x() || y >= size.y() || z >= size.z()) return -1;
            return blocks.state(x, y, z);
        }

        @Override public boolean solid(int state) {
            // Negative states, where the source holds nothing, are never solid; any other state is
            // solid unless its flags mark it as air.
            return state >= 0 && !StateFlags.has(states.flags(state), StateFlags.AIR);
        }
    }

    /** One image of the placement: the unclipped target box and the copy that fills it. */
    private record Part(Box target, Box clipped, ResampledCopy copy) {}

    /**
     * Parts are kept in symmetry image order, and compute uses that order to decide which part
     * claims a shared cell.
     */
    private final List<Part> parts;
    private final Cells source;
    private final PasteOptions options;
    private final Box bounds;
    /**
     * Section keys as CopySupport.ordered arranges them; sectionOrder returns a clone so a caller
     * can't reorder this array.
     */
    private final long[] order;
    /**
     * The sum of the clipped parts' volumes, held at Long.MAX_VALUE once the sum turns negative.
     */
    private final long cells;

    private PasteProgram(List<Part> parts, Cells source, PasteOptions options, Box bounds,
            long[] order, long cells) {
        this.parts = parts;
        this.source = source;
        this.options = options;
        this.bounds = bounds;
        this.order = order;
        this.cells = cells;
    }

    /**
     * Compiles a placement seen through {@code image}, and through each image of {@code symmetry}
     * after it. Images that land where an earlier one did, or outside the build height, are left out.
     * {@code src} only names the source; its cells are read from {@code source}.
     *
     * @throws IllegalArgumentException when every image is outside the build height or an image
     *                                  leaves the coordinate range
     */
    static PasteProgram compilePlacement(OpSpec.PasteMany.Source src, OpSpec.PasteMany.Placement placement,
            PasteOptions options, Symmetry symmetry, Symmetry.Image image, SourceBlocks source,
            StateSpace states, RegionProgram.Height height, Map<Transform, Scan> scans) {
        BlockPos size = source.size();
        Cells cells = new Cells(source, size, states);
        List<Part> parts = new ArrayList<>(4);
        List<OpSpec.PasteMany.Placement> seen = new ArrayList<>(4);
        var sections = new LongOpenHashSet();
        Box bounds = null;
        long total = 0;
        for (Symmetry.Image then : symmetry.images()) {
            // The base image is applied first and each symmetry image after it; seen.contains goes
            // by equals, so an image that lands on an earlier one is skipped.
            OpSpec.PasteMany.Placement p = imaged(imaged(placement, symmetry, image), symmetry, then);
            if (seen.contains(p)) continue;
            seen.add(p);
            Box target = PasteGeometry.pasteTarget(size, source.anchor(), p.orientation(), p.origin());
            Box clipped = height.clip(target);
            if (clipped == null) continue;
            Orientation o = p.orientation();
            // Only exact orientations share copies, keyed by their transform; any other
            // orientation builds a fresh copy each time it appears.
            Scan scan = o.isExact() ? scans.get(o.transform()) : null;
            if (scan == null) {
                CellResampler base = o.resampler(size.x(), size.y(), size.z());
                scan = new Scan(ResampledCopy.of(base, cells, new OrientedStates(states, o),
                        o.smoothSlopes(), null, ResampledCopy.Tables.shared(states)));
                if (o.isExact()) scans.put(o.transform(), scan);
            }
            parts.add(new Part(target, clipped, scan.copy()));
            // The >> 4 shift floors, so negative coordinates get the right section: x from -1 to
            // 40 covers sections -1 through 2.
            for (int sx = clipped.min().x() >> 4; sx <= clipped.max().x() >> 4; sx++) {
                for (int sz = clipped.min().z() >> 4; sz <= clipped.max().z() >> 4; sz++) {
                    for (int sy = clipped.min().y() >> 4; sy <= clipped.max().y() >> 4; sy++) {
                        sections.add(BlockBuffer.key(sx, sy, sz));
                    }
                }
            }
            bounds = bounds == null ? clipped : CopySupport.union(bounds, clipped);
            // The product is taken in long; a sum that wraps negative is held at Long.MAX_VALUE.
            long sum = total + (long) clipped.sizeX() * clipped.sizeY() * clipped.sizeZ();
            total = sum < 0 ? Long.MAX_VALUE : sum;
        }
        if (parts.isEmpty()) throw new IllegalArgumentException("Outside the build height");
        return new PasteProgram(List.copyOf(parts), cells, options, bounds, CopySupport.ordered(sections), total);
    }

    /** The placement as it lands under one image of the symmetry. */
    static OpSpec.PasteMany.Placement imaged(OpSpec.PasteMany.Placement p, Symmetry symmetry,
            Symmetry.Image image) {
        // The identity image leaves the placement as it is; any other image moves the origin in x
        // and z, keeps y, and adds its turn and mirror after the placement's orientation.
        if (image == Symmetry.Image.IDENTITY) return p;
        BlockPos o = p.origin();
        long x = symmetry.cellX(image, o.x(), o.z()), z = symmetry.cellZ(image, o.x(), o.z());
        // cellX and cellZ return longs, and an image whose origin does not fit in an int is
        // rejected instead of wrapping.
        if (x != (int) x || z != (int) z) {
            throw new IllegalArgumentException("The " + image + " image of " + o + " lies outside the world");
        }
        return new OpSpec.PasteMany.Placement(new BlockPos((int) x, o.y(), (int) z),
                p.orientation().then(new Transform(image.quarterTurnsCw(), image.mirror(), false)));
    }

    @Override public String label() {
        return "Paste";
    }

    @Override public Box bounds() {
        return bounds;
    }

    @Override public long estimatedCells() {
        return cells;
    }

    @Override public long[] sourceSections() {
        // Source cells come from SourceBlocks, not from world sections, so no source columns are
        // requested.
        return NO_COLUMNS;
    }

    @Override public long[] sectionOrder() {
        return order.clone();
    }

    /**
     * With an into-mode other than everything, a two-cell block is written only where its partner
     * may be too; a partner across a column edge is read from the world.
     */
    @Override
    public long[] readColumns(long packedSpKey) {
        // Partner cells are checked only outside EVERYTHING and only when some copy has two-cell
        // blocks. Those partners are at most one column away, so only the neighbouring columns
        // inside the paste's column span are read.
        if (options.into() == PasteOptions.Into.EVERYTHING) return NO_COLUMNS;
        boolean pairs = false;
        for (Part part : parts) pairs |= part.copy().hasPairs();
        if (!pairs) return NO_COLUMNS;
        return CopySupport.columnsAround(packedSpKey, 1, bounds.min().x() >> 4, bounds.max().x() >> 4,
                bounds.min().z() >> 4, bounds.max().z() >> 4);
    }

    @Override
    public void compute(long key, SectionBuffer before, SectionBuffer out, ComputeContext ctx) {
        // With no caller claims, compute makes its own bitmap, and only when more than one part
        // could overlap.
        compute(key, before, out, ctx, null);
    }

    @Override
    public void compute(long key, SectionBuffer before, SectionBuffer out, ComputeContext ctx, long[] claimed) {
        int bx = BlockBuffer.keyX(key) << 4, by = BlockBuffer.keyY(key) << 4, bz = BlockBuffer.keyZ(key) << 4;
        // 64 longs give 4096 bits, one for each cell of a 16 by 16 by 16 section.
        long[] claims = claimed != null ? claimed : parts.size() > 1 ? new long[64] : null;
        int[] cell = new int[3], other = new int[3];
        int conflicts = 0;
        // As across placements, the last image reaches the claims first.
        for (int k = parts.size() - 1; k >= 0; k--) {
            Part part = parts.get(k);
            Box c = part.clipped();
            BlockPos min = part.target().min();
            CellResampler resampler = part.copy().cells();
            // The section's cells inside this part's clipped box; when the two don't overlap, a
            // low bound passes its high bound and the loops don't run.
            int x0 = Math.max(bx, c.min().x()), x1 = Math.min(bx + 15, c.max().x());
            int y0 = Math.max(by, c.min().y()), y1 = Math.min(by + 15, c.max().y());
            int z0 = Math.max(bz, c.min().z()), z1 = Math.min(bz + 15, c.max().z());
            for (int y = y0; y <= y1; y++) {
                for (int z = z0; z <= z1; z++) {
                    for (int x = x0; x <= x1; x++) {
                        // Offsets are taken from the unclipped target, so clipping at the build
                        // height does not shift which source cell a target cell reads.
                        int tx = x - min.x(), ty = y - min.y(), tz = z - min.z();
                        // The resampler may give no source cell for a target cell; that cell is
                        // left as it is.
                        if (!resampler.source(tx, ty, tz, source, cell)) continue;
                        int from = source.state(cell[0], cell[1], cell[2]);
                        // Source air is a write only when the paste includes air.
                        if (from < 0 || !options.includeAir() && !source.solid(from)) continue;
                        int index = SectionBuffer.index(x, y, z);
                        int state = part.copy().state(tx, ty, tz, from);
                        // index >>> 6 selects the word, and 1L << index uses only the low six
                        // bits: index 70 is bit 6 of word 1. A claimed cell is never written
                        // again; it counts as a conflict only when this part wants a different
                        // state.
                        if (claims != null && (claims[index >>> 6] & 1L << index) != 0) {
                            if (out.get(index) != state) conflicts++;
                            continue;
                        }
                        // Write permission and the into-mode are checked for the cell itself
                        // before its partner is checked.
                        if (!writable(ctx, before, key, x, y, z)) continue;
                        if (options.into() != PasteOptions.Into.EVERYTHING
                                && part.copy().partner(tx, ty, tz, other)
                                && !writable(ctx, before, key, min.x() + other[0], min.y() + other[1], min.z() + other[2])) {
                            continue;
                        }
                        out.set(index, state);
                        // The block-entity data comes from the source cell that supplied the
                        // state.
                        out.setTile(index, source.blocks().tile(cell[0], cell[1], cell[2]));
                        // The bit is set only after a write, so a cell skipped here can still be
                        // written by an earlier part.
                        if (claims != null) claims[index >>> 6] |= 1L << index;
                    }
                }
            }
        }
        // Conflicts are reported once per section, as a total.
        if (conflicts > 0) ctx.conflicts(conflicts);
    }

    /** Whether the cell may be written and its state before suits the into-mode. */
    private boolean writable(ComputeContext ctx, SectionBuffer before, long key, int x, int y, int z) {
        if (!ctx.mayWrite(x, y, z)) return false;
        PasteOptions.Into into = options.into();
        if (into == PasteOptions.Into.EVERYTHING) return true;
        int was;
        // A cell in this section is read from the before buffer; any other cell comes from the
        // world.
        if (BlockBuffer.key(x >> 4, y >> 4, z >> 4) == key) {
            was = before.get(x, y, z);
        } else {
            WorldReader world = ctx.world();
            // Without a world, a partner outside the section is taken as it comes.
            if (world == null) return true;
            was = world.get(x, y, z);
        }
        // A negative state counts as air. AIR accepts only air cells, and the into-mode that is
        // neither AIR nor EVERYTHING accepts only non-air cells.
        boolean air = was < 0 || StateFlags.has(ctx.states().flags(was), StateFlags.AIR);
        return into == PasteOptions.Into.AIR ? air : !air;
    }
}
