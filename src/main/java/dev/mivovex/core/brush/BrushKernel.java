/*
 * One contract for every brush tool: apply a single step's dabs, reading the world and writing
 * changes to a sink.
 */
package dev.mivovex.core.brush;

import dev.mivovex.core.world.WorldReader;

import java.util.List;

/** A brush tool's work: one step of 1-4 dabs (a dab and its symmetry images) written to a sink. */
public interface BrushKernel {

    void applyStep(BrushSpec s, List<Dab> dabs, StrokeState st, WorldReader w, CellSink out);
}
