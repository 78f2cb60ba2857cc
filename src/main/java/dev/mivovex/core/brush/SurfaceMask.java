/*
 * A closed choice of surface filter: Any passes every surface, and Rules wraps a non-null edit
 * mask that ColumnFilter binds to states and a world.
 */
package dev.mivovex.core.brush;

import dev.mivovex.core.mask.EditMask;

import java.util.Objects;

/** The brush's surface filter: which surface blocks and slopes a brush may change. */
public sealed interface SurfaceMask {

    SurfaceMask ANY = new Any();

    /** Every surface. */
    record Any() implements SurfaceMask {
    }

    /** Surfaces whose block, height and slope pass the rules. */
    record Rules(EditMask mask) implements SurfaceMask {
        public Rules { Objects.requireNonNull(mask); }
    }
}
