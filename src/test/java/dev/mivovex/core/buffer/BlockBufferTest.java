package dev.mivovex.core.buffer;

import static org.junit.jupiter.api.Assertions.*;

import dev.mivovex.core.BlockPos;
import dev.mivovex.core.Box;

import org.junit.jupiter.api.Test;

class BlockBufferTest {

    private record Tile(String typeId) implements BlockEntityData {
        @Override public byte[] nbtBytes() { return new byte[0]; }
        @Override public int estimatedBytes() { return 10; }
        @Override public boolean sameContent(BlockEntityData other) { return equals(other); }
    }

    @Test
    void keysPackSignedSectionCoordinates() {
        int[][] cases = {{0, 0, 0}, {-1, -4, 5}, {(1 << 21) - 1, (1 << 19) - 1, -(1 << 21)}, {-(1 << 21), -(1 << 19), 7}};
        for (int[] c : cases) {
            long key = BlockBuffer.key(c[0], c[1], c[2]);
            assertArrayEquals(c, new int[] {BlockBuffer.keyX(key), BlockBuffer.keyY(key), BlockBuffer.keyZ(key)});
        }
        // The packed section position layout: x at bit 42, z at bit 20, y low.
        assertEquals(1L << 42 | 2L << 20 | 3, BlockBuffer.key(1, 3, 2));
    }

    @Test
    void holdsCellsAcrossSectionsWithBounds() {
        BlockBuffer buffer = new BlockBuffer();
        assertTrue(buffer.isEmpty());
        assertNull(buffer.bounds());
        assertEquals(-1, buffer.get(3, 4, 5));
        buffer.set(-1, -65, 16, 7);
        buffer.set(20, 70, -3, 0);
        buffer.set(20, 70, -3, 2);
        assertEquals(7, buffer.get(-1, -65, 16));
        assertEquals(2, buffer.get(20, 70, -3));
        assertEquals(2, buffer.count());
        assertEquals(new Box(new BlockPos(-1, -65, -3), new BlockPos(20, 70, 16)), buffer.bounds());

        buffer.setTile(20, 70, -3, new Tile("chest"));
        assertEquals(new Tile("chest"), buffer.tile(20, 70, -3));
        assertThrows(IllegalStateException.class, () -> buffer.setTile(0, 0, 0, new Tile("chest")));
        long withTile = buffer.estimatedBytes();
        // Clearing a cell drops its tile, and an emptied section goes away.
        buffer.set(20, 70, -3, -1);
        assertNull(buffer.tile(20, 70, -3));
        assertTrue(buffer.estimatedBytes() < withTile);
        assertEquals(1, buffer.sections().size());
        buffer.set(-1, -65, 16, -1);
        assertTrue(buffer.isEmpty());
        assertNull(buffer.bounds());
    }

    @Test
    void sectionCopiesAreIndependent() {
        SectionBuffer section = new SectionBuffer();
        section.set(17, -1, 2, 5);
        assertEquals(5, section.get(SectionBuffer.index(1, 15, 2)));
        SectionBuffer copy = section.copy();
        copy.set(1, 15, 2, -1);
        assertEquals(1, section.count());
        assertTrue(copy.isEmpty());
    }
}
