package dev.mivovex.core.brush;

import java.util.List;

/**
 * The editing tool — what {@link BrushKernels} dispatches on.
 */
public enum BrushTool {
    RAISE, LOWER, SMOOTH, FLATTEN, PAINT, PALETTE, SHAPE, WEATHER, HEIGHTMAP, BIOME;

    /**
     * The terrain tools.
     */
    public static final List<BrushTool> TERRAIN = List.of(RAISE, LOWER, SMOOTH, FLATTEN, PAINT, PALETTE);

    /** Whether this tool is one of {@link #TERRAIN}. */
    public boolean terrain() {
        // A linear search over six entries.
        return TERRAIN.contains(this);
    }
}
