/*
 * Checks how ChunkPermits turns an edit box and a per-block test into one chunk's permit.
 * rasterize gives DENY when no block passes, column permits for a box one layer high, and cell
 * permits for a taller box. uniform asks the test only once.
 */
package dev.mivovex.server.perm;

import dev.mivovex.core.BlockPos;
import dev.mivovex.core.Box;
import dev.mivovex.server.engine.ChunkPermit;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ChunkPermitsTest {

    private static Box box(int x0, int y0, int z0, int x1, int y1, int z1) {
        return new Box(new BlockPos(x0, y0, z0), new BlockPos(x1, y1, z1));
    }

    @Test
    void rasterizesOnlyTheChunksPartOfTheBox() {
        // The box spans chunks -1 and 0; only x >= 0 is allowed by the test.
        Box edit = box(-20, 5, 0, 20, 5, 3);
        ChunkPermit permit = ChunkPermits.rasterize(0, 0, edit, (x, y, z) -> x >= 0);
        assertInstanceOf(ChunkPermit.Columns.class, permit);
        assertTrue(permit.allows(3, 70, 2));       // one layer high: the same at every height
        assertFalse(permit.allows(3, 5, 4));       // outside the box in z
        // No block of this chunk inside the box passes, so the result is the DENY constant rather
        // than an empty permit.
        assertEquals(ChunkPermit.DENY, ChunkPermits.rasterize(-1, 0, edit, (x, y, z) -> x >= 0));
        // A chunk away from the box is denied even by a test that allows everything.
        assertEquals(ChunkPermit.DENY, ChunkPermits.rasterize(5, 5, edit, (x, y, z) -> true));

        // y runs from 0 to 2, so the permit must tell heights apart, and only y 1 passes.
        ChunkPermit tall = ChunkPermits.rasterize(-1, 0, box(-20, 0, 0, -1, 2, 0), (x, y, z) -> y == 1);
        assertInstanceOf(ChunkPermit.Cells.class, tall);
        assertTrue(tall.allows(-5, 1, 0));
        assertFalse(tall.allows(-5, 0, 0));
        assertFalse(tall.allows(-5, 3, 0));
    }

    @Test
    void uniformAsksOnce() {
        int[] asked = {0};
        // The box spans many blocks, yet the counter shows a single call, whose answer stands for
        // the whole box.
        assertEquals(ChunkPermit.ALLOW, ChunkPermits.uniform(2, 3, box(0, 0, 0, 100, 10, 100), (x, y, z) -> ++asked[0] > 0));
        assertEquals(1, asked[0]);
        assertEquals(ChunkPermit.DENY, ChunkPermits.uniform(2, 3, box(0, 0, 0, 1, 1, 1), (x, y, z) -> false));
    }
}
