/*
 * Sealed set of records, one per kind of mask condition, which BoundRules matches exhaustively in
 * a switch. The records check their own fields. Height and Slope accept min above max, and such a
 * range matches no cell in BoundRules.
 */
package dev.mivovex.core.mask;

import dev.mivovex.core.NamespacedId;

import java.util.Objects;

/** One mask condition; {@link BoundRules} compiles it against a state space. */
public sealed interface MaskRule {

    /** Any state of a block. */
    record Block(NamespacedId block) implements MaskRule {
        public Block { Objects.requireNonNull(block); }
    }

    /** One exact state. */
    record State(int state) implements MaskRule {
    }

    /** Any state in a block tag. */
    record Tag(NamespacedId tag) implements MaskRule {
        public Tag { Objects.requireNonNull(tag); }
    }

    /** A cell height within {@code [min, max]}. */
    record Height(int min, int max) implements MaskRule {
    }

    /** A surface slope, in blocks to the steepest neighbour, within {@code [min, max]}. */
    record Slope(int min, int max) implements MaskRule {
    }

    /** A block of the kind within {@code reach} cells on every axis, the cell itself left out. */
    record Near(NamespacedId block, int reach) implements MaskRule {
        /** Largest reach: a cube of 17 cells a side. */
        public static final int MAX_REACH = 8;

        /**
         * Bounding reach also bounds the per-cell scan in BoundRules: at reach 8 it reads at most
         * 17 × 17 × 17 − 1 = 4912 neighbours.
         */
        public Near {
            Objects.requireNonNull(block);
            if (reach < 1 || reach > MAX_REACH) throw new IllegalArgumentException("Near reach must be 1-" + MAX_REACH);
        }
    }
}
