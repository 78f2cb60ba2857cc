/*
 * Compiles a fill into its build-height-clipped box, the region's section keys and the reach that
 * its mask and pattern read, then fills each section cell by cell. compile rejects fills outside
 * the build height or over the cell or section budget. compute takes row bitmaps of the region's
 * cells in a section, binds the mask once for each state space and world, and writes the pattern's
 * state wherever the mask accepts the old state and the new state differs from it.
 */
package dev.mivovex.core.edit;

import dev.mivovex.core.BlockPos;
import dev.mivovex.core.Box;
import dev.mivovex.core.buffer.BlockBuffer;
import dev.mivovex.core.buffer.SectionBuffer;
import dev.mivovex.core.mask.BoundRules;
import dev.mivovex.core.region.Region;
import dev.mivovex.core.region.RegionTooLargeException;
import dev.mivovex.core.region.Regions;
import dev.mivovex.core.state.StateSpace;
import dev.mivovex.core.world.WorldReader;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

/** A compiled region operation: each cell of the region the mask accepts takes the pattern. */
public final class RegionProgram implements EditProgram {

    /** The world's build height. */
    public record Height(int bottomY, int topYExclusive) {
        public Height {
            if (bottomY >= topYExclusive) throw new IllegalArgumentException("Empty build height");
        }

        /** The part of {@code box} inside the build height, or null when none is. */
        public Box clip(Box box) {
            // Only y is clipped, with an exclusive top: for heights -64 to 320, a box from y =
            // -100 to 400 becomes -64 to 319, and x and z stay as they were.
            int lo = Math.max(box.min().y(), bottomY), hi = Math.min(box.max().y(), topYExclusive - 1);
            if (lo > hi) return null;
            return new Box(new BlockPos(box.min().x(), lo, box.min().z()),
                    new BlockPos(box.max().x(), hi, box.max().z()));
        }
    }

    /** The mask bound for the last state space and world a compute saw. */
    private record Bound(StateSpace states, WorldReader world, CellPredicate test) {}

    private final Region region;
    private final Pattern pattern;
    private final CellMask mask;
    private final Box bounds;
    private final long[] order;
    private final long cells;
    /** How far around a cell the mask and pattern read, in blocks. */
    private final int reach;
    /**
     * volatile, so a Bound written by one thread is seen whole by others; threads that race may
     * each bind, and the last one stored is kept.
     */
    private volatile Bound bound;

    private RegionProgram(Region region, Pattern pattern, CellMask mask, Box bounds, long[] order,
            long cells, int reach) {
        this.region = region;
        this.pattern = pattern;
        this.mask = mask;
        this.bounds = bounds;
        this.order = order;
        this.cells = cells;
        this.reach = reach;
    }

    static RegionProgram compile(OpSpec.Fill fill, StateSpace states, Height height,
            long maxCells, long maxSections) {
        Box box = height.clip(fill.box());
        if (box == null) throw new IllegalArgumentException("Outside the build height");
        // The volume is a long product of the clipped box, checked before any section keys are
        // worked out.
        long cells = (long) box.sizeX() * box.sizeY() * box.sizeZ();
        if (cells > maxCells) {
            throw new EditTooLargeException(cells + " cells > budget of " + maxCells, cells, maxCells);
        }
        Region region = OpRegions.region(fill);
        long[] keys;
        try {
            // Section keys are limited to maxSections, and an overflow is turned into the same
            // EditTooLargeException as the cell budget.
            keys = Regions.sectionKeysBetween(region, box.min().y(), box.max().y(), maxSections);
        } catch (RegionTooLargeException e) {
            throw new EditTooLargeException(e.getMessage(), e.cells(), e.limit());
        }
        int reach = 0;
        if (!fill.mask().mask().isOff()) {
            BoundRules rules = new BoundRules(fill.mask().mask(), states);
            // A mask that reads the slope needs at least one block of reach, even when its other
            // rules need none.
            reach = Math.max(rules.reachWithoutSlope(), rules.usesSlope() ? 1 : 0);
        }
        if (steep(fill.pattern())) reach = Math.max(reach, 1);
        return new RegionProgram(region, fill.pattern(), fill.mask(), box,
                CopySupport.ordered(new LongOpenHashSet(keys)), cells, reach);
    }

    private static boolean steep(Pattern pattern) {
        if (!(pattern instanceof Pattern.Arranged a)) return false;
        if (a.steepness()) return true;
        // Only arrangements can depend on the slope, so the search goes down through their parts
        // and nowhere else.
        for (Pattern part : a.parts()) if (steep(part)) return true;
        return false;
    }

    @Override public String label() {
        return "Fill";
    }

    @Override public Box bounds() {
        return bounds;
    }

    @Override public long estimatedCells() {
        return cells;
    }

    @Override public long[] sourceSections() {
        return NO_COLUMNS;
    }

    @Override public long[] sectionOrder() {
        return order.clone();
    }

    /** The neighbouring columns within the mask's and pattern's reach of the section. */
    @Override
    public long[] readColumns(long packedSpKey) {
        if (reach == 0) return NO_COLUMNS;
        // The reach is rounded up to whole columns: reach 1 or 16 reads one column around the
        // section, and reach 17 reads two. The span is not limited to the fill's bounds.
        return CopySupport.columnsAround(packedSpKey, (reach + 15) >> 4,
                Integer.MIN_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE);
    }

    @Override
    public void compute(long key, SectionBuffer before, SectionBuffer out, ComputeContext ctx) {
        // 256 rows, one per y and z in the section; each int holds 16 x bits.
        int[] rows = new int[256];
        // When no row has a bit set, the region misses this section and nothing is written.
        if (Regions.rows(region, key, bounds.min().y(), bounds.max().y(), rows) == 0) return;
        Bound b = bound;
        // The state space and world are compared by identity, so a new instance of either causes a
        // rebind.
        if (b == null || b.states != ctx.states() || b.world != ctx.world()) {
            b = new Bound(ctx.states(), ctx.world(), mask.bind(ctx.states(), ctx.world()));
            bound = b;
        }
        CellPredicate test = b.test;
        int bx = BlockBuffer.keyX(key) << 4, by = BlockBuffer.keyY(key) << 4, bz = BlockBuffer.keyZ(key) << 4;
        for (int r = 0; r < 256; r++) {
            int bits = rows[r];
            // The high four bits of r give y and the low four give z.
            int y = by + (r >>> 4), z = bz + (r & 15);
            while (bits != 0) {
                // The lowest set bit gives x, and clearing it moves on to the next cell in the
                // row.
                int x = bx + Integer.numberOfTrailingZeros(bits);
                bits &= bits - 1;
                if (!ctx.mayWrite(x, y, z)) continue;
                int index = SectionBuffer.index(x, y, z);
                int was = before.get(index);
                // The mask sees the old state, and the pattern gets that same state.
                if (!test.test(x, y, z, was)) continue;
                int state = pattern.apply(ctx, x, y, z, was);
                // Cells that already hold the state are left out of the write.
                if (state != was) out.set(index, state);
            }
        }
    }
}
