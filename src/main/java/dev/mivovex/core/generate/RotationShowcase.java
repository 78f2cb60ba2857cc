package dev.mivovex.core.generate;

import dev.mivovex.core.BlockPos;

import java.util.ArrayList;
import java.util.List;

/**
 * A small walled-and-roofed cottage with a door, a bed and small props, together
 * with the angles and rotation ways used to lay out turned copies of it in a
 * grid.
 */
public final class RotationShowcase {

    public static final int SIZE_X = 8;
    /**
     * The floor is at y 0, walls at 1 to 4 and the roof at 5 to 8, giving nine layers.
     */
    public static final int SIZE_Y = 9;
    public static final int SIZE_Z = 8;
    /** Distance between neighbouring copies, along X and along Z. */
    public static final int SPACING = 18;

    /** The turn angles, one row of copies per entry. */
    public static final List<int[]> ANGLES = List.of(
            new int[]{3000, 0, 0},
            new int[]{4500, 2000, 0},
            new int[]{0, 0, 2500});

    /**
     * One entry per column. placement also accepts column WAYS.size(), one more column than there
     * are entries.
     */
    public static final List<String> WAYS = List.of("Nearest", "Exact count", "Smooth");

    /**
     * One source cell of the cottage.
     *
     * @param state a block state such as {@code "minecraft:stone_bricks"}
     */
    public record Cell(int x, int y, int z, String state) {
    }

    private RotationShowcase() {
    }

    /** The source cells the cottage is made of, in a stable builder order. */
    public static List<Cell> cells() {
        List<Cell> out = new ArrayList<>();
        // Floor.
        for (int x = 0; x < SIZE_X; x++) {
            for (int z = 0; z < SIZE_Z; z++) {
                out.add(new Cell(x, 0, z, "minecraft:oak_planks"));
            }
        }
        // Walls, with window openings.
        for (int y = 1; y <= 4; y++) {
            for (int x = 0; x < SIZE_X; x++) {
                for (int z = 0; z < SIZE_Z; z++) {
                    boolean edgeX = x == 0 || x == SIZE_X - 1;
                    boolean edgeZ = z == 0 || z == SIZE_Z - 1;
                    if (!(edgeX || edgeZ)) continue;
                    // Corners always get upright logs, never a window or the door.
                    if (edgeX && edgeZ) {
                        out.add(new Cell(x, y, z, "minecraft:oak_log[axis=y]"));
                        continue;
                    }
                    boolean window = (y == 2 || y == 3)
                            && ((z == 0 && (x == 2 || x == 5))
                            || (x == 0 && (z == 3 || z == 4))
                            || (x == SIZE_X - 1 && (z == 3 || z == 4)));
                    // The two door cells are left out of the wall and added below as the door's
                    // halves.
                    boolean door = z == SIZE_Z - 1 && x == 3 && (y == 1 || y == 2);
                    if (window || door) continue;
                    out.add(new Cell(x, y, z, "minecraft:stone_bricks"));
                }
            }
        }
        // Door.
        out.add(new Cell(3, 1, SIZE_Z - 1, "minecraft:oak_door[facing=north,half=lower]"));
        out.add(new Cell(3, 2, SIZE_Z - 1, "minecraft:oak_door[facing=north,half=upper]"));
        // Bed.
        out.add(new Cell(2, 1, 2, "minecraft:red_bed[facing=north,part=foot]"));
        // The head sits one cell toward lower z than the foot, the north side named by its facing.
        out.add(new Cell(2, 1, 1, "minecraft:red_bed[facing=north,part=head]"));
        // Chest, lantern, torch, flowers.
        out.add(new Cell(5, 1, 1, "minecraft:chest[facing=south]"));
        out.add(new Cell(6, 1, SIZE_Z - 2, "minecraft:lantern[hanging=false]"));
        out.add(new Cell(1, 1, SIZE_Z - 2, "minecraft:torch"));
        out.add(new Cell(5, 1, 5, "minecraft:tall_grass[half=lower]"));
        out.add(new Cell(5, 2, 5, "minecraft:tall_grass[half=upper]"));
        out.add(new Cell(4, 1, 4, "minecraft:poppy"));
        // Roof: two stairs slopes meeting at the top.
        for (int k = 0; k < 4; k++) {
            int y = 5 + k;
            for (int x = 0; x < SIZE_X; x++) {
                // Layer k steps in one cell from each side. On the top layer the slopes meet at z
                // 3 and 4, where the fill range is empty.
                out.add(new Cell(x, y, k, "minecraft:oak_stairs[facing=south,half=bottom]"));
                out.add(new Cell(x, y, SIZE_Z - 1 - k, "minecraft:oak_stairs[facing=north,half=bottom]"));
                // Fill between the two slopes.
                for (int z = k + 1; z < SIZE_Z - 1 - k; z++) {
                    out.add(new Cell(x, y, z, "minecraft:oak_planks"));
                }
            }
        }
        // Unmodifiable, in the order the cells were added.
        return List.copyOf(out);
    }

    /**
     * The world placement offset for a copy at {@code column} (0 up to the number
     * of ways) and {@code row} (one per angle).
     */
    public static BlockPos placement(int column, int row) {
        // The column check is inclusive of WAYS.size(), while the row must be below ANGLES.size().
        if (column < 0 || column > WAYS.size() || row < 0 || row >= ANGLES.size()) {
            throw new IllegalArgumentException("No copy " + column + "," + row);
        }
        // For example, column 3, row 2 sits at (54, 0, 36).
        return new BlockPos(column * SPACING, 0, row * SPACING);
    }
}
