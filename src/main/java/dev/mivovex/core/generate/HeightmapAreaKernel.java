package dev.mivovex.core.generate;

import dev.mivovex.core.Box;
import dev.mivovex.core.brush.SurfaceScan;
import dev.mivovex.core.state.StateFlags;
import dev.mivovex.core.state.StateSpace;
import dev.mivovex.core.world.WorldReader;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Reshapes an area to follow a heightmap image: cells above each column's target become air, the
 * target cell takes the column's top state, and cells from the old surface up to the target take its
 * fill state. Block-entity cells are left in place and counted.
 */
public final class HeightmapAreaKernel {

    private HeightmapAreaKernel() {}

    /**
     * The area, the Y range the image maps onto, and one height byte per column, row-major over
     * the box with x running fastest.
     */
    public record Spec(Box box, int minY, int maxY, byte[] heights) {

        public Spec {
            Objects.requireNonNull(box);
            Objects.requireNonNull(heights);
            if (minY > maxY) throw new IllegalArgumentException("Min Y " + minY + " above Max Y " + maxY);
            // The product is taken in long so large boxes cannot overflow int.
            if ((long) box.sizeX() * box.sizeZ() != heights.length) {
                throw new IllegalArgumentException("The image needs "
                        + (long) box.sizeX() * box.sizeZ() + " values");
            }
            // Cloned so later changes to the caller's array never reach the spec.
            heights = heights.clone();
        }

        /** The column's byte, 0 to 255, mapped linearly onto minY to maxY and rounded. */
        public int target(int x, int z) {
            // & 0xFF reads the byte as 0 to 255; rows run along x, one per z.
            var v = heights[(z - box.min().z()) * box.sizeX() + (x - box.min().x())] & 0xFF;
            // Adding 127 before dividing by 255 rounds to nearest: 0 maps to minY, 255 to maxY,
            // and 128 over 0..100 to 50.
            return minY + (int) (((long) v * (maxY - minY) + 127) / 255);
        }
    }

    /**
     * One captured column: the surface Y ({@code Integer.MIN_VALUE} if none was found), the top and
     * fill states, and the cells from bottom upward.
     */
    public record Column(int surface, int top, int fill, int bottom, int[] cells) {

        public Column {
            Objects.requireNonNull(cells);
        }

        int state(int y, int air) {
            var i = y - bottom;
            // Outside the captured cells every Y reads as air.
            return i >= 0 && i < cells.length ? cells[i] : air;
        }
    }

    /** Column lookup: {@code null} where the column is not loaded. */
    @FunctionalInterface
    public interface Columns {

        Column column(int x, int z);
    }

    /** The edits, the columns that were not loaded, and how many block-entity cells were kept. */
    public record Result(GeneratedSource source, List<long[]> unloaded, long keptBlockEntities) {

        public Result {
            Objects.requireNonNull(source);
            // The list is copied, but the arrays inside it are shared.
            unloaded = List.copyOf(unloaded);
        }
    }

    /** The Y range to work in: the box and the image's range combined, clamped to the world. */
    public static int[] range(Spec spec, int bottomY, int topYExclusive) {
        return range(spec.box(), spec.minY(), spec.maxY(), bottomY, topYExclusive);
    }

    /** {@link #range} from the bare values. */
    public static int[] range(Box box, int minY, int maxY, int bottomY, int topYExclusive) {
        // Lowest of box and image range, not below the world; the top end is likewise the highest,
        // not above topYExclusive - 1.
        var lo = Math.max(bottomY, Math.min(box.min().y(), minY));
        var hi = Math.min(topYExclusive - 1, Math.max(box.max().y(), maxY));
        return new int[] {lo, hi};
    }

    /** Reads a column from the world, or returns null if its chunk is not loaded. */
    public static Column capture(WorldReader world, int x, int z, int lo, int hi, int minY) {
        if (!world.isLoaded(x >> 4, z >> 4)) return null;
        var states = world.states();
        var air = states.air();
        var bottomY = world.bottomY();
        // The height hint is clamped to lo - 1 .. hi; below lo the scan never runs and topSolid
        // stays lo - 1.
        var start = Math.min(hi, Math.max(lo - 1, world.heightHint(x, z)));
        // The highest cell from start down to lo lacking flag 1; lo - 1 if there is none.
        var topSolid = lo - 1;
        for (var y = start; y >= lo; y--) {
            if (!StateFlags.has(states.flags(world.get(x, y, z)), StateFlags.AIR)) {
                topSolid = y;
                break;
            }
        }
        var surface = Integer.MIN_VALUE;
        var top = states.air();
        var fill = states.air();
        // The first ground cell going down is the surface; the cell below it is the fill if it is
        // ground too, otherwise the surface's own state.
        for (var y = Math.max(start, topSolid); y >= bottomY; y--) {
            var s = world.get(x, y, z);
            if (!SurfaceScan.ground(states.flags(s))) continue;
            surface = y;
            top = s;
            // Below the world counts as air, so a surface at bottomY is its own fill.
            var below = y - 1 >= bottomY ? world.get(x, y - 1, z) : air;
            fill = SurfaceScan.ground(states.flags(below)) ? below : s;
            break;
        }
        // The cells run from the lower of surface and minY, no lower than lo, up to topSolid.
        var base = Math.max(lo, surface == Integer.MIN_VALUE ? minY : Math.min(surface, minY));
        // An empty array when topSolid lies below base.
        var cells = new int[Math.max(0, topSolid - base + 1)];
        for (var y = base; y <= topSolid; y++) cells[y - base] = world.get(x, y, z);
        return new Column(surface, top, fill, base, cells);
    }

    /** Builds the edits column by column; columns that are not loaded are listed instead. */
    public static Result generate(
            Spec spec, Columns columns, StateSpace states, int bottomY, int topYExclusive, long maxCells) {
        Objects.requireNonNull(spec);
        Objects.requireNonNull(columns);
        var air = states.air();
        var range = range(spec, bottomY, topYExclusive);
        var lo = range[0];
        var hi = range[1];
        var out = GeneratedSource.builder(maxCells);
        var unloaded = new ArrayList<long[]>();
        var kept = 0L;
        var box = spec.box();
        // Z outer, x inner: the image's row order, and the order unloaded columns are listed in.
        for (var z = box.min().z(); z <= box.max().z(); z++)
            for (var x = box.min().x(); x <= box.max().x(); x++) {
                var column = columns.column(x, z);
                if (column == null) {
                    unloaded.add(new long[] {x, z});
                    continue;
                }
                // The target is clamped into the working range.
                var t = Math.max(lo, Math.min(hi, spec.target(x, z)));
                var s = column.surface();
                // Cells below the captured bottom are never edited.
                for (var y = Math.max(lo, column.bottom()); y <= hi; y++) {
                    var want = stateAt(column, y, t, s, air);
                    if (want < 0) continue;
                    var current = column.state(y, air);
                    // Cells that already hold the wanted state produce no edit.
                    if (want == current) continue;
                    // Block entities are not replaced; they are counted instead.
                    if (StateFlags.has(states.flags(current), StateFlags.BLOCK_ENTITY)) {
                        kept++;
                        continue;
                    }
                    out.set(x, y, z, want);
                }
            }
        return new Result(out.build(), unloaded, kept);
    }

    /** The state wanted at y, or -1 to leave the cell as it is. */
    private static int stateAt(Column column, int y, int t, int s, int air) {
        // Above the target is cleared even when no surface was found.
        if (y > t) return air;
        if (s == Integer.MIN_VALUE) return -1;
        if (y == t) return column.top();
        // E.g. surface 60, target 64: 60-63 take fill, 64 the top, above is air. A surface at or
        // above the target leaves the cells below untouched.
        if (y >= s && s < t) return column.fill();
        return -1;
    }
}
