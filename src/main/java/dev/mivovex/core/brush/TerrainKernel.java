/*
 * Applies the column-based terrain tools for one step. applyStep gathers every loaded footprint
 * column the step's dabs reach, keeps the strongest falloff weight for each, and scans each
 * column's surface once. For each column that passes the surface mask, it computes a signed move
 * clamped to the strength, then raises, lowers or, when the move is zero, paints. All writes are
 * collected in a CellPlan and emitted to the sink only after every column is planned. The static
 * helpers (checks, sorting, falloff, chance, cell keys, volume walks, pattern context) are shared
 * with ShapeKernel.
 */
package dev.mivovex.core.brush;

import dev.mivovex.core.Box;
import dev.mivovex.core.buffer.SectionBuffer;
import dev.mivovex.core.edit.ComputeContext;
import dev.mivovex.core.edit.Pattern;
import dev.mivovex.core.region.Facing;
import dev.mivovex.core.state.StateSpace;
import dev.mivovex.core.world.WorldReader;

import it.unimi.dsi.fastutil.ints.Int2IntLinkedOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/**
 * The terrain tools: RAISE and LOWER move each footprint column's surface by the strength times the
 * falloff, SMOOTH moves it toward the mean of the columns around it, FLATTEN toward the stroke's
 * plane, PAINT lays the pattern over the surface, PALETTE repaints the surface as a mix of the
 * surface blocks under the brush. Columns move at most {@code strength} blocks a step.
 */
final class TerrainKernel implements BrushKernel {

    /** The absolute build limits a dab must lie in, in blocks. */
    static final int LIMIT_XZ = 30_000_000, LIMIT_Y = 2048;

    /** Columns on each side that SMOOTH averages over. */
    static final int SMOOTH_REACH = 2;

    private final BrushTool tool;

    TerrainKernel(BrushTool tool) {
        if (!tool.terrain()) throw new IllegalArgumentException("Not a terrain tool: " + tool);
        this.tool = tool;
    }

    static boolean insideLimit(Dab d) {
        // The limits are in blocks and y is half-open, so -2048 lies inside and 2048 does not,
        // while x and z accept both ends.
        return Math.abs(d.blockX()) <= LIMIT_XZ && Math.abs(d.blockZ()) <= LIMIT_XZ
                && d.blockY() >= -LIMIT_Y && d.blockY() < LIMIT_Y;
    }

    /** The dabs by x, then z, then y. */
    static Dab[] sorted(List<Dab> dabs) {
        Dab[] order = dabs.toArray(new Dab[0]);
        // A fixed order makes the result independent of the order images arrive in, so rules such
        // as the first dab winning an overlapped cell always pick the same dab.
        Arrays.sort(order, Comparator.comparingInt(Dab::x16).thenComparingInt(Dab::z16).thenComparingInt(Dab::y16));
        return order;
    }

    /** The falloff's weight at {@code t}, the distance over the radius (0 at the centre, 1 at the rim). */
    static double weight(Falloff falloff, double t) {
        // Distances past the rim clamp to t = 1, where every falloff but CONSTANT weighs 0.
        t = Math.min(1, t);
        return switch (falloff) {
            case CONSTANT -> 1;
            case LINEAR -> 1 - t;
            // One minus smoothstep: t = 0.5 gives 1 - 0.25 * 2 = 0.5, and t = 0.25 gives 1 -
            // 0.0625 * 2.5 = 0.84375.
            case SMOOTH -> 1 - t * t * (3 - 2 * t);
            case SPHERE -> Math.sqrt(1 - t * t);
        };
    }

    /** A fixed pseudo-random number in {@code [0, 1)} for a cell. */
    static double chance(int x, int y, int z, long salt) {
        // The coordinates and salt are mixed by multiply and xor-shift rounds, so the same cell
        // and salt give the same value on every step and run.
        long h = salt ^ x * 0x9E3779B97F4A7C15L ^ y * 0xC2B2AE3D27D4EB4FL ^ z * 0x165667B19E3779F9L;
        h = (h ^ h >>> 30) * 0xBF58476D1CE4E5B9L;
        h = (h ^ h >>> 27) * 0x94D049BB133111EBL;
        // The top 53 bits scaled by 2^-53 give a double in [0, 1).
        return ((h ^ h >>> 31) >>> 11) * 0x1.0p-53;
    }

    /** Checks a step's dabs: 1-4 of them, each inside the build limit. */
    static Dab[] check(BrushSpec s, BrushTool tool, List<Dab> dabs, StrokeState st, WorldReader w) {
        Objects.requireNonNull(st);
        Objects.requireNonNull(w);
        if (s.tool() != tool) throw new IllegalArgumentException("The " + tool + " kernel cannot apply a " + s.tool() + " brush");
        // Four is the largest number of images a Symmetry yields.
        if (dabs.isEmpty() || dabs.size() > 4) throw new IllegalArgumentException("A step holds 1-4 dabs, not " + dabs.size());
        for (Dab d : dabs) {
            if (!insideLimit(d)) throw new IllegalArgumentException("Dab outside the world: " + d);
        }
        // Returns a sorted copy and leaves the caller's list untouched.
        return sorted(dabs);
    }

    /** A plan keyed by exact cell, reading fluid sources from loaded columns. */
    static CellPlan plan(WorldReader w, Box clip) {
        return new CellPlan(w, clip, new CellPlan.Layout() {
            @Override
            public long key(int x, int y, int z) {
                return cell(x, y, z);
            }

            @Override
            public boolean loaded(int x, int z) {
                return w.isLoaded(x >> 4, z >> 4);
            }
        });
    }

    /** An offset's distance over the radius, all in sixteenths: straight for CIRCLE, the largest axis for SQUARE. */
    static double distance(Shape shape, long dx, long dy, long dz, long r16) {
        // A zero radius gives distance 0 instead of dividing by zero, so the single own cell or
        // column gets full weight.
        if (r16 == 0) return 0;
        // SQUARE takes the largest axis offset, so every face of the cube lies at t = 1.
        return (shape == Shape.CIRCLE ? Math.sqrt((double) dx * dx + (double) dy * dy + (double) dz * dz)
                : Math.max(Math.abs(dx), Math.max(Math.abs(dy), Math.abs(dz)))) / r16;
    }

    /** A cell of a dab's volume: whether it is the dab's own cell, and its {@link #distance}. */
    @FunctionalInterface
    interface VolumeCell {
        void cell(int x, int y, int z, boolean own, double t);
    }

    /** The loaded cells of the brush's ball or cube around a dab, inside the world and the clip, the dab's own cell always. */
    static void volume(BrushSpec s, Dab d, WorldReader w, VolumeCell out) {
        int bottom = w.bottomY(), top = w.topYExclusive() - 1;
        Box clip = s.clip();
        int r = s.radius();
        long r16 = 16L * r;
        for (int x = d.blockX() - r; x <= d.blockX() + r; x++) {
            for (int z = d.blockZ() - r; z <= d.blockZ() + r; z++) {
                if (!w.isLoaded(x >> 4, z >> 4)) continue;
                // Only y is clamped to the world; in x and z, unloaded chunks are skipped, and
                // both ranges are bounded by the dab limits.
                for (int y = Math.max(bottom, d.blockY() - r); y <= Math.min(top, d.blockY() + r); y++) {
                    // Offsets run from the cell's centre (block * 16 + 8) to the dab's exact
                    // point, in long, so they stay clear of int overflow near the limits.
                    long dx = 16L * x + 8 - d.x16(), dy = 16L * y + 8 - d.y16(), dz = 16L * z + 8 - d.z16();
                    boolean own = x == d.blockX() && y == d.blockY() && z == d.blockZ();
                    // The own cell is kept even where the shape test would reject it, as happens
                    // at radius 0.
                    if (!own && !BiomeKernel.inside(s.shape(), dx, dy, dz, r16)) continue;
                    if (clip != null && !clip.contains(x, y, z)) continue;
                    out.cell(x, y, z, own, distance(s.shape(), dx, dy, dz, r16));
                }
            }
        }
    }

    /** A cell key: x in the top 26 bits, z in the next 26, y in the low 12; sorted, a column's cells are together. */
    static long cell(int x, int y, int z) {
        // x keeps its low 26 bits after the shift, z is masked to 26 and y to 12; 12 bits give
        // exactly the 4096 values from -2048 to 2047 that LIMIT_Y admits.
        return (long) x << 38 | (long) (z & 0x3FFFFFF) << 12 | (y & 0xFFF);
    }

    /** A context that gives patterns the world, so steepness patterns can read slopes. */
    static ComputeContext context(WorldReader w) {
        return new ComputeContext() {
            @Override
            public StateSpace states() {
                return w.states();
            }

            @Override
            public WorldReader world() {
                return w;
            }

            @Override
            public long seed() {
                return 0L;
            }

            @Override
            public SectionBuffer source(long packedSpKey) {
                return null;
            }
        };
    }

    /** A footprint column: its weight, the scan range of the dab that reached it, its surface. */
    private static final class Column {
        /**
         * The scan window comes from the first dab in sorted order to reach the column, the weight
         * is the largest over all dabs, and h, state and plants are filled by the surface scan.
         */
        final int x, z, yTop, yBottom;
        double weight;
        int h = SurfaceScan.NONE, state, plants;

        Column(int x, int z, int yTop, int yBottom) {
            this.x = x;
            this.z = z;
            this.yTop = yTop;
            this.yBottom = yBottom;
        }
    }

    @Override
    public void applyStep(BrushSpec s, List<Dab> dabs, StrokeState st, WorldReader w, CellSink out) {
        Objects.requireNonNull(out);
        Dab[] order = check(s, tool, dabs, st, w);
        StateSpace states = w.states();
        int bottom = w.bottomY(), top = w.topYExclusive() - 1;
        Box clip = s.clip();
        int r = s.radius();
        long r16 = 16L * r;

        Long2ObjectLinkedOpenHashMap<Column> columns = new Long2ObjectLinkedOpenHashMap<>();
        for (Dab d : order) {
            // Same window as SymmetricStep: the dab's height plus or minus the radius plus 8, in
            // long, clamped to the world's y range.
            int yTop = (int) Math.max(bottom, Math.min(top, d.blockY() + r + 8L));
            int yBottom = (int) Math.max(bottom, Math.min(top, d.blockY() - r - 8L));
            for (int x = d.blockX() - r; x <= d.blockX() + r; x++) {
                for (int z = d.blockZ() - r; z <= d.blockZ() + r; z++) {
                    long dx = 16L * x + 8 - d.x16(), dz = 16L * z + 8 - d.z16();
                    boolean own = x == d.blockX() && z == d.blockZ();
                    // The dab's own column always counts, so a click changes something.
                    if (!own && !BiomeKernel.inside(s.shape(), dx, 0, dz, r16)) continue;
                    // Here the clip is tested on x and z only; its y bounds come in later, through
                    // the plant check and the plan, which is given the clip.
                    if (clip != null && (x < clip.min().x() || x > clip.max().x() || z < clip.min().z() || z > clip.max().z())) continue;
                    if (!w.isLoaded(x >> 4, z >> 4)) continue;
                    double t = distance(s.shape(), dx, 0, dz, r16);
                    // Same packed column key as StrokeState, with x high and z low.
                    long key = (long) x << 32 | (z & 0xFFFFFFFFL);
                    Column c = columns.get(key);
                    // The first dab to reach a column fixes its scan window; later dabs can only
                    // raise its weight.
                    if (c == null) columns.put(key, c = new Column(x, z, yTop, yBottom));
                    // Where images overlap, the strongest weight counts.
                    c.weight = Math.max(c.weight, weight(s.falloff(), t));
                }
            }
        }
        // The scan writes the surface state into found[0] and the plant count into found[1]; the
        // array is reused for every column.
        int[] found = new int[2];
        for (Column c : columns.values()) {
            c.h = SurfaceScan.scan(w, states, c.x, c.z, c.yTop, c.yBottom, found);
            c.state = found[0];
            c.plants = found[1];
        }

        // Built after every footprint scan and before any move, so neighbour lookups see the
        // surfaces as they were at the start of the step.
        Heights heights = new Heights(w, states, columns);
        ColumnFilter filter = st.filter(s.mask(), states, w);
        boolean slope = ColumnFilter.usesSlope(s.mask());
        CellPlan plan = plan(w, clip);
        // PALETTE samples its mix from this step's own surfaces; with no surface found it gives
        // null, and paint is then skipped.
        Pattern paint = tool == BrushTool.PALETTE ? palette(columns) : s.pattern();
        ComputeContext ctx = context(w);
        // The target height comes from the plane fixed for the whole stroke, so later steps keep
        // levelling to it even where their dabs sit higher or lower.
        int flatten = tool == BrushTool.FLATTEN ? plane(s, st, dabs.get(0)).target() : 0;
        for (Column c : columns.values()) {
            int h = c.h;
            if (h == SurfaceScan.NONE) continue;
            // The slope is measured only when the mask has a slope rule, because measuring it can
            // scan neighbour columns.
            if (!filter.test(c.x, h, c.z, c.state, slope ? heights.slope(c, h) : 0)) continue;
            // A column whose plants the clip cuts through is left whole.
            if (clip != null && c.plants > 0 && (h + 1L < clip.min().y() || (long) h + c.plants > clip.max().y())) continue;
            // RAISE and LOWER move by strength times weight, rounded: strength 5 at weight 0.5
            // moves 3. SMOOTH and FLATTEN close the gap to their target in proportion to the
            // weight: a column at 60 with mean 64 and weight 0.5 moves 2.
            int move = switch (tool) {
                case RAISE -> (int) Math.round(s.strength() * c.weight);
                case LOWER -> -(int) Math.round(s.strength() * c.weight);
                case SMOOTH -> (int) Math.round((heights.mean(c) - h) * c.weight);
                case FLATTEN -> (int) Math.round((flatten - h) * c.weight);
                default -> 0;
            };
            // The clamp also caps SMOOTH and FLATTEN, so a column 20 blocks above the plane at
            // strength 4 drops only 4 on this step.
            move = Math.max(-s.strength(), Math.min(s.strength(), move));
            if (move > 0) raise(plan, w, states, c, move, bottom, top);
            else if (move < 0) lower(plan, w, states, c, -move, bottom);
            else if (paint != null && chance(c.x, 0, c.z, tool.ordinal()) < c.weight) {
                // Paint reaches strength blocks down through the ground under the surface.
                for (int y = h; y > h - s.strength() && y >= bottom; y--) {
                    // The surface cell's state comes from the scan, while deeper cells are read
                    // from the world.
                    int before = y == h ? c.state : w.get(c.x, y, c.z);
                    // Paint stops at the first cell that is not ground and never reaches below it.
                    if (!SurfaceScan.ground(states.flags(before))) break;
                    plan.plan(c.x, y, c.z, paint.apply(ctx, c.x, y, c.z, before), before);
                }
            }
        }
        plan.emit(out);
    }

    /** The stroke's flatten plane: the spec's, else the plane through the stroke's first dab. */
    private static SurfacePlane plane(BrushSpec s, StrokeState st, Dab first) {
        // The plane is set once per stroke; dabs.get(0) is the unsorted first entry, which
        // SymmetricStep makes the dab itself rather than one of its images.
        if (st.plane() == null) {
            st.plane(s.plane() != null ? s.plane() : SurfacePlane.through(Facing.UP, first.x16(), first.y16(), first.z16()));
        }
        return st.plane();
    }

    /** The surface blocks under the brush as a mix, each weighted by how many columns show it. */
    private static Pattern palette(Long2ObjectLinkedOpenHashMap<Column> columns) {
        Int2IntLinkedOpenHashMap counts = new Int2IntLinkedOpenHashMap();
        for (Column c : columns.values()) if (c.h != SurfaceScan.NONE) counts.addTo(c.state, 1);
        // Keys and counts come out in the same insertion order, so each state lines up with its
        // weight; with no surfaced column the result is null.
        return counts.isEmpty() ? null : new Pattern.Weighted(counts.keySet().toIntArray(), counts.values().toIntArray());
    }

    /** Fills the open cells above the surface, at most {@code move} high, and caps them with the surface block. */
    private static void raise(CellPlan plan, WorldReader w, StateSpace states, Column c, int move, int bottom, int top) {
        int x = c.x, z = c.z, h = c.h;
        int fill = c.state;
        // The fill is the block under the surface when that block is ground, so the raised column
        // takes the layer beneath and is capped with the old top block.
        if (h - 1 >= bottom) {
            int below = w.get(x, h - 1, z);
            if (SurfaceScan.ground(states.flags(below))) fill = below;
        }
        int end = h;
        long limit = Math.min((long) h + move, top);
        // The column rises only through open cells, stopping at the first blocked one, at the move
        // or at the world top: with h 64, move 3 and open cells up to 70, end is 67.
        for (int y = h + 1; y <= limit && SurfaceScan.open(states.flags(w.get(x, y, z))); y++) end = y;
        if (end == h) return;
        // With end 67 and h 64, cells 64 to 66 take the fill and cell 67 takes the old surface
        // state, so the top block moves up.
        plan.plan(x, h, z, fill, c.state);
        for (int y = h + 1; y < end; y++) plan.plan(x, y, z, fill, w.get(x, y, z));
        plan.plan(x, end, z, c.state, w.get(x, end, z));
        // Plants left above the new cap (the top of a tall plant) are cleared.
        for (int y = end + 1; y <= h + c.plants; y++) plan.plan(x, y, z, CellPlan.FILL, w.get(x, y, z));
    }

    /** Clears the column from the surface down, at most {@code move} deep and stopping at structure
     *  blocks, and caps the new floor with the surface block when it is ground. */
    private static void lower(CellPlan plan, WorldReader w, StateSpace states, Column c, int move, int bottom) {
        int x = c.x, z = c.z, h = c.h;
        // Long maths keeps h - move from overflowing; limit is the lowest cell to clear, so h 64
        // with move 3 gives 62, clearing three cells.
        int limit = (int) Math.max(bottom, (long) h - move + 1L);
        int low = h + 1;
        while (low - 1 >= limit && !SurfaceScan.structure(states.flags(w.get(x, low - 1, z)))) low--;
        if (low > h) return;
        // The cell under the cleared run takes the old surface state only if it is ground, so the
        // new floor keeps the top block.
        if (low - 1 >= bottom) {
            int floor = w.get(x, low - 1, z);
            if (SurfaceScan.ground(states.flags(floor))) plan.plan(x, low - 1, z, c.state, floor);
        }
        // Clears from the new floor up through the old surface and its plants using CellPlan.FILL,
        // the same value raise uses to clear leftover plants.
        for (int y = low; y <= h + c.plants; y++) plan.plan(x, y, z, CellPlan.FILL, w.get(x, y, z));
    }

    /** Surface heights before the step: the footprint's, and its neighbours' scanned on demand. */
    private static final class Heights {
        private final WorldReader w;
        private final StateSpace states;
        private final Long2ObjectLinkedOpenHashMap<Column> columns;
        private final Long2IntOpenHashMap more = new Long2IntOpenHashMap();

        Heights(WorldReader w, StateSpace states, Long2ObjectLinkedOpenHashMap<Column> columns) {
            this.w = w;
            this.states = states;
            this.columns = columns;
        }

        /** A column's surface, scanned in the range of the footprint column it is read for. */
        int at(int x, int z, Column near) {
            long key = (long) x << 32 | (z & 0xFFFFFFFFL);
            Column c = columns.get(key);
            if (c != null) return c.h;
            // A neighbour outside the footprint is scanned once and cached (NONE when unloaded),
            // using the scan window of the column that asked.
            if (!more.containsKey(key)) {
                more.put(key, w.isLoaded(x >> 4, z >> 4)
                        ? SurfaceScan.scan(w, states, x, z, near.yTop, near.yBottom, null) : SurfaceScan.NONE);
            }
            return more.get(key);
        }

        /** The largest step to one of the four neighbours with a surface. */
        int slope(Column c, int h) {
            int steepest = 0;
            for (int d = 0; d < 4; d++) {
                int n = at(c.x + (d == 0 ? 1 : d == 1 ? -1 : 0), c.z + (d == 2 ? 1 : d == 3 ? -1 : 0), c);
                // Neighbours without a surface are ignored, so a column with none around it has
                // slope 0.
                if (n != SurfaceScan.NONE) steepest = Math.max(steepest, Math.abs(n - h));
            }
            return steepest;
        }

        /** The mean surface of the columns within {@link #SMOOTH_REACH} that have one. */
        double mean(Column c) {
            // The 5 by 5 window includes the column itself, whose surface was found before mean is
            // called, so n is at least 1.
            long sum = 0;
            int n = 0;
            for (int dx = -SMOOTH_REACH; dx <= SMOOTH_REACH; dx++) {
                for (int dz = -SMOOTH_REACH; dz <= SMOOTH_REACH; dz++) {
                    int h = at(c.x + dx, c.z + dz, c);
                    if (h != SurfaceScan.NONE) {
                        sum += h;
                        n++;
                    }
                }
            }
            return (double) sum / n;
        }
    }
}
