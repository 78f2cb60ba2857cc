/*
 * Builds one kernel per tool once, at class load, stored by ordinal so lookup is an array read.
 */
package dev.mivovex.core.brush;

import java.util.Objects;

/**
 * Maps each {@link BrushTool} to its {@link BrushKernel}.
 */
public final class BrushKernels {

    private static final BrushKernel[] KERNELS = new BrushKernel[BrushTool.values().length];

    static {
        for (BrushTool tool : BrushTool.values()) {
            KERNELS[tool.ordinal()] = switch (tool) {
                case SHAPE -> new ShapeKernel();
                case WEATHER -> new WeatherKernel();
                case BIOME -> new BiomeKernel();
                case HEIGHTMAP -> new HeightmapKernel();
                // RAISE, LOWER, SMOOTH, FLATTEN, PAINT and PALETTE land here, each getting its own
                // TerrainKernel.
                default -> new TerrainKernel(tool);
            };
        }
    }

    private BrushKernels() {
    }

    /** Never {@code null}, for any tool. */
    public static BrushKernel forTool(BrushTool tool) {
        // A null tool throws NullPointerException instead of indexing.
        return KERNELS[Objects.requireNonNull(tool).ordinal()];
    }
}
