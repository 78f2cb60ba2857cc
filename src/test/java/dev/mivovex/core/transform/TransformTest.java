/*
 * Checks the 16 distinct transforms from allWithFlips by mapping every cell of a 3 by 2 by 5 box.
 * Each transform must send the box one-to-one into its turned size, and its inverse must bring
 * every cell back. compose must equal applying one transform and then the other on the
 * intermediate size. The tests also fix the clockwise direction of a quarter turn and show that a
 * yaw-only Orientation reduces to that turn. Finally, an Orientation sampler must find the source
 * of each mapped cell.
 */
package dev.mivovex.core.transform;

import dev.mivovex.core.BlockPos;
import org.junit.jupiter.api.Test;

import java.util.HashSet;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TransformTest {

    private static final int SX = 3, SY = 2, SZ = 5;

    /**
     * mapX and mapZ each take both x and z, because a quarter turn swaps those axes, while y maps
     * on its own against the height.
     */
    private static BlockPos map(Transform t, int x, int y, int z, int sx, int sy, int sz) {
        return new BlockPos(t.mapX(x, z, sx, sz), t.mapY(y, sy), t.mapZ(x, z, sx, sz));
    }

    @Test
    void everyTransformMapsTheBoxOntoItsTurnedSize() {
        // Set.copyOf relies on Transform's equals to show the 16 entries are distinct.
        assertEquals(16, Set.copyOf(Transform.allWithFlips()).size());
        for (Transform t : Transform.allWithFlips()) {
            BlockPos size = t.size(SX, SY, SZ);
            Set<BlockPos> seen = new HashSet<>();
            for (int x = 0; x < SX; x++) {
                for (int y = 0; y < SY; y++) {
                    for (int z = 0; z < SZ; z++) {
                        BlockPos p = map(t, x, y, z, SX, SY, SZ);
                        assertTrue(p.x() >= 0 && p.x() < size.x() && p.y() >= 0 && p.y() < size.y()
                                && p.z() >= 0 && p.z() < size.z(), t + " " + p);
                        seen.add(p);
                        // The inverse takes the cell back.
                        assertEquals(new BlockPos(x, y, z),
                                map(t.inverse(), p.x(), p.y(), p.z(), size.x(), size.y(), size.z()), t.toString());
                    }
                }
            }
            // All 30 cells landed inside a box of 30 and none collided, so the mapping is a
            // bijection onto the turned box.
            assertEquals(SX * SY * SZ, seen.size(), t.toString());
        }
    }

    @Test
    void composeAppliesThisThenThen() {
        for (Transform a : Transform.allWithFlips()) {
            for (Transform b : Transform.allWithFlips()) {
                // b must map against a's output size, mid, because a quarter turn may have swapped
                // x and z.
                BlockPos mid = a.size(SX, SY, SZ);
                BlockPos viaBoth = map(a, 1, 0, 3, SX, SY, SZ);
                viaBoth = map(b, viaBoth.x(), viaBoth.y(), viaBoth.z(), mid.x(), mid.y(), mid.z());
                assertEquals(viaBoth, map(a.compose(b), 1, 0, 3, SX, SY, SZ), a + " then " + b);
            }
        }
        Transform mirrorZ = new Transform(1, Mirror.Z, false);
        // Mirror Z composed with its own inverse gives IDENTITY.
        assertEquals(Transform.IDENTITY, mirrorZ.compose(mirrorZ.inverse()));
    }

    @Test
    void quarterTurnIsClockwiseAndFoldsFromYaw() {
        // North-west corner of a 3 x 2 footprint goes to the north-east corner of the turned 2 x 3.
        Transform cw = Transform.rotation(1);
        // Turning a 3 by 1 by 2 box gives 2 by 1 by 3, and the corner (0,0) lands at x 1, z 0, the
        // far edge of the new width 2.
        assertEquals(new BlockPos(2, 1, 3), cw.size(3, 1, 2));
        assertEquals(1, cw.mapX(0, 0, 3, 2));
        assertEquals(0, cw.mapZ(0, 0, 3, 2));
        // An Orientation whose only nonzero angle is a QUARTER_TURN of yaw is exact and yields the
        // clockwise rotation.
        Orientation yaw = new Orientation(Transform.IDENTITY, Orientation.QUARTER_TURN, 0, 0);
        assertTrue(yaw.isExact());
        assertEquals(cw, yaw.transform());
        // With the vertical flag set, y 5 in a height of 4 maps to 4 - 1 - 5 = -2, so positions
        // outside the box still map, using long arithmetic.
        assertEquals(-2L, new Transform(0, Mirror.NONE, true).mapY(5L, 4));
    }

    @Test
    void samplerFindsTheSourceOfEveryMappedCell() {
        // The sampler undoes mapCell: for every mapped cell at y 1 it returns true and fills out
        // with that cell's source position.
        Orientation o = Orientation.of(new Transform(3, Mirror.X, true));
        Orientation.Sampler sampler = o.sampler(SX, SY, SZ);
        int[] out = new int[3];
        for (int x = 0; x < SX; x++) {
            for (int z = 0; z < SZ; z++) {
                BlockPos p = o.mapCell(x, 1, z, SX, SY, SZ);
                assertTrue(sampler.source(p.x(), p.y(), p.z(), out));
                assertEquals(new BlockPos(x, 1, z), new BlockPos(out[0], out[1], out[2]));
            }
        }
    }
}
