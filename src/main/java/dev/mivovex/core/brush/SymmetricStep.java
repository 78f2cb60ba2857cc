/*
 * Expands one dab into the dabs of its step. For each non-identity image of the brush's symmetry,
 * it maps x and z and shifts y by the surface difference between the dab's column and the image's
 * column. It keeps only the first copy of each point.
 */
package dev.mivovex.core.brush;

import dev.mivovex.core.state.StateSpace;
import dev.mivovex.core.world.WorldReader;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * One dab and its symmetry images: the dabs of one step, duplicates dropped, the dab itself first.
 * An image lands on the ground of its own column: it is moved up or down by the difference between
 * the surfaces found under the dab and under the image, where both are found.
 */
public final class SymmetricStep {

    private final List<Dab> dabs;

    private SymmetricStep(List<Dab> dabs) {
        this.dabs = dabs;
    }

    public static SymmetricStep of(BrushSpec spec, Dab dab, WorldReader world) {
        Objects.requireNonNull(dab);
        Symmetry symmetry = spec.symmetry();
        List<Dab> dabs = new ArrayList<>(4);
        dabs.add(dab);
        int ground = Integer.MIN_VALUE;
        for (Symmetry.Image image : symmetry.images()) {
            if (image == Symmetry.Image.IDENTITY) continue;
            int x16 = symmetry.imageX(image, dab.x16(), dab.z16());
            int z16 = symmetry.imageZ(image, dab.x16(), dab.z16());
            int y16 = dab.y16();
            // Measured only once an image differs from the dab itself.
            if (ground == Integer.MIN_VALUE) ground = surface(spec, world, dab, dab.x16(), dab.z16());
            int there = surface(spec, world, dab, x16, z16);
            // Surfaces are in blocks and y is in sixteenths, so a dab over ground at 64 whose
            // image stands over 70 moves up by 16 * 6 = 96 sixteenths; if either surface is
            // missing, the image keeps the dab's height.
            if (ground != SurfaceScan.NONE && there != SurfaceScan.NONE) y16 += 16 * (there - ground);
            Dab mapped = new Dab(x16, y16, z16);
            // Images that coincide with an earlier dab are dropped; for example, a mirror plane
            // through the dab maps it onto itself. Record equality compares all three coordinates.
            if (!dabs.contains(mapped)) dabs.add(mapped);
        }
        // The immutable list holds 1 to 4 dabs, which is the count TerrainKernel.check accepts.
        return new SymmetricStep(List.copyOf(dabs));
    }

    public List<Dab> dabs() {
        return dabs;
    }

    /** The surface in a column, searched within the radius plus eight of the dab's height. */
    private static int surface(BrushSpec spec, WorldReader world, Dab dab, int x16, int z16) {
        int x = x16 >> 4, z = z16 >> 4;
        // Loading is checked per 16-block chunk, and an unloaded column has no surface, which
        // leaves the image at the dab's height.
        if (!world.isLoaded(x >> 4, z >> 4)) return SurfaceScan.NONE;
        StateSpace states = world.states();
        int bottom = world.bottomY(), top = world.topYExclusive() - 1;
        long reach = spec.radius() + 8L;
        // The window is the dab's height plus or minus the radius plus 8, computed in long and
        // clamped to the world: radius 4 at y 70 scans from 82 down to 58.
        int yTop = (int) Math.max(bottom, Math.min(top, dab.blockY() + reach));
        int yBottom = (int) Math.max(bottom, Math.min(top, dab.blockY() - reach));
        return SurfaceScan.scan(world, states, x, z, yTop, yBottom, null);
    }
}
