package dev.mivovex.core.generate;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class GeneratedSourceTest {

    @Test
    void builderOverwritesWithinItsLimit() {
        GeneratedSource.Builder b = GeneratedSource.builder(2);
        b.set(-5, -64, 7, 1);
        b.set(-5, -64, 7, 3);
        b.set(1 << 24, 2000, -(1 << 24), 4);
        assertTrue(b.has(-5, -64, 7));
        // A third distinct cell passes the limit; overwriting one held does not.
        assertThrows(GeneratedTooLargeException.class, () -> b.set(0, 0, 0, 1));
        b.set(-5, -64, 7, 2);
        GeneratedSource source = b.build();
        assertEquals(2, source.cells());
        assertEquals(2, source.get(-5, -64, 7));
        assertEquals(-1, source.get(-5, -63, 7));
        assertFalse(source.contains(0, 0, 0));
        List<String> seen = new ArrayList<>();
        source.forEach((x, y, z, state) -> seen.add(x + "," + y + "," + z + "=" + state));
        seen.sort(null);
        assertEquals(List.of("-5,-64,7=2", (1 << 24) + ",2000," + -(1 << 24) + "=4"), seen);
        assertTrue(GeneratedSource.builder(5).build().isEmpty());
    }

    @Test
    void groundMapKeysColumnsAndAnswersNoneElsewhere() {
        long column = GroundMap.column(-3, Integer.MIN_VALUE);
        assertEquals(-3, GroundMap.columnX(column));
        assertEquals(Integer.MIN_VALUE, GroundMap.columnZ(column));
        GroundMap map = new GroundMap();
        map.put(-3, 4, 62);
        map.put(0, 0, SurfaceReader.UNLOADED);
        assertEquals(62, map.ground(-3, 4));
        assertEquals(SurfaceReader.UNLOADED, map.ground(0, 0));
        assertEquals(SurfaceReader.NONE, map.ground(4, -3));
    }
}
