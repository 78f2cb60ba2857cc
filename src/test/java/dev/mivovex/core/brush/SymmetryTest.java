/*
 * Checks Symmetry's mappings against each other for every mode. Cell mapping must agree with the
 * fixed-point mapping, where 16 * x + 8 is a cell centre, with facing images and with inverses.
 * Image boxes must map their corners and refuse results beyond int range. A mirrored raise dab
 * must land on its own image's ground.
 */
package dev.mivovex.core.brush;

import static org.junit.jupiter.api.Assertions.*;

import dev.mivovex.core.BlockPos;
import dev.mivovex.core.Box;
import dev.mivovex.core.region.Facing;

import java.util.List;

import org.junit.jupiter.api.Test;

class SymmetryTest {

    @Test
    void pointsCellsFacingsAndInversesAgree() {
        for (Symmetry.Mode mode : Symmetry.Mode.values()) {
            // One centre is shared by every mode, including TURN_4, which refuses (1, 0) at the
            // end.
            Symmetry s = new Symmetry(mode, 21, -5);
            for (Symmetry.Image image : s.images()) {
                for (int[] c : new int[][] {{0, 0}, {10, 3}, {-7, 12}}) {
                    int x = c[0], z = c[1];
                    long ix = s.cellX(image, x, z), iz = s.cellZ(image, x, z);
                    // The centre of cell x in sixteenths must map to the centre of the image cell.
                    assertEquals(16 * ix + 8, s.imageX(image, 16 * x + 8, 16 * z + 8), mode + " " + image);
                    assertEquals(16 * iz + 8, s.imageZ(image, 16 * x + 8, 16 * z + 8), mode + " " + image);
                    // The inverse image takes the image cell back to the original cell.
                    assertEquals(x, s.cellX(image.inverse(), (int) ix, (int) iz));
                    assertEquals(z, s.cellZ(image.inverse(), (int) ix, (int) iz));
                    // The facing's image points from a cell's image to its east neighbour's image.
                    Facing f = Symmetry.imageFacing(image, Facing.EAST);
                    // The facing becomes a unit step on x or z. A vertical facing gives no step.
                    int dx = f.axis() == 0 ? f.sign() : 0, dz = f.axis() == 2 ? f.sign() : 0;
                    assertEquals(ix + dx, s.cellX(image, x + 1, z));
                    assertEquals(iz + dz, s.cellZ(image, x + 1, z));
                }
            }
        }
        assertThrows(IllegalArgumentException.class, () -> new Symmetry(Symmetry.Mode.TURN_4, 1, 0));
    }

    @Test
    void imageBoxesMapCornersAndRefuseTheOutOfRange() {
        Symmetry s = new Symmetry(Symmetry.Mode.MIRROR_X, 1, 0);
        Box box = new Box(new BlockPos(2, 0, 5), new BlockPos(4, 3, 6));
        // With 1, cell x maps to -x, so corner x values 2 and 4 become -2 and -4. The box is then
        // re-sorted to -4..-2.
        assertEquals(new Box(new BlockPos(-4, 0, 5), new BlockPos(-2, 3, 6)), s.imageBox(Symmetry.Image.MIRROR_X, box));
        // Here cell -2,000,000,000 maps to about 4,000,000,000, past int range, so imageBox must
        // throw rather than wrap.
        Symmetry far = new Symmetry(Symmetry.Mode.MIRROR_X, 2_000_000_000, 0);
        Box low = new Box(new BlockPos(-2_000_000_000, 0, 0), new BlockPos(0, 0, 0));
        assertThrows(IllegalArgumentException.class, () -> far.imageBox(Symmetry.Image.MIRROR_X, low));
    }

    @Test
    void aStepHoldsTheDabAndItsDistinctImagesOnTheirOwnGround() {
        FakeWorld w = new FakeWorld(64);
        // A stone row at x -5 lifts the mirrored side's ground one block above the dab's side.
        for (int z = -2; z <= 2; z++) w.set(-5, 65, z, FakeWorld.STONE);
        BrushSpec s = new BrushSpec(BrushTool.RAISE, 2, Shape.CIRCLE, Falloff.CONSTANT, 1,
                new Symmetry(Symmetry.Mode.MIRROR_X, 1, 0), null, SurfaceMask.ANY, null, null, null, null, null);
        // Dab coordinates are scaled by 16, so this is cell x 5, z 0, at y 65.
        Dab dab = new Dab(16 * 5 + 8, 16 * 65, 8);
        // The image of cell 5 is cell -5, and its height follows the stone at 65, giving 16 * 66.
        assertEquals(List.of(dab, new Dab(16 * -5 + 8, 16 * 66, 8)), SymmetricStep.of(s, dab, w).dabs());
        PlannedStep.of(BrushKernels.forTool(BrushTool.RAISE), s, SymmetricStep.of(s, dab, w).dabs(), new StrokeState(), w)
                .runAll(w, w::set);
        // Each side rises one block over its own ground. z 3 lies outside the radius-2 circle and
        // stays at 64.
        assertEquals(List.of(65, 66, 64), List.of(w.top(5, 0), w.top(-5, 0), w.top(-5, 3)));
        Dab onPlane = new Dab(8, 16 * 65, 8);
        // Cell 0 is its own mirror image, so the dab is not doubled.
        assertEquals(List.of(onPlane), SymmetricStep.of(s, onPlane, w).dabs());
    }
}
