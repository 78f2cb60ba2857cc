package dev.mivovex.core.brush;

import dev.mivovex.core.Box;
import dev.mivovex.core.state.StateSpace;
import dev.mivovex.core.world.WorldReader;

import java.util.Objects;

/**
 * Where a Heightmap (terrain stamp) dab edits: per column, the vertical band one dab can
 * reshape. Read only.
 */
public final class HeightmapReach {

    /** The extremes of a column's reachable band, inclusive. */
    @FunctionalInterface
    public interface Columns {
        void column(int x, int z, int minY, int maxY);
    }

    private HeightmapReach() {}

    /**
     * Report the band of every loaded column the stamp could touch, clipped to the world
     * height and the brush's clip.
     *
     * @throws IllegalArgumentException when the spec is not a Heightmap spec
     */
    public static void forEach(BrushSpec spec, Dab dab, WorldReader world, Columns out) {
        Objects.requireNonNull(out);
        if (spec.heightmap() == null) {
            throw new IllegalArgumentException("Not a Heightmap spec: " + spec.tool());
        }
        HeightmapSpec stamp = spec.heightmap();
        StateSpace states = world.states();
        int worldBottom = world.bottomY();
        int worldTop = world.topYExclusive() - 1;
        Box clip = spec.clip();
        // Every band is also bounded by the clip's y range when a clip is set.
        int minY = clip == null ? worldBottom : Math.max(worldBottom, clip.min().y());
        int maxY = clip == null ? worldTop : Math.min(worldTop, clip.max().y());
        int reach = spec.reach();
        for (Dab d : SymmetricStep.of(spec, dab, world).dabs()) {
            // Images outside the build limit are skipped here, whereas the kernel rejects the
            // whole step.
            if (!TerrainKernel.insideLimit(d)) continue;
            int top = HeightmapKernel.scanTop(spec, d, worldBottom, worldTop);
            int bottom = HeightmapKernel.scanBottom(spec, d, worldBottom, worldTop);
            int x0 = d.blockX() - reach, x1 = d.blockX() + reach;
            int z0 = d.blockZ() - reach, z1 = d.blockZ() + reach;
            if (clip != null) {
                x0 = Math.max(x0, clip.min().x());
                x1 = Math.min(x1, clip.max().x());
                z0 = Math.max(z0, clip.min().z());
                z1 = Math.min(z1, clip.max().z());
            }
            for (int x = x0; x <= x1; x++) {
                for (int z = z0; z <= z1; z++) {
                    // The scan reads only loaded chunks, and a null buffer asks it for the height
                    // alone.
                    if (!world.isLoaded(x >> 4, z >> 4)) continue;
                    int h = SurfaceScan.scan(world, states, x, z, top, bottom, null);
                    if (h == SurfaceScan.NONE) continue;
                    // When lowering with h = 64 and 10 blocks, the band is 54..66. When raising,
                    // it is 64..76. Long arithmetic prevents overflow before clamping.
                    long low = stamp.lower() ? (long) h - stamp.heightBlocks() : h;
                    long high = h + 2L + (stamp.lower() ? 0 : stamp.heightBlocks());
                    int from = (int) Math.max(minY, low);
                    int to = (int) Math.min(maxY, high);
                    // Clipping can empty a band, and empty bands are not reported. A column under
                    // several images' dabs is reported once per dab.
                    if (from <= to) out.column(x, z, from, to);
                }
            }
        }
    }
}
