package dev.mivovex.core.brush;

import dev.mivovex.core.Box;
import dev.mivovex.core.history.BiomeHistory;
import dev.mivovex.core.mask.MaskedKernel;
import dev.mivovex.core.state.StateSpace;
import dev.mivovex.core.world.WorldReader;

import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongListIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.List;
import java.util.Objects;

/**
 * Stamps biomes onto the world's 4-block quart grid.
 *
 * <p>{@link Shape} gives a sphere or an aligned box at the same radius, as for the terrain
 * brushes.
 */
final class BiomeKernel implements MaskedKernel.Grouped {

    /**
     * How far past the brush radius a column gate will still look for the surface, in blocks.
     */
    static final int SCAN_MARGIN = 8;

    @Override
    public void applyStep(BrushSpec s, List<Dab> dabs, StrokeState st,
                          WorldReader w, CellSink out) {
        // With no mask judge, only the spec's own surface mask can reject cells.
        applyStep(s, dabs, st, w, out, null);
    }

    @Override
    public void applyStep(BrushSpec s, List<Dab> dabs, StrokeState st,
                          WorldReader w, CellSink out, MaskedKernel.Judge mask) {
        Objects.requireNonNull(s);
        Objects.requireNonNull(w);
        Objects.requireNonNull(out);
        if (s.tool() != BrushTool.BIOME) {
            throw new IllegalArgumentException("Biome kernel given a " + s.tool() + " brush");
        }
        BiomeSpec biome = s.biome();
        StateSpace states = w.states();

        // `Any` filters nothing, so no filter is bound for it.
        ColumnFilter filter = s.mask() instanceof SurfaceMask.Any
                ? null : ColumnFilter.bind(s.mask(), states).on(w);
        boolean slope = filter != null && ColumnFilter.usesSlope(s.mask());

        int bottom = w.bottomY();
        int top = w.topYExclusive();
        // An arithmetic shift floors, so negative heights map correctly: bottom -64 gives quart
        // -16.
        int minQy = bottom >> 2;
        // The top is exclusive, so the last whole quart is one below: top 320 gives 79.
        int maxQy = (top >> 2) - 1;

        // Collected across the whole stroke, so overlapping dabs add each cell only once.
        LongLinkedOpenHashSet chosen = new LongLinkedOpenHashSet();
        // Keyed at y = 0, so a column is chosen once per stroke even when dabs sit at different
        // heights.
        LongOpenHashSet columnsSeen = new LongOpenHashSet();
        for (Dab dab : dabs) {
            if (biome.columns()) {
                columns(s, dab, chosen, columnsSeen);
            } else {
                cells(s, dab, minQy, maxQy, chosen);
            }
        }

        // Reused across columns; after a successful scan, found[0] holds the surface block state.
        int[] found = new int[2];
        Box clip = s.clip();
        for (LongListIterator it = chosen.iterator(); it.hasNext(); ) {
            long key = it.nextLong();
            int qx = BiomeHistory.keyX(key), qy = BiomeHistory.keyY(key), qz = BiomeHistory.keyZ(key);
            // Quart q spans blocks 4q to 4q+3, so its centre sample is 4q+2; qx = -1 gives -2.
            int cx = (qx << 2) + 2, cz = (qz << 2) + 2;

            // Cells in unloaded chunks are skipped.
            if (!w.isLoaded(cx >> 4, cz >> 4)) {
                continue;
            }
            // A clip bounds the whole edit. Checked on the block the centre sample stands for.
            if (clip != null && (cx < clip.min().x() || cx > clip.max().x()
                    || cz < clip.min().z() || cz > clip.max().z())) {
                continue;
            }

            if (biome.columns()) {
                // One decision per column.
                if (filter != null || mask != null) {
                    // Without a filter or mask, every column passes and no surface scan is made.
                    if (!columnPasses(s, w, states, cx, qy, cz, filter, slope, mask, found)) {
                        continue;
                    }
                }
                // The whole world height is stamped, so the key's qy only sets where the surface
                // scan looks.
                for (int y = minQy; y <= maxQy; y++) {
                    int cy = (y << 2) + 2;
                    if (clip == null || (cy >= clip.min().y() && cy <= clip.max().y())) {
                        out.biome(qx, y, qz, biome.biomeId());
                    }
                }
            } else {
                int cy = (qy << 2) + 2;
                if (clip != null && (cy < clip.min().y() || cy > clip.max().y())) {
                    continue;
                }
                // Filter and mask are judged on the block at the cell's centre sample.
                if (filter != null && !filter.test(cx, cy, cz, w.get(cx, cy, cz), 0)) {
                    continue;
                }
                if (mask != null && !mask.accepts(cx, cy, cz)) {
                    continue;
                }
                out.biome(qx, qy, qz, biome.biomeId());
            }
        }
    }

    // ---- column planes ----------------------------------------------------------------------

    /**
     * One circle in the plane; each column it covers is added once, at the dab's quart height.
     *
     * <p>The column under the click is always added too.
     */
    private static void columns(BrushSpec s, Dab dab, LongLinkedOpenHashSet chosen,
                                LongOpenHashSet seen) {
        long r16 = (long) s.radius() * 16L;
        // Quart range around the dab, measured from the cell centres at (+2,+2).
        int dabQy = dab.blockY() >> 2;
        // Cell centres sit at 64q+32 sixteenths. floorDiv and the +1 widen the range, and inside()
        // trims it. For x16 = 0 and r16 = 32 this gives qx -1..0, with centres at -32 and 32.
        int qx0 = Math.floorDiv(dab.x16() - (int) r16 - 32, 64);
        int qx1 = Math.floorDiv(dab.x16() + (int) r16 - 32, 64) + 1;
        int qz0 = Math.floorDiv(dab.z16() - (int) r16 - 32, 64);
        int qz1 = Math.floorDiv(dab.z16() + (int) r16 - 32, 64) + 1;

        // Added even when the radius misses every cell centre, so a click always changes
        // something.
        if (seen.add(BiomeHistory.key(dab.blockX() >> 2, 0, dab.blockZ() >> 2))) {
            add(chosen, dab.blockX() >> 2, dabQy, dab.blockZ() >> 2);
        }
        for (int qx = qx0; qx <= qx1; qx++) {
            for (int qz = qz0; qz <= qz1; qz++) {
                long dx = 64L * qx + 32L - dab.x16(), dz = 64L * qz + 32L - dab.z16();
                // dy is 0, so only the distance in the plane counts.
                if (!inside(s.shape(), dx, 0L, dz, r16)) {
                    continue;
                }
                // One representative cell per column; the seen set keys columns at y = 0.
                if (seen.add(BiomeHistory.key(qx, 0, qz))) {
                    add(chosen, qx, dabQy, qz);
                }
            }
        }
    }

    /** Cell-sampled: the quart grid is the biome grid, so the centre is the centre. */
    private static void cells(BrushSpec s, Dab dab, int minQy, int maxQy,
                              LongLinkedOpenHashSet out) {
        long r16 = (long) s.radius() * 16L;
        int qx0 = Math.floorDiv(dab.x16() - (int) r16 - 32, 64);
        int qx1 = Math.floorDiv(dab.x16() + (int) r16 - 32, 64) + 1;
        // Clamped to the world's quart range, so cells above or below the world are never added.
        int qy0 = Math.max(minQy, Math.floorDiv(dab.y16() - (int) r16 - 32, 64));
        int qy1 = Math.min(maxQy, Math.floorDiv(dab.y16() + (int) r16 - 32, 64) + 1);
        int qz0 = Math.floorDiv(dab.z16() - (int) r16 - 32, 64);
        int qz1 = Math.floorDiv(dab.z16() + (int) r16 - 32, 64) + 1;

        // The centre quart, forced in: it is the block a player clicked.
        int centreQy = dab.blockY() >> 2;
        // The forced centre is skipped when the click lies outside the world's height.
        if (centreQy >= minQy && centreQy <= maxQy) {
            add(out, dab.blockX() >> 2, centreQy, dab.blockZ() >> 2);
        }

        for (int qy = qy0; qy <= qy1; qy++) {
            for (int qx = qx0; qx <= qx1; qx++) {
                for (int qz = qz0; qz <= qz1; qz++) {
                    long dx = 64L * qx + 32L - dab.x16();
                    long dy = 64L * qy + 32L - dab.y16();
                    long dz = 64L * qz + 32L - dab.z16();
                    if (inside(s.shape(), dx, dy, dz, r16)) {
                        add(out, qx, qy, qz);
                    }
                }
            }
        }
    }

    private static void add(LongLinkedOpenHashSet out, int qx, int qy, int qz) {
        out.add(BiomeHistory.key(qx, qy, qz));
    }

    /** Whether a cell centre at the given offset, in sixteenths of a block, lies inside the shape. */
    static boolean inside(Shape shape, long dx, long dy, long dz, long r16) {
        if (shape == Shape.CIRCLE) {
            // Squared distances avoid a square root, and long keeps them from overflowing.
            return dx * dx + dy * dy + dz * dz <= r16 * r16;
        }
        // The box test is per-axis, so corners up to r16 on every axis count as inside.
        return Math.abs(dx) <= r16 && Math.abs(dy) <= r16 && Math.abs(dz) <= r16;
    }

    /**
     * Whether the surface found in this column passes the filter and the mask. A column with no
     * surface passes nothing.
     */
    private static boolean columnPasses(BrushSpec s, WorldReader w, StateSpace states,
                                        int cx, int qy, int cz, ColumnFilter filter,
                                        boolean slope, MaskedKernel.Judge mask, int[] found) {
        // Scan for the surface within the brush radius plus SCAN_MARGIN of the dab's height,
        // clamped to the world.
        int dabY = (qy << 2) + 2;
        // With qy = 16 (dabY 66) and radius 4, reach is 12, so the scan covers y 78 down to 54.
        long reach = (long) s.radius() + SCAN_MARGIN;
        int bottom = w.bottomY(), top = w.topYExclusive() - 1;
        int yTop = (int) Math.max(bottom, Math.min(top, dabY + reach));
        int yBottom = (int) Math.max(bottom, Math.min(top, dabY - reach));

        int y = SurfaceScan.scan(w, states, cx, cz, yTop, yBottom, found);
        // NONE means no surface was found in range.
        if (y == SurfaceScan.NONE) {
            return false;
        }
        int state = found[0];

        if (filter != null) {
            // Slope costs four extra column scans, so it is computed only when the mask uses it.
            int step = slope ? slope(w, states, cx, y, cz, yTop, yBottom) : 0;
            if (!filter.test(cx, y, cz, state, step)) {
                return false;
            }
        }
        return mask == null || mask.accepts(cx, y, cz);
    }

    /**
     * The largest step to a loaded neighbouring column's surface, in blocks.
     */
    private static int slope(WorldReader w, StateSpace states,
                             int cx, int surfaceY, int cz, int yTop, int yBottom) {
        int steepest = 0;
        for (int[] d : new int[][] {{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
            int nx = cx + d[0], nz = cz + d[1];
            // Unloaded neighbours are ignored, so columns at a loaded edge may report a smaller
            // slope.
            if (!w.isLoaded(nx >> 4, nz >> 4)) {
                continue;
            }
            // Only the height is needed here, so no state buffer is passed.
            int ny = SurfaceScan.scan(w, states, nx, nz, yTop, yBottom, null);
            if (ny != SurfaceScan.NONE) {
                // Neighbours without a surface add nothing; with none found, the slope is 0.
                steepest = Math.max(steepest, Math.abs(ny - surfaceY));
            }
        }
        return steepest;
    }
}
