/*
 * Expands a biome fill into one fill per distinct symmetry image box, each carrying no symmetry so
 * it is not expanded again; every other operation stays a single identity copy.
 */
package dev.mivovex.core.edit;

import dev.mivovex.core.Box;
import dev.mivovex.core.brush.Symmetry;

import java.util.ArrayList;
import java.util.List;

/** Expands an operation into its symmetric copies. */
public final class OpSymmetry {

    /** One copy: the operation as it lands under {@code image}, with no symmetry of its own. */
    public record Copy(OpSpec op, Symmetry.Image image) {}

    private OpSymmetry() {}

    /**
     * The identity copy first, then one per other image whose box differs from every earlier one.
     * A fill has no symmetry and a paste images its placements itself, so both give one copy.
     *
     * @throws IllegalArgumentException when an image leaves the coordinate range
     */
    public static List<Copy> copies(OpSpec op) {
        if (!(op instanceof OpSpec.BiomeFill fill) || fill.symmetry().mode() == Symmetry.Mode.NONE) {
            return List.of(new Copy(op, Symmetry.Image.IDENTITY));
        }
        List<Copy> copies = new ArrayList<>(4);
        List<Box> boxes = new ArrayList<>(4);
        for (Symmetry.Image image : fill.symmetry().images()) {
            Box box = fill.symmetry().imageBox(image, fill.box());
            // Images whose box was already taken are dropped, so two images covering the same box
            // yield one copy.
            if (boxes.contains(box)) continue;
            boxes.add(box);
            copies.add(new Copy(new OpSpec.BiomeFill(box, fill.biomeId(), fill.columns(), Symmetry.NONE), image));
        }
        return copies;
    }
}
