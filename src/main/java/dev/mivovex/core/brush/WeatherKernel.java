/*
 * Plans a weather brush step: each dab's masked volume is gathered with its falloff weight, then
 * run through the mode's passes in order. A pass judges all its cells against one snapshot before
 * recording results. Every pass and dab of the step shares one results map, read back through a
 * view, so later work sees earlier changes. At the end the sorted changes go to a cell plan that
 * emits into the sink.
 */
package dev.mivovex.core.brush;

import dev.mivovex.core.Box;
import dev.mivovex.core.state.StateSpace;
import dev.mivovex.core.world.WorldReader;

import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.util.List;
import java.util.Objects;

/**
 * The WEATHER tool, worked through the brush's ball or cube as passes over its cells. An erode pass
 * clears ground with at least {@code faces} open neighbours, leaving it to the fluid beside it; a
 * fill pass fills an open cell that has at least {@code faces} ground neighbours with the commonest
 * of them. ERODE and FILL_IN are one pass each, MELT erodes hard then fills soft, ROUGHEN erodes and
 * fills half the cells at random. The falloff thins every pass toward the rim.
 */
final class WeatherKernel implements BrushKernel {

    /**
     * One pass: erode or fill, how many of the six faces must qualify, and a factor on each cell's
     * chance of being tried.
     */
    private record Pass(boolean erode, int faces, double odds) {}

    private static final int[][] FACES = {{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}};

    /**
     * MELT's erode bar of 2 strips more ground than ERODE's 3; ROUGHEN's 0.5 odds halve every
     * cell's chance in both passes.
     */
    private static List<Pass> passes(WeatherSpec.Mode mode) {
        return switch (mode) {
            case ERODE -> List.of(new Pass(true, 3, 1));
            case FILL_IN -> List.of(new Pass(false, 4, 1));
            case MELT -> List.of(new Pass(true, 2, 1), new Pass(false, 5, 1));
            case ROUGHEN -> List.of(new Pass(true, 3, 0.5), new Pass(false, 3, 0.5));
        };
    }

    @Override
    public void applyStep(BrushSpec s, List<Dab> dabs, StrokeState st, WorldReader w, CellSink out) {
        Objects.requireNonNull(out);
        Dab[] order = TerrainKernel.check(s, BrushTool.WEATHER, dabs, st, w);
        StateSpace states = w.states();
        int bottom = w.bottomY(), top = w.topYExclusive() - 1;
        Box clip = s.clip();
        ColumnFilter filter = st.filter(s.mask(), states, w);
        List<Pass> passes = passes(s.weather().mode());
        // The step's writes by cell; later dabs and passes read through them.
        Long2IntOpenHashMap written = new Long2IntOpenHashMap();
        View view = new View(w, written, states.air());
        LongArrayList cells = new LongArrayList();
        LongArrayList hits = new LongArrayList();
        Int2IntOpenHashMap next = new Int2IntOpenHashMap();
        for (Dab d : order) {
            cells.clear();
            TerrainKernel.volume(s, d, w, (x, y, z, own, t) -> {
                // The mask sees the live world state, not the view, so earlier dabs' changes do
                // not alter which cells it accepts.
                if (!filter.test(x, y, z, w.get(x, y, z), 0)) return;
                cells.add(TerrainKernel.cell(x, y, z));
                // The weight rides along in hundredths.
                cells.add(Math.round(100 * TerrainKernel.weight(s.falloff(), t)));
            });
            for (int p = 0; p < passes.size(); p++) {
                Pass pass = passes.get(p);
                hits.clear();
                // Every cell of a pass is judged on the view before the pass, then the pass is written.
                for (int i = 0; i < cells.size(); i += 2) {
                    long key = cells.getLong(i);
                    int x = x(key), y = y(key), z = z(key);
                    // A cell is tried only when its chance times 100 is under its weight times the
                    // pass odds, so weight 80 and odds 0.5 set the bar at 40; the salt differs per
                    // pass, so each pass draws apart from the others.
                    if (TerrainKernel.chance(x, y, z, 31L * p + s.weather().mode().ordinal()) * 100
                            >= cells.getLong(i + 1) * pass.odds()) continue;
                    int flags = states.flags(view.get(x, y, z));
                    if (pass.erode() ? !SurfaceScan.ground(flags) : !SurfaceScan.open(flags)) continue;
                    next.clear();
                    int count = 0;
                    for (int[] f : FACES) {
                        int ny = y + f[1];
                        // Neighbours outside the build height or in unloaded chunks count as
                        // neither open nor ground, so edge cells must meet the quota from fewer
                        // faces.
                        if (ny < bottom || ny > top || !w.isLoaded((x + f[0]) >> 4, (z + f[2]) >> 4)) continue;
                        int n = view.get(x + f[0], ny, z + f[2]);
                        int nf = states.flags(n);
                        if (pass.erode() ? SurfaceScan.open(nf) : SurfaceScan.ground(nf)) {
                            count++;
                            if (!pass.erode()) next.addTo(n, 1);
                        }
                    }
                    if (count < pass.faces()) continue;
                    hits.add(key);
                    // Eroded cells store the FILL marker, which the view reads as air; filled
                    // cells take the neighbours' commonest state.
                    hits.add(pass.erode() ? CellPlan.FILL : commonest(next));
                }
                // Recording only after the whole pass is judged keeps each result independent of
                // scan order within the pass.
                for (int i = 0; i < hits.size(); i += 2) written.put(hits.getLong(i), (int) hits.getLong(i + 1));
            }
        }
        // Sorted keys keep each column's cells together.
        long[] keys = written.keySet().toLongArray();
        java.util.Arrays.sort(keys);
        CellPlan plan = TerrainKernel.plan(w, clip);
        for (long key : keys) {
            int x = x(key), y = y(key), z = z(key);
            // The plan gets the new state and the live world state, so it compares against the
            // cell as it stood before the step.
            plan.plan(x, y, z, written.get(key), w.get(x, y, z));
        }
        plan.emit(out);
    }

    /**
     * Returns -1 only for an empty tally, which a fill never reaches here since every fill pass
     * needs at least three ground faces.
     */
    private static int commonest(Int2IntOpenHashMap counts) {
        int best = -1, most = 0;
        for (var e : counts.int2IntEntrySet()) {
            // Ties go to the lower state, so the choice does not depend on the map's order.
            if (e.getIntValue() > most || e.getIntValue() == most && e.getIntKey() < best) {
                best = e.getIntKey();
                most = e.getIntValue();
            }
        }
        return best;
    }

    /**
     * Keys hold x in the top 26 bits, z in the next 26 and y in the low 12, each signed;
     * arithmetic shifts restore the sign.
     */
    private static int x(long key) {
        return (int) (key >> 38);
    }

    /**
     * Sign-extends the low 12 bits, so a stored 0xFFF reads as -1.
     */
    private static int y(long key) {
        return (int) (key << 52 >> 52);
    }

    private static int z(long key) {
        return (int) (key << 26 >> 38);
    }

    /** The world as the step has written it so far; cleared cells read as air. */
    private record View(WorldReader w, Long2IntOpenHashMap written, int air) {
        int get(int x, int y, int z) {
            long key = TerrainKernel.cell(x, y, z);
            if (!written.containsKey(key)) return w.get(x, y, z);
            int state = written.get(key);
            return state == CellPlan.FILL ? air : state;
        }
    }
}
