/*
 * Defines the compiled form of a region edit and compiles one from an operation. Fills and biome
 * fills check their budgets while compiling, while a paste is built first and then checked against
 * its estimated cells and section count. The engine walks sectionOrder, handing each section's
 * before state and an empty out to compute, after snapshotting sourceSections.
 */
package dev.mivovex.core.edit;

import dev.mivovex.core.Box;
import dev.mivovex.core.buffer.SectionBuffer;
import dev.mivovex.core.state.StateSpace;

import java.util.Objects;

/**
 * A compiled edit, run section by section: for each key of {@link #sectionOrder()} the engine
 * passes the section as it was and an empty {@code out}; the program sets in {@code out} the cells
 * it writes and leaves the rest {@link SectionBuffer#NONE}.
 */
public interface EditProgram {

    /** The answer of {@link #readColumns} when a section reads nothing outside itself. */
    long[] NO_COLUMNS = new long[0];

    /**
     * Compiles an operation. {@code source} is read by a paste only; {@code maxCells} caps the block
     * cells written, or the biome cells of a biome fill.
     *
     * @throws EditTooLargeException    past a budget
     * @throws IllegalArgumentException when the operation lies outside the build height or the coordinate range
     */
    static EditProgram compile(OpSpec op, SourceBlocks source, StateSpace states,
            RegionProgram.Height height, long maxCells, long maxSections) {
        return switch (op) {
            case OpSpec.Fill fill -> RegionProgram.compile(fill, states, height, maxCells, maxSections);
            // The biome fill is expanded into its symmetry copies before compiling, with the world
            // height bounding its columns.
            case OpSpec.BiomeFill fill -> BiomeFillProgram.compile(fill, OpSymmetry.copies(fill),
                    height.bottomY(), height.topYExclusive(), maxCells, maxSections);
            case OpSpec.PasteMany paste -> {
                // A paste must have a source; null throws here.
                EditProgram program = PasteManyProgram.compile(paste, Objects.requireNonNull(source), states, height);
                // The section count is the length of the processing order.
                long sections = program.sectionOrder().length;
                if (program.estimatedCells() > maxCells || sections > maxSections) {
                    // When both budgets are exceeded, the message and fields report cells.
                    boolean cells = program.estimatedCells() > maxCells;
                    long count = cells ? program.estimatedCells() : sections;
                    long limit = cells ? maxCells : maxSections;
                    throw new EditTooLargeException(count + (cells ? " cells" : " sections")
                            + " > budget of " + limit, count, limit);
                }
                yield program;
            }
        };
    }

    String label();

    /** The box around every cell the program may write. */
    Box bounds();

    long estimatedCells();

    /** Sections whose pre-state must be snapshot before any is written ({@link ComputeContext#source}). */
    long[] sourceSections();

    /** The destination section keys, in processing order. */
    long[] sectionOrder();

    /**
     * The chunk columns (packed as {@code Regions.column}) besides the section's own whose live
     * cells computing that section reads through {@link ComputeContext#world()}.
     */
    default long[] readColumns(long packedSpKey) {
        // By default a section reads nothing beyond its own column.
        return NO_COLUMNS;
    }

    void compute(long key, SectionBuffer before, SectionBuffer out, ComputeContext ctx);
}
