/*
 * Checks Regions, which turns a Region into per-chunk column bitmaps and per-section row masks,
 * against the region's own contains test. Each column entry is keyed by Regions.column of the
 * chunk coordinates and holds 256 bits in four longs, one bit per x,z cell that has any y in range
 * inside the region. The tests compare both encodings cell by cell for a cuboid, an ellipsoid and
 * a cone. They also check the size limits and the counts those limits report, the cone's taper,
 * and that moved columns keep every cell.
 */
package dev.mivovex.core.region;

import dev.mivovex.core.BlockPos;
import dev.mivovex.core.Box;
import dev.mivovex.core.transform.Mirror;
import dev.mivovex.core.transform.Orientation;
import dev.mivovex.core.transform.Transform;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RegionsTest {

    /**
     * The box spans x -7..9, y 3..21 and z -20..4, so it crosses chunk borders in x and z and
     * produces several keys.
     */
    private static final Box BOX = new Box(new BlockPos(-7, 3, -20), new BlockPos(9, 21, 4));

    /**
     * Finds the chunk by x>>4 and z>>4, then the bit (z&15)*16 + (x&15). For example, x -7, z -20
     * falls in chunk (-1,-2) at bit 201, which is word 3; the long shift uses 201 mod 64 = 9.
     */
    private static boolean has(Long2ObjectOpenHashMap<long[]> columns, int x, int z) {
        long[] bits = columns.get(Regions.column(x >> 4, z >> 4));
        int i = (z & 15) << 4 | (x & 15);
        return bits != null && (bits[i >> 6] & 1L << i) != 0;
    }

    @Test
    void columnsAndRowsAgreeWithContains() {
        for (Region r : new Region[] {new Region.Cuboid(BOX), new Region.Shape(BOX, ShapeKind.ELLIPSOID, Facing.UP),
                new Region.Shape(BOX, ShapeKind.CONE, Facing.EAST)}) {
            // The range 5..17 clips the box's 3..21, so both encodings must respect minY and maxY,
            // not just the shape.
            int minY = 5, maxY = 17;
            Long2ObjectOpenHashMap<long[]> columns = Regions.columns(r, minY, maxY);
            long cells = 0, inRows = 0;
            for (int x = -10; x <= 12; x++) {
                for (int z = -22; z <= 6; z++) {
                    boolean any = false;
                    // The y loop deliberately runs past the range, and cells outside the range are
                    // not counted.
                    for (int y = 0; y <= 25; y++) {
                        boolean in = y >= minY && y <= maxY && r.contains(x, y, z);
                        any |= in;
                        cells += in ? 1 : 0;
                    }
                    assertEquals(any, has(columns, x, z), r + " " + x + "," + z);
                }
            }
            // The same 256-int buffer is reused for every section key, so the total is only right
            // if rows overwrites all of it each time. Only set bits are summed, so the layout
            // inside the buffer is not checked.
            int[] rows = new int[256];
            // Long.MAX_VALUE as the limit keeps the section count from throwing here.
            for (long key : Regions.sectionKeysBetween(r, minY, maxY, Long.MAX_VALUE)) {
                Regions.rows(r, key, minY, maxY, rows);
                for (int row : rows) {
                    inRows += Integer.bitCount(row);
                }
            }
            assertEquals(cells, inRows, r.toString());
        }
    }

    @Test
    void limitsThrowWithTheirCounts() {
        Region r = new Region.Cuboid(BOX);
        // The cuboid touches 6 chunk columns (x chunks -1..0, z chunks -2..0), yet the exception
        // reports 4, one past the limit of 3, so counting stops once the limit is passed.
        RegionTooLargeException e = assertThrows(RegionTooLargeException.class, () -> Regions.columns(r, 0, 30, 3));
        assertEquals(4, e.cells());
        assertEquals(3, e.limit());
        // 2 x 2 x 3 sections.
        assertEquals(12, assertThrows(RegionTooLargeException.class,
                () -> Regions.sectionKeysBetween(r, 0, 30, 11)).cells());
    }

    @Test
    void coneNarrowsTowardItsFacing() {
        // At the base y 0 the edge cell (2,0,0) is inside. At the top y 4 only the centre (2,4,2)
        // remains, and its z neighbours are out.
        Region cone = new Region.Shape(new Box(BlockPos.ORIGIN, new BlockPos(4, 4, 4)), ShapeKind.CONE, Facing.UP);
        assertTrue(cone.contains(2, 0, 0));
        assertTrue(cone.contains(2, 4, 2));
        assertFalse(cone.contains(2, 4, 1));
        assertFalse(cone.contains(2, 4, 3));
    }

    @Test
    void movedColumnsFollowTheTransform() {
        Box from = new Box(new BlockPos(-3, 0, 10), new BlockPos(20, 0, 14));
        Region r = new Region.Shape(from, ShapeKind.CYLINDER, Facing.UP);
        // Each inside cell must land where Orientation.mapCell places it, as an offset from the
        // target corner to.
        Transform t = new Transform(1, Mirror.X, false);
        BlockPos to = new BlockPos(-40, 0, 7);
        // Columns are taken for y 0 only, matching the flat box, so each set bit stands for
        // exactly one cell.
        Long2ObjectOpenHashMap<long[]> moved = Regions.movedColumns(Regions.columns(r, 0, 0), from, to, t);
        Orientation o = Orientation.of(t);
        int count = 0;
        for (long[] bits : moved.values()) {
            for (long w : bits) {
                count += Long.bitCount(w);
            }
        }
        int expected = 0;
        for (int x = from.min().x(); x <= from.max().x(); x++) {
            for (int z = from.min().z(); z <= from.max().z(); z++) {
                if (r.contains(x, 0, z)) {
                    expected++;
                    // mapCell works on offsets from the box's minimum corner and on the box size,
                    // here 24 by 1 by 5, and its result is an offset from to.
                    BlockPos p = o.mapCell(x - from.min().x(), 0, z - from.min().z(), from.sizeX(), 1, from.sizeZ());
                    assertTrue(has(moved, to.x() + p.x(), to.z() + p.z()), x + "," + z);
                }
            }
        }
        // Equal totals show that no bits were set beyond the mapped cells.
        assertEquals(expected, count);
    }
}
