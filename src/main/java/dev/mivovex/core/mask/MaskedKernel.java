/*
 * Holds the types for brush kernels that run the mask check themselves. Judge answers for a single
 * cell. A Grouped kernel receives a Judge together with a whole step of dabs, so it can consult
 * the mask once for the cell standing in for each group.
 */
package dev.mivovex.core.mask;

import dev.mivovex.core.brush.BrushKernel;
import dev.mivovex.core.brush.BrushSpec;
import dev.mivovex.core.brush.CellSink;
import dev.mivovex.core.brush.Dab;
import dev.mivovex.core.brush.StrokeState;
import dev.mivovex.core.world.WorldReader;

import java.util.List;

/** Brush kernels that apply the global mask themselves. */
public interface MaskedKernel {

    /** The global mask's verdict on a cell. */
    @FunctionalInterface
    interface Judge {
        boolean accepts(int x, int y, int z);
    }

    /** A kernel judged once per group of dabs, where it knows which cell stands for a group. */
    interface Grouped extends BrushKernel {
        void applyStep(BrushSpec s, List<Dab> dabs, StrokeState st, WorldReader w, CellSink out, Judge mask);
    }
}
