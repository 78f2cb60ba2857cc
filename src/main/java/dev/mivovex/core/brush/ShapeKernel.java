/*
 * Fills a ball or cube around each dab of a step with the pattern. The dabs are checked and
 * sorted, and each dab's volume cells are thinned by falloff, deduplicated across images and
 * filtered by the surface mask. Only cells whose state actually changes reach the sink.
 */
package dev.mivovex.core.brush;

import dev.mivovex.core.edit.ComputeContext;
import dev.mivovex.core.world.WorldReader;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.List;
import java.util.Objects;

/**
 * The SHAPE tool: fills a ball (CIRCLE) or a cube (SQUARE) of the brush radius around each dab with
 * the pattern. A falloff other than CONSTANT thins the shape toward its rim.
 */
final class ShapeKernel implements BrushKernel {

    @Override
    public void applyStep(BrushSpec s, List<Dab> dabs, StrokeState st, WorldReader w, CellSink out) {
        Objects.requireNonNull(out);
        Dab[] order = TerrainKernel.check(s, BrushTool.SHAPE, dabs, st, w);
        ColumnFilter filter = st.filter(s.mask(), w.states(), w);
        ComputeContext ctx = TerrainKernel.context(w);
        // Where images overlap, a cell is written once, by the first dab.
        LongOpenHashSet taken = new LongOpenHashSet();
        for (Dab d : order) {
            TerrainKernel.volume(s, d, w, (x, y, z, own, t) -> {
                // Outside the dab's own cell, the cell is kept only when its fixed chance falls
                // below the falloff weight: CONSTANT keeps every cell, and LINEAR at half the
                // radius keeps about half.
                if (!own && TerrainKernel.chance(x, y, z, 7) >= TerrainKernel.weight(s.falloff(), t)) return;
                // The cell is claimed before the filter and pattern run, so the first dab in
                // sorted order owns it even if it writes nothing.
                if (!taken.add(TerrainKernel.cell(x, y, z))) return;
                int before = w.get(x, y, z);
                // SHAPE always passes a slope of 0, so a slope rule in the mask sees every cell as
                // flat.
                if (!filter.test(x, y, z, before, 0)) return;
                int state = s.pattern().apply(ctx, x, y, z, before);
                if (state != before) out.changed(x, y, z, state, before);
            });
        }
    }
}
