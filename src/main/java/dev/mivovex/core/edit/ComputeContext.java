package dev.mivovex.core.edit;

import dev.mivovex.core.buffer.SectionBuffer;
import dev.mivovex.core.state.StateSpace;
import dev.mivovex.core.world.WorldReader;

/**
 * Everything a {@link EditProgram#compute} call needs from the engine, without
 * exposing the engine.
 */
public interface ComputeContext {

    /** The state alphabet ids resolve against. */
    StateSpace states();

    /**
     * Live world access. Defaults to {@code null} when the context offers none.
     */
    default WorldReader world() {
        // Callers must handle a null world.
        return null;
    }

    /**
     * Per-cell write authorisation. Defaults to allowing every cell.
     */
    default boolean mayWrite(int x, int y, int z) {
        // Grants every cell unless a context overrides it.
        return true;
    }

    /** The compile's seed. */
    long seed();

    /**
     * The pre-state block section for the given packed section key.
     */
    SectionBuffer source(long packedSpKey);

    /**
     * Reports a count of contribution conflicts. Default: ignore. */
    default void conflicts(int count) {
    }
}
