package dev.mivovex.server.engine.impl;

import java.util.UUID;

/**
 * One piece of brush work the broker may run, possibly in parts.
 */
@FunctionalInterface
public interface BrushWork {

    /**
     * Run the piece.
     */
    void run();

    /**
     * Called if the piece is dropped without being run. Default: nothing.
     */
    default void dropped() {}

    /**
     * The stroke this piece belongs to; {@code null} (the default) marks standalone work.
     */
    default UUID owner() {
        return null;
    }

    /**
     * Run a part of the piece before {@code deadline}. Returns whether the work completed;
     * the default runs the whole piece at once.
     */
    default boolean runPart(long deadline) {
        // The default ignores the deadline and may overrun it.
        run();
        return true;
    }

    /** The estimated cost of the next piece in nanoseconds. Default: {@code 0}. */
    default long nextPieceNanos() { return 0L; }

    /** Whether a new piece must be admitted despite the tick deadline. */
    default boolean essential() { return false; }
}
