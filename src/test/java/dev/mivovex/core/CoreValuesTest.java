package dev.mivovex.core;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CoreValuesTest {

    @Test
    void boxOfOrdersCornersAndContainsBothInclusively() {
        Box b = Box.of(new BlockPos(5, -2, 0), new BlockPos(1, 3, -4));
        assertEquals(new Box(new BlockPos(1, -2, -4), new BlockPos(5, 3, 0)), b);
        assertEquals(5, b.sizeX());
        assertTrue(b.contains(1, 3, -4) && b.contains(5, -2, 0));
        assertFalse(b.contains(6, 0, 0));
    }

    @Test
    void namespacedIdNeedsANamespaceAndLowerCase() {
        assertDoesNotThrow(() -> new NamespacedId("minecraft:worldgen/biome.x_1-2"));
        for (String bad : new String[] {"plains", ":plains", "minecraft:", "Minecraft:plains", "a:b:c", "my/mod:x"}) {
            assertThrows(IllegalArgumentException.class, () -> new NamespacedId(bad), bad);
        }
    }

    @Test
    void sha256ComparesByContent() {
        assertEquals(Sha256.of(new byte[] {1, 2}), new Sha256(Sha256.of(new byte[] {1, 2}).bytes()));
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", Sha256.of("abc".getBytes()).toString());
    }
}
