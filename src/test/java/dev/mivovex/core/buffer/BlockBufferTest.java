/*
 * Tests BlockBuffer rules. A tile needs a written cell. Clearing a cell with -1 removes its tile,
 * lowers the size estimate and drops a section once it is empty.
 */
package dev.mivovex.core.buffer;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class BlockBufferTest {

    /**
     * A minimal tile whose size estimate is fixed, so the buffer's byte count moves predictably.
     */
    private record Tile(String typeId) implements BlockEntityData {
        @Override public byte[] nbtBytes() { return new byte[0]; }
        @Override public int estimatedBytes() { return 10; }
        @Override public boolean sameContent(BlockEntityData other) { return equals(other); }
    }

    @Test
    void aTileNeedsItsCellAndClearingDropsTileAndEmptiedSection() {
        BlockBuffer buffer = new BlockBuffer();
        // The two cells lie in different sections, so one section remains after the second is
        // cleared.
        buffer.set(-1, -65, 16, 7);
        buffer.set(20, 70, -3, 2);
        buffer.setTile(20, 70, -3, new Tile("chest"));
        // No state is written at the origin, so attaching a tile there throws.
        assertThrows(IllegalStateException.class, () -> buffer.setTile(0, 0, 0, new Tile("chest")));
        long withTile = buffer.estimatedBytes();
        // Clearing a cell drops its tile, and an emptied section goes away.
        buffer.set(20, 70, -3, -1);
        assertNull(buffer.tile(20, 70, -3));
        assertTrue(buffer.estimatedBytes() < withTile);
        assertEquals(1, buffer.sections().size());
        buffer.set(-1, -65, 16, -1);
        assertTrue(buffer.isEmpty());
        // An empty buffer reports null bounds rather than an empty box.
        assertNull(buffer.bounds());
    }
}
