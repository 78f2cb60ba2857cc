/*
 * Holds one stroke's settings and validates them. The compact constructor rejects nulls, a radius
 * or strength out of range, and any tool-specific field given to the wrong tool. Kernels can
 * therefore take each field's presence as matching the tool.
 */
package dev.mivovex.core.brush;

import dev.mivovex.core.Box;
import dev.mivovex.core.edit.Pattern;

import java.util.Objects;

/**
 * The settings of one brush stroke.
 *
 * @param radius   in blocks; a Heightmap stamp is {@code 2 * radius + 1} pixels a side
 * @param strength the most blocks a terrain column moves per step, or the paint depth
 * @param clip     bounds every write; null for none
 * @param pattern  what PAINT and SHAPE lay down; null for the other tools
 * @param plane    a fixed FLATTEN plane (facing up); null takes the plane through the stroke's first dab
 * @param weather  WEATHER only; {@code heightmap} HEIGHTMAP only; {@code biome} BIOME only
 */
public record BrushSpec(BrushTool tool, int radius, Shape shape, Falloff falloff, int strength,
                        Symmetry symmetry, Box clip, SurfaceMask mask, Pattern pattern, SurfacePlane plane,
                        WeatherSpec weather, HeightmapSpec heightmap, BiomeSpec biome) {

    /** Largest radius; a Heightmap stamp of 257 pixels. */
    public static final int MAX_RADIUS = 128;
    /** Largest radius of the tools that work through the brush's volume (SHAPE, WEATHER). */
    public static final int MAX_VOLUME_RADIUS = 32;
    public static final int MAX_STRENGTH = 16;

    public BrushSpec {
        Objects.requireNonNull(tool);
        Objects.requireNonNull(shape);
        Objects.requireNonNull(falloff);
        Objects.requireNonNull(symmetry);
        Objects.requireNonNull(mask);
        // SHAPE and WEATHER work through a whole volume, so their radius caps at 32 instead of
        // 128; the error message names the cap that applied.
        int max = tool == BrushTool.SHAPE || tool == BrushTool.WEATHER ? MAX_VOLUME_RADIUS : MAX_RADIUS;
        if (radius < 0 || radius > max) throw new IllegalArgumentException("A " + tool + " radius is 0-" + max);
        if (strength < 1 || strength > MAX_STRENGTH) throw new IllegalArgumentException("Strength is 1-" + MAX_STRENGTH);
        // Each tool-only field must be present for its own tool and absent for every other: PAINT
        // without a pattern fails, and so does RAISE with one.
        need(tool == BrushTool.PAINT || tool == BrushTool.SHAPE, pattern, "pattern");
        need(tool == BrushTool.WEATHER, weather, "weather");
        need(tool == BrushTool.HEIGHTMAP, heightmap, "heightmap");
        need(tool == BrushTool.BIOME, biome, "biome");
        // The tool is tested first, so a plane on any tool but FLATTEN fails before its facing is
        // read.
        if (plane != null && (tool != BrushTool.FLATTEN || plane.facing() != dev.mivovex.core.region.Facing.UP)) {
            throw new IllegalArgumentException("Only FLATTEN takes a plane, facing up");
        }
        // The stamp side follows from the radius: radius 3 needs a 7-pixel stamp, and radius 128
        // needs a 257-pixel one.
        if (heightmap != null && heightmap.side() != 2 * radius + 1) {
            throw new IllegalArgumentException("A radius " + radius + " stamp is " + (2 * radius + 1) + " pixels a side");
        }
    }

    /** The horizontal half-size of the footprint, in blocks, around the dab's block. */
    public int reach() {
        return radius;
    }

    private static void need(boolean wanted, Object value, String what) {
        // Fails whenever need and presence disagree, that is when a needed value is null or an
        // unneeded one is set; the message says which case.
        if (wanted != (value != null)) {
            throw new IllegalArgumentException((wanted ? "Needs a " : "Takes no ") + what);
        }
    }
}
