/*
 * Describes the three region operations a client can request, each record rejecting null parts in
 * its compact constructor. A paste wraps a source, at least one placement, its options and its
 * symmetry; a biome fill validates its id by building a NamespacedId from it.
 */
package dev.mivovex.core.edit;

import dev.mivovex.core.BlockPos;
import dev.mivovex.core.Box;
import dev.mivovex.core.NamespacedId;
import dev.mivovex.core.brush.Symmetry;
import dev.mivovex.core.transform.Orientation;

import java.util.List;
import java.util.Objects;

/** A region operation as the client asks for it. */
public sealed interface OpSpec {

    /** Every cell of {@code box} the mask accepts takes the pattern. */
    record Fill(Box box, Pattern pattern, CellMask mask) implements OpSpec {
        public Fill {
            Objects.requireNonNull(box);
            Objects.requireNonNull(pattern);
            Objects.requireNonNull(mask);
        }
    }

    /**
     * The biome of {@code box}, and of its symmetry images, becomes {@code biomeId}.
     *
     * @param columns whole columns from the bottom to the top of the world, not only the box's layers
     */
    record BiomeFill(Box box, String biomeId, boolean columns, Symmetry symmetry) implements OpSpec {
        public BiomeFill {
            Objects.requireNonNull(box);
            // Built only so its construction checks the id.
            new NamespacedId(biomeId);
            Objects.requireNonNull(symmetry);
        }
    }

    /** One source pasted at each placement, and at each placement's symmetry images. */
    record PasteMany(Source src, List<Placement> placements, PasteOptions options, Symmetry symmetry) implements OpSpec {

        /** Where the pasted cells come from. {@code id} is the asset path or upload id; null for the clipboard. */
        public record Source(Kind kind, String id) {
            public enum Kind { CLIPBOARD, ASSET, SELECTION, GENERATED }

            public Source {
                Objects.requireNonNull(kind);
                // The two sides differ exactly when the rule is broken: a clipboard with an id, or
                // another kind without one, throws.
                if ((kind == Kind.CLIPBOARD) != (id == null)) {
                    throw new IllegalArgumentException("Only a clipboard source has no id");
                }
            }
        }

        /** The source's anchor lands on {@code origin}, the source turned by {@code orientation}. */
        public record Placement(BlockPos origin, Orientation orientation) {
            public Placement {
                Objects.requireNonNull(origin);
                Objects.requireNonNull(orientation);
            }
        }

        public PasteMany {
            Objects.requireNonNull(src);
            // List.copyOf makes an unmodifiable copy, so later changes to the caller's list do not
            // reach the record, and it throws on a null list or element.
            placements = List.copyOf(placements);
            if (placements.isEmpty()) throw new IllegalArgumentException("A paste needs a placement");
            Objects.requireNonNull(options);
            Objects.requireNonNull(symmetry);
        }
    }
}
