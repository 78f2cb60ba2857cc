/*
 * Tests GeneratedSource.Builder's limit on distinct cells and its overwriting. Also checks
 * lookups, absent cells and iteration on the built source, including coordinates far outside the
 * build height.
 */
package dev.mivovex.core.generate;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class GeneratedSourceTest {

    @Test
    void builderOverwritesWithinItsLimit() {
        // The limit is 2 distinct cells.
        GeneratedSource.Builder b = GeneratedSource.builder(2);
        b.set(-5, -64, 7, 1);
        b.set(-5, -64, 7, 3);
        // Coordinates of 2^24 horizontally and y 2000 are still stored and read back.
        b.set(1 << 24, 2000, -(1 << 24), 4);
        assertTrue(b.has(-5, -64, 7));
        // A third distinct cell passes the limit; overwriting one held does not.
        assertThrows(GeneratedTooLargeException.class, () -> b.set(0, 0, 0, 1));
        b.set(-5, -64, 7, 2);
        GeneratedSource source = b.build();
        assertEquals(2, source.cells());
        assertEquals(2, source.get(-5, -64, 7));
        // A cell never set reads as -1.
        assertEquals(-1, source.get(-5, -63, 7));
        assertFalse(source.contains(0, 0, 0));
        List<String> seen = new ArrayList<>();
        source.forEach((x, y, z, state) -> seen.add(x + "," + y + "," + z + "=" + state));
        // forEach order is not relied on, and sorting makes the comparison stable.
        seen.sort(null);
        assertEquals(List.of("-5,-64,7=2", (1 << 24) + ",2000," + -(1 << 24) + "=4"), seen);
        // A builder with nothing set builds an empty source.
        assertTrue(GeneratedSource.builder(5).build().isEmpty());
    }
}
