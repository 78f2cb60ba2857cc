package dev.mivovex.core.edit;

import dev.mivovex.core.BlockPos;
import dev.mivovex.core.Box;
import dev.mivovex.core.brush.Symmetry;
import dev.mivovex.core.transform.Orientation;
import dev.mivovex.core.transform.Transform;

import java.util.ArrayList;
import java.util.List;

/** Destination geometry for rectangular and exact-grid orientations. */
public final class PasteGeometry {

    /**
     * Static helpers only; not instantiable.
     */
    private PasteGeometry() {}

    public static Box pasteTarget(
            BlockPos size,
            BlockPos anchor,
            Transform transform,
            BlockPos destination) {
        return CopySupport.pasteTarget(size, anchor, transform, destination);
    }

    /**
     * Places the whole transformed source bounds at the destination so that the
     * mapped anchor lands on it. Exact orientations use their transform instead.
     */
    public static Box pasteTarget(
            BlockPos size,
            BlockPos anchor,
            Orientation orientation,
            BlockPos destination) {
        // Exact orientations take the transform path, which ignores mapCell.
        if (orientation.isExact()) {
            return pasteTarget(size, anchor, orientation.transform(), destination);
        }
        long minX;
        long minY;
        long minZ;
        try {
            BlockPos landed = orientation.mapCell(
                    anchor.x(), anchor.y(), anchor.z(),
                    size.x(), size.y(), size.z());
            // Widened to long so the subtraction cannot wrap int.
            minX = (long) destination.x() - landed.x();
            minY = (long) destination.y() - landed.y();
            minZ = (long) destination.z() - landed.z();
        } catch (ArithmeticException e) {
            throw new IllegalArgumentException("Destination is outside the coordinate range");
        }
        // The box size comes from the orientation's bounds of the source size, not from the raw
        // size.
        return CopySupport.boxAt(minX, minY, minZ,
                orientation.bounds(size.x(), size.y(), size.z()).size());
    }

    /**
     * Every placement of the paste under every image of its symmetry, each once, in the order the
     * paste lists them.
     */
    public static List<OpSpec.PasteMany.Placement> landed(OpSpec.PasteMany op) {
        List<OpSpec.PasteMany.Placement> landed = new ArrayList<>();
        for (OpSpec.PasteMany.Placement placement : op.placements()) {
            for (Symmetry.Image image : op.symmetry().images()) {
                OpSpec.PasteMany.Placement p = PasteProgram.imaged(placement, op.symmetry(), image);
                if (!landed.contains(p)) landed.add(p);
            }
        }
        return landed;
    }
}
