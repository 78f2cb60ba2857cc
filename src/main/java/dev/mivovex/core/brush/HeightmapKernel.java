package dev.mivovex.core.brush;

import dev.mivovex.core.BlockPos;
import dev.mivovex.core.Box;
import dev.mivovex.core.state.StateSpace;
import dev.mivovex.core.world.WorldReader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * The Heightmap tool: raises or lowers each footprint column by the stamp's grayscale.
 *
 * <p>The work is split into resumable chunks ({@link Pass}); symmetry images that fold onto
 * one dab share one height grid. A step with any dab outside the build limit is rejected. */
final class HeightmapKernel implements BrushKernel {

    /** Snapshot height of a column whose scan found no surface. */
    private static final int NO_SURFACE = Integer.MIN_VALUE;

    /** Planned state for cells above the new surface. */
    private static final int FILL = -2;

    /** Goal recorded for a column the mask rejected. */
    private static final int REJECTED = Integer.MIN_VALUE;

    /**
     * Runs the whole step at once: the deadline is Long.MAX_VALUE, so advance never stops early,
     * and every planned cell is emitted afterwards.
     */
    @Override
    public void applyStep(BrushSpec s, List<Dab> dabs, StrokeState st, WorldReader w, CellSink out) {
        Objects.requireNonNull(out);
        Pass pass = start(s, dabs, st, w);
        pass.advance(Long.MAX_VALUE);
        pass.cells().emit(out);
    }

    /** Validates a step and builds its resumable {@link Pass}. */
    static Pass start(BrushSpec s, List<Dab> dabs, StrokeState st, WorldReader w) {
        Objects.requireNonNull(s);
        Objects.requireNonNull(dabs);
        Objects.requireNonNull(st);
        Objects.requireNonNull(w);
        if (s.tool() != BrushTool.HEIGHTMAP) {
            throw new IllegalArgumentException("The Heightmap kernel cannot apply a " + s.tool() + " brush");
        }
        // The count is capped at four because cellKey keeps the area index in two bits, 0-3.
        if (dabs.isEmpty() || dabs.size() > 4) {
            throw new IllegalArgumentException("A step holds 1-4 dabs, not " + dabs.size());
        }
        for (Dab d : dabs) {
            Objects.requireNonNull(d);
            if (!TerrainKernel.insideLimit(d)) {
                throw new IllegalArgumentException("Dab outside the world: " + d);
            }
        }
        // The first dab is taken before sorting, so every area maps its symmetry images from the
        // step's first dab.
        return new Pass(s, dabs.get(0), TerrainKernel.sorted(dabs), st, w);
    }

    /** The stamp value (0-255) scaled to blocks, rounded. */
    static int lift(int value, int heightBlocks) {
        // Adding 127 before dividing by 255 rounds to nearest. For example, value 128 at 10 blocks
        // gives 1407 / 255 = 5. Value 255 gives exactly heightBlocks and 0 gives 0. The largest
        // product, 255 * 128, fits an int.
        return (value * heightBlocks + 127) / 255;
    }

    /** Where to start scanning down: above the dab by its radius plus eight, and by the stamp
     *  height as well when lowering; clamped to the world. */
    static int scanTop(BrushSpec spec, Dab dab, int worldBottom, int worldTop) {
        HeightmapSpec stamp = spec.heightmap();
        // Computed in long so that extreme y or radius values cannot overflow before clamping.
        long top = (long) dab.blockY() + spec.radius() + 8 + (stamp.lower() ? stamp.heightBlocks() : 0);
        return (int) Math.max(worldBottom, Math.min(worldTop, top));
    }

    /** Where to stop scanning down: below the dab by its radius plus eight, and by the stamp
     *  height as well when raising; clamped to the world. */
    static int scanBottom(BrushSpec spec, Dab dab, int worldBottom, int worldTop) {
        HeightmapSpec stamp = spec.heightmap();
        long bottom = (long) dab.blockY() - spec.radius() - 8 - (stamp.lower() ? 0 : stamp.heightBlocks());
        return (int) Math.max(worldBottom, Math.min(worldTop, bottom));
    }

    /** One dab's height grid: the footprints of every symmetry image folding onto it, plus a
     *  one-column rim so the slope filter can read neighbours past the edge. */
    private static final class Area {
        /** The brush's symmetry, used by {@link #value} to map a column back to stamp pixels. */
        private final Symmetry symmetry;

        /** Inverse of each contributing image; null for the identity. */
        private final Symmetry.Image[] inverses;

        /** Each contributing image's footprint as {x0, x1, z0, z1}. */
        private final int[][] boxes;

        /** The unmapped footprint's lowest corner, where stamp pixel (0,0) lies. */
        private final int ux0, uz0;

        /** Union of every contributing image's footprint. */
        private final int fx0, fx1, fz0, fz1;

        /** The grid: the footprint union with a one-column rim. */
        private final int gx0, gz0, gw, gd;

        /** Scan range for this dab's columns. */
        private final int yTop, yBottom;

        /** Snapshot per grid column: surface height ({@link #NO_SURFACE} when the scan found
         *  none), surface state and plant height, indexed {x * gd + z}. */
        private int[] height, surface, plants;

        /** Chunk window of the grid: origin chunk, depth in chunks, and which chunks are loaded. */
        private int cx0, cz0, cd;
        private boolean[] loaded;

        /**
         * Keeps only the images that map the first dab onto this dab. If none do, this dab's own
         * footprint is used unmapped.
         */
        Area(BrushSpec spec, Dab dab, Dab first, int worldBottom, int worldTop) {
            int r = spec.radius();
            this.symmetry = spec.symmetry();
            List<Symmetry.Image> images = new ArrayList<>();
            for (Symmetry.Image image : symmetry.images()) {
                if (symmetry.imageX(image, first.x16(), first.z16()) == dab.x16()
                        && symmetry.imageZ(image, first.x16(), first.z16()) == dab.z16()) {
                    images.add(image);
                }
            }
            Dab origin = images.isEmpty() ? dab : first;
            if (images.isEmpty()) images.add(Symmetry.Image.IDENTITY);
            this.ux0 = origin.blockX() - r;
            this.uz0 = origin.blockZ() - r;
            Box own = new Box(new BlockPos(ux0, 0, uz0),
                    new BlockPos(ux0 + 2 * r, 0, uz0 + 2 * r));
            this.inverses = new Symmetry.Image[images.size()];
            this.boxes = new int[images.size()][];
            int x0 = Integer.MAX_VALUE, x1 = Integer.MIN_VALUE, z0 = Integer.MAX_VALUE, z1 = Integer.MIN_VALUE;
            for (int i = 0; i < inverses.length; i++) {
                Symmetry.Image image = images.get(i);
                Box mapped = own;
                // The identity keeps a null inverse, which value() reads as "no mapping".
                if (image != Symmetry.Image.IDENTITY) {
                    inverses[i] = image.inverse();
                    mapped = symmetry.imageBox(image, own);
                }
                boxes[i] = new int[] {mapped.min().x(), mapped.max().x(), mapped.min().z(), mapped.max().z()};
                x0 = Math.min(x0, boxes[i][0]);
                x1 = Math.max(x1, boxes[i][1]);
                z0 = Math.min(z0, boxes[i][2]);
                z1 = Math.max(z1, boxes[i][3]);
            }
            this.fx0 = x0;
            this.fx1 = x1;
            this.fz0 = z0;
            this.fz1 = z1;
            // The grid has a one-column rim on every side. For example, fx0 = 10 and fx1 = 20 give
            // gx0 = 9 and gw = 13, covering 9..21.
            this.gx0 = fx0 - 1;
            this.gz0 = fz0 - 1;
            this.gw = fx1 - fx0 + 3;
            this.gd = fz1 - fz0 + 3;
            this.yTop = scanTop(spec, dab, worldBottom, worldTop);
            this.yBottom = scanBottom(spec, dab, worldBottom, worldTop);
        }

        /**
         * A null clip reaches everything; otherwise the footprint union must overlap the clip in x
         * and z.
         */
        boolean reaches(Box clip) {
            return clip == null || (fx1 >= clip.min().x() && fx0 <= clip.max().x()
                    && fz1 >= clip.min().z() && fz0 <= clip.max().z());
        }

        /** Records which chunks of the grid are loaded and allocates the snapshot arrays. */
        void prepare(WorldReader world) {
            // The arithmetic shift floors negative coordinates: -1 >> 4 is chunk -1.
            cx0 = gx0 >> 4;
            cz0 = gz0 >> 4;
            int cw = ((gx0 + gw - 1) >> 4) - cx0 + 1;
            cd = ((gz0 + gd - 1) >> 4) - cz0 + 1;
            loaded = new boolean[cw * cd];
            for (int cx = 0; cx < cw; cx++) {
                for (int cz = 0; cz < cd; cz++) {
                    loaded[cx * cd + cz] = world.isLoaded(cx0 + cx, cz0 + cz);
                }
            }
            height = new int[gw * gd];
            surface = new int[gw * gd];
            plants = new int[gw * gd];
        }

        /** Snapshots one grid row. Columns in unloaded chunks or without a surface keep
         *  {@link #NO_SURFACE}; `found` carries the scan's {surface, plant height}. */
        void snapshotRow(WorldReader world, StateSpace states, int[] found, int x) {
            for (int z = gz0; z < gz0 + gd; z++) {
                int i = grid(x, z);
                // The arrays start at 0, which is a valid height, so every cell must be marked
                // NO_SURFACE before any skip.
                height[i] = NO_SURFACE;
                if (!loadedAt(x, z)) continue;
                int y = SurfaceScan.scan(world, states, x, z, yTop, yBottom, found);
                if (y == NO_SURFACE) continue;
                height[i] = y;
                surface[i] = found[0];
                plants[i] = found[1];
            }
        }

        /** Whether the column is in ANY contributing image's footprint. */
        boolean inFootprint(int x, int z) {
            for (int[] box : boxes) {
                if (x >= box[0] && x <= box[1] && z >= box[2] && z <= box[3]) return true;
            }
            return false;
        }

        boolean inGrid(int x, int z) {
            return x >= gx0 && x < gx0 + gw && z >= gz0 && z < gz0 + gd;
        }

        int grid(int x, int z) {
            return (x - gx0) * gd + (z - gz0);
        }

        int heightAt(int x, int z) {
            return height[grid(x, z)];
        }

        boolean loadedAt(int x, int z) {
            // The column must lie inside the grid; otherwise the index falls outside the array.
            return loaded[((x >> 4) - cx0) * cd + ((z >> 4) - cz0)];
        }

        /** The raw stamp value at a footprint column: the maximum over every image whose copy
         *  of the stamp covers it. */
        int value(HeightmapSpec stamp, byte[] heights, int x, int z) {
            int value = 0;
            for (int i = 0; i < boxes.length; i++) {
                int[] box = boxes[i];
                if (x < box[0] || x > box[1] || z < box[2] || z > box[3]) continue;
                int u, v;
                if (inverses[i] == null) {
                    u = x - ux0;
                    v = z - uz0;
                } else {
                    u = (int) (symmetry.cellX(inverses[i], x, z) - ux0);
                    v = (int) (symmetry.cellZ(inverses[i], x, z) - uz0);
                }
                // The byte is masked to 0-255. Where copies overlap, the highest value wins
                // instead of the values adding up.
                value = Math.max(value, heights[v * stamp.side() + u] & 0xFF);
            }
            return value;
        }
    }

    /** A resumable Heightmap application driven in chunks: {@link #advance} reads the world
     *  and reshapes columns until it finishes or the deadline passes. */
    static final class Pass {
        /**
         * System.nanoTime is read only once per 64 work units. A snapshot row counts gd units and
         * a footprint column counts one.
         */
        private static final int CHECK_EVERY = 64;

        private final BrushSpec spec;
        private final HeightmapSpec stamp;
        private final byte[] heights;
        private final StrokeState stroke;
        private final WorldReader world;
        private final StateSpace states;
        private final int worldTop;
        private final int worldBottom;
        private final Box clip;
        private final Area[] areas;
        private final CellPlan cells;
        private final ColumnFilter filter;

        private final int[] found = new int[2];

        // Walk cursors: phase 1 snapshots rows, phase 2 walks columns.
        private boolean reading = true;
        private int area, row, column;
        private boolean prepared;
        private boolean done;

        Pass(BrushSpec spec, Dab first, Dab[] dabs, StrokeState stroke, WorldReader world) {
            this.spec = spec;
            this.stamp = spec.heightmap();
            this.heights = stamp.heights();
            this.stroke = stroke;
            this.world = world;
            this.states = world.states();
            this.worldTop = world.topYExclusive() - 1;
            this.worldBottom = world.bottomY();
            this.clip = spec.clip();
            this.cells = new CellPlan(world, clip, new CellPlan.Layout() {
                @Override
                public long key(int x, int y, int z) {
                    return cellKey(x, y, z);
                }

                @Override
                public boolean loaded(int x, int z) {
                    return loadedAt(x, z);
                }
            });
            // Every plan starts capped at the largest stamp's bound; limit() can only lower that
            // cap.
            this.cells.limit(HeightmapSpec.MAX_STEP_CELLS);

            Area[] reaching = new Area[dabs.length];
            int n = 0;
            for (Dab dab : dabs) {
                Area area = new Area(spec, dab, first, worldBottom, worldTop);
                // Areas whose footprint misses the clip are dropped. If none remain, the pass is
                // done at once and advance returns true.
                if (area.reaches(clip)) reaching[n++] = area;
            }
            this.areas = Arrays.copyOf(reaching, n);
            this.filter = stroke.filter(spec.mask(), states, world);
            this.done = areas.length == 0;
        }

        /**
         * The value is clamped to [0, MAX_STEP_CELLS], so a negative or oversized request never
         * lifts the cap.
         */
        void limit(long maxCells) {
            cells.limit(Math.min(HeightmapSpec.MAX_STEP_CELLS, Math.max(0L, maxCells)));
        }

        CellPlan cells() {
            return cells;
        }

        /**
         * Works until done or past the deadline, checked every {@link #CHECK_EVERY} units:
         * first snapshots every area's grid row by row, then walks each area's footprint
         * columns. Returns false while work remains.
         */
        boolean advance(long deadline) {
            int work = 0;
            while (!done) {
                if (work >= CHECK_EVERY) {
                    if (System.nanoTime() >= deadline) return false;
                    work = 0;
                }
                // Every area is snapshotted before any column is reshaped, because phase 2 reads
                // the heights of other areas, both earlier and later.
                if (reading) {
                    Area a = areas[area];
                    // prepared, row and area persist across calls, so a pass stopped by the
                    // deadline resumes at the next row.
                    if (!prepared) {
                        a.prepare(world);
                        prepared = true;
                        row = a.gx0;
                    }
                    a.snapshotRow(world, states, found, row);
                    work += a.gd;
                    if (++row < a.gx0 + a.gw) continue;
                    prepared = false;
                    if (++area < areas.length) continue;
                    reading = false;
                    area = 0;
                    // Phase 2 walks the footprint union, not the grid, so rim columns are never
                    // reshaped.
                    row = areas[0].fx0;
                    column = areas[0].fz0;
                    continue;
                }

                Area a = areas[area];
                int x = row, z = column;
                // The union rectangle can hold columns that belong to no image's footprint; those
                // are skipped.
                if (a.inFootprint(x, z)) {
                    int i = a.grid(x, z);
                    int h = a.height[i];
                    if (h != NO_SURFACE && !decidedBefore(area, x, z) && insideClip(x, z)) {
                        int value = a.value(stamp, heights, x, z);
                        // A later area that found the same surface height merges its stamp value
                        // here. decidedBefore then stops it from applying that column again.
                        for (int b = area + 1; b < areas.length; b++) {
                            if (areas[b].inFootprint(x, z) && areas[b].heightAt(x, z) == h) {
                                value = Math.max(value, areas[b].value(stamp, heights, x, z));
                            }
                        }
                        column(a, x, z, i, value, filter);
                    }
                }
                work++;
                // Columns are walked z-fastest, then x, then to the next area.
                if (++column <= a.fz1) continue;
                column = a.fz0;
                if (++row <= a.fx1) continue;
                if (++area < areas.length) {
                    row = areas[area].fx0;
                    column = areas[area].fz0;
                    continue;
                }
                done = true;
            }
            return true;
        }

        // ------------------------------------------------ reshaping

        /** Whether an earlier area already holds a surface at this column, so only the first
         *  holder applies it. */
        private boolean decidedBefore(int a, int x, int z) {
            // Any surface counts, even at a different height. Only the first area holding a
            // surface reshapes the column.
            for (int b = 0; b < a; b++) {
                if (areas[b].inFootprint(x, z) && areas[b].heightAt(x, z) != NO_SURFACE) return true;
            }
            return false;
        }

        /** One column: the stroke's first touch records its base height, or a mask rejection;
         *  every touch moves the goal toward the stamp's target and reshapes by the difference. */
        private void column(Area area, int x, int z, int i, int value, ColumnFilter filter) {
            int h = area.height[i];
            long record = stroke.heightmapColumn(x, z);
            int base;
            int goal;
            // Long.MIN_VALUE means the stroke has not touched this column. pack never yields that
            // value here, because base is a real height, never NO_SURFACE.
            if (record == Long.MIN_VALUE) {
                base = h;
                goal = filter.test(x, h, z, area.surface[i], slope(area, x, z, h)) ? h : REJECTED;
                if (goal == REJECTED) {
                    // A rejected column stays rejected for the rest of the stroke.
                    stroke.setHeightmapColumn(x, z, pack(base, REJECTED));
                    return;
                }
            } else {
                // The arithmetic shift restores a negative base, and the int cast takes the goal
                // from the low 32 bits.
                base = (int) (record >> 32);
                goal = (int) record;
                if (goal == REJECTED) return;
            }

            int lift = lift(value, stamp.heightBlocks());
            // The target is always measured from the base recorded at first touch. Repeated dabs
            // therefore cannot push a column past base plus one full lift.
            long target = stamp.lower() ? (long) base - lift : (long) base + lift;
            target = Math.max(worldBottom, Math.min(worldTop, target));
            // The goal only moves further, never back. For example, raising with base 64 and lift
            // 5 gives target 69, and an earlier goal of 71 stays 71.
            int next = (int) (stamp.lower() ? Math.min(goal, target) : Math.max(goal, target));
            stroke.setHeightmapColumn(x, z, pack(base, next));

            // The move starts from the current snapshot and is capped at heightBlocks per step.
            // For example, goal 69 with h = 66 raises by 3.
            if (!stamp.lower() && next > h) raise(area, x, z, i, Math.min(next - h, stamp.heightBlocks()));
            if (stamp.lower() && next < h) lower(area, x, z, i, Math.min(h - next, stamp.heightBlocks()));
        }

        /** Largest surface difference to the four neighbours, reading a neighbour's recorded
         *  base height when the stroke has one and its snapshot otherwise; a neighbour without
         *  a surface counts as level. */
        private int slope(Area area, int x, int z, int h) {
            int step = 0;
            step = Math.max(step, stepTo(area, x, z - 1, h));
            step = Math.max(step, stepTo(area, x, z + 1, h));
            step = Math.max(step, stepTo(area, x - 1, z, h));
            return Math.max(step, stepTo(area, x + 1, z, h));
        }

        /**
         * A recorded base is preferred, so columns already reshaped this stroke do not steepen
         * their neighbours' slope. The grid rim keeps this read in range at footprint edges.
         */
        private int stepTo(Area area, int x, int z, int h) {
            long record = stroke.heightmapColumn(x, z);
            int other = record != Long.MIN_VALUE
                    ? (int) (record >> 32)
                    : area.heightAt(x, z);
            return other == NO_SURFACE ? 0 : Math.abs(other - h);
        }

        /** Fills the open cells above the surface, at most {@code move} high, with the ground
         *  below the surface (or the surface block), caps them with the surface block, and
         *  re-plans the plant cells above the new cap. */
        private void raise(Area area, int x, int z, int i, int move) {
            if (!plantsInsideClip(area, i)) return;
            int h = area.height[i];
            int top = area.surface[i];
            int fill = top;
            if (h - 1 >= worldBottom) {
                int below = world.get(x, h - 1, z);
                if (SurfaceScan.ground(states.flags(below))) fill = below;
            }
            int end = h;
            long limit = Math.min((long) h + move, worldTop);
            // The walk stops at the first non-open cell, after move cells, or at worldTop. For
            // example, h = 64 with move 3 and 65..67 open gives end = 67.
            for (int y = h + 1; y <= limit && SurfaceScan.open(states.flags(world.get(x, y, z))); y++) {
                end = y;
            }
            if (end == h) return; // blocked: the cell above is not open
            // The old surface cell becomes fill, and the cells between it and end are filled as
            // well. end gets the surface block as its cap.
            cells.plan(x, h, z, fill, top);
            for (int y = h + 1; y < end; y++) cells.plan(x, y, z, fill, world.get(x, y, z));
            cells.plan(x, end, z, top, world.get(x, end, z));
            // Plant cells above the new cap, up to the snapshot's plant height, are planned as
            // FILL.
            for (int y = end + 1; y <= h + area.plants[i]; y++) cells.plan(x, y, z, FILL, world.get(x, y, z));
        }

        /** Clears the column from the surface down, at most {@code move} deep and stopping at
         *  structure blocks, re-caps the new floor with the surface block when it is ground,
         *  and clears the plant cells above. */
        private void lower(Area area, int x, int z, int i, int move) {
            if (!plantsInsideClip(area, i)) return;
            int h = area.height[i];
            // The cut spans move cells from the surface down. For example, h = 64 with move 3
            // gives limit 62, so 62..64 are cut.
            int limit = (int) Math.max(worldBottom, (long) h - move + 1L);
            int low = h + 1;
            while (low - 1 >= limit && !SurfaceScan.structure(states.flags(world.get(x, low - 1, z)))) low--;
            // low stays at h + 1 when the surface block itself is a structure block.
            if (low > h) return; // blocked: nothing cut
            if (low - 1 >= worldBottom) {
                int floor = world.get(x, low - 1, z);
                if (SurfaceScan.ground(states.flags(floor))) cells.plan(x, low - 1, z, area.surface[i], floor);
            }
            // Clears from the deepest cut cell up through the old plants.
            for (int y = low; y <= h + area.plants[i]; y++) cells.plan(x, y, z, FILL, world.get(x, y, z));
        }

        /** Whether the column lies inside the clip's x/z range. */
        private boolean insideClip(int x, int z) {
            return clip == null || (x >= clip.min().x() && x <= clip.max().x()
                    && z >= clip.min().z() && z <= clip.max().z());
        }

        /** Whether the column's plants (above the surface, up to the snapshot's plant height)
         *  lie inside the clip's y range; always true without a clip or plants. */
        private boolean plantsInsideClip(Area area, int i) {
            if (clip == null || area.plants[i] == 0) return true;
            int h = area.height[i];
            return h + 1L >= clip.min().y() && (long) h + area.plants[i] <= clip.max().y();
        }

        /** Whether the column's chunk was loaded, per the first area whose grid holds it;
         *  false outside every grid. */
        private boolean loadedAt(int x, int z) {
            for (Area area : areas) {
                if (area.inGrid(x, z)) return area.loadedAt(x, z);
            }
            return false;
        }

        /** Plan key of a cell: its y, the index of the first area whose grid holds it, and
         *  its offset in that grid; {@link Long#MIN_VALUE} outside every grid. */
        private long cellKey(int x, int y, int z) {
            for (int a = 0; a < areas.length; a++) {
                Area area = areas[a];
                if (area.inGrid(x, z)) {
                    // The key holds y above bit 34, the area index in bits 32-33 (up to four
                    // areas), and 16-bit x and z offsets shifted by one. Keys stay distinct while
                    // a grid side is below 65536.
                    return (long) y << 34 | (long) a << 32
                            | (long) ((x - area.gx0 + 1) & 0xFFFF) << 16
                            | ((z - area.gz0 + 1) & 0xFFFF);
                }
            }
            return Long.MIN_VALUE;
        }

        /** Packs a column's base height and goal into one stroke record. */
        private static long pack(int base, int goal) {
            // Masking the goal stops a negative goal, such as REJECTED, from sign-filling the
            // base's high bits.
            return (long) base << 32 | (goal & 0xFFFFFFFFL);
        }
    }
}
