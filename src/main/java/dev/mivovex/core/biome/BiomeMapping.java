package dev.mivovex.core.biome;

import dev.mivovex.core.BlockPos;
import dev.mivovex.core.Box;
import dev.mivovex.core.region.Region;
import dev.mivovex.core.transform.Orientation;

import java.util.Objects;

/**
 * Moves biomes in and out of a grid of quarts. The caller reads and writes the world's values; this only turns cells into
 * other cells.
 *
 * <p>Each destination quart samples exactly one source cell: the one at the quart's centre, clamped into the result box.
 */
public final class BiomeMapping {

    private BiomeMapping() {}

    /**
     * Reads the biome of every quart the region touches inside {@code box} into a grid.
     *
     * @param bottomY       the build's lowest block
     * @param topYExclusive the build's top
     * @return the grid, or null when no biome was read
     */
    public static BiomeGrid capture(Region region, Box box, int bottomY, int topYExclusive, QuartReader reader) {
        Objects.requireNonNull(reader);
        QuartSelection quarts = QuartSelection.touched(region, false, bottomY, topYExclusive);
        var grid = BiomeGrid.builder(phase(box.min()), size(box));
        // Grid quart 0 is the absolute quart holding box.min(), since the phase is min's offset
        // into it. Example: min.x -5 gives phase 3 and qx0 -2, whose quart spans -8..-5.
        int qx0 = box.min().x() >> 2;
        int qy0 = box.min().y() >> 2;
        int qz0 = box.min().z() >> 2;
        BlockPos quartSize = grid.quartSize();
        quarts.forEach((qx, qy, qz) -> {
            int gx = qx - qx0;
            int gy = qy - qy0;
            int gz = qz - qz0;
            // The region may touch quarts beyond the box; those have no grid cell.
            if (gx < 0 || gy < 0 || gz < 0 || gx >= quartSize.x() || gy >= quartSize.y() || gz >= quartSize.z()) {
                return; // outside the grid
            }
            String id = reader.biome(qx, qy, qz);
            // A null biome leaves the cell unrecorded rather than clearing it.
            if (id != null) {
                grid.set(gx, gy, gz, id);
            }
        });
        return grid.build(); // null when the selection recorded nothing
    }

    /** The phase of a grid starting at {@code min}: each coordinate's low two bits. */
    public static BlockPos phase(BlockPos min) {
        // The & 3 mask on a negative coordinate still yields 0..3 in two's complement, for example
        // -5 & 3 = 3, matching the flooring >> 2.
        return new BlockPos(min.x() & 3, min.y() & 3, min.z() & 3);
    }

    private static BlockPos size(Box box) {
        return new BlockPos(box.sizeX(), box.sizeY(), box.sizeZ());
    }

    /**
     * Applies a grid, oriented, to the quarts of the result box starting at {@code resultMin}.
     *
     * @param size     the source's block size
     * @param bottomY  the build's floor; quarts below it are left alone
     * @return the number of quarts written
     */
    public static long map(BiomeGrid grid, BlockPos size, Orientation orientation, BlockPos resultMin, int bottomY,
            int topYExclusive, QuartSink out) {
        Objects.requireNonNull(grid);
        Objects.requireNonNull(out);
        BlockPos result = orientation.bounds(size.x(), size.y(), size.z()).size();
        int minQy = bottomY >> 2;
        // Inclusive top quart of the build height. Example: topYExclusive 320 gives 79.
        int maxQy = (topYExclusive >> 2) - 1;
        long n = 0;
        // Inclusive max corner of the result box.
        int maxX = resultMin.x() + result.x() - 1;
        int maxY = resultMin.y() + result.y() - 1;
        int maxZ = resultMin.z() + result.z() - 1;
        int qx0 = resultMin.x() >> 2;
        int qx1 = maxX >> 2;
        // Clipping to the build height can leave qy0 > qy1, in which case nothing is written and 0
        // is returned.
        int qy0 = Math.max(minQy, resultMin.y() >> 2);
        int qy1 = Math.min(maxQy, maxY >> 2);
        int qz0 = resultMin.z() >> 2;
        int qz1 = maxZ >> 2;
        for (int qy = qy0; qy <= qy1; qy++) {
            for (int qz = qz0; qz <= qz1; qz++) {
                for (int qx = qx0; qx <= qx1; qx++) {
                    // The quart's centre, clamped into the box, so a quart at the edge samples a cell the box contains.
                    int x = clamp((qx << 2) + 2, resultMin.x(), maxX) - resultMin.x();
                    // Example on x: resultMin.x 5, width 2, so maxX is 6; quart 1 spans 4..7,
                    // centre 6 stays 6 and samples local x 1.
                    int y = clamp((qy << 2) + 2, resultMin.y(), maxY) - resultMin.y();
                    int z = clamp((qz << 2) + 2, resultMin.z(), maxZ) - resultMin.z();
                    BlockPos source = orientation.inverseCell(x, y, z, size.x(), size.y(), size.z());
                    if (source == null) {
                        continue; // no source cell
                    }
                    // Source coordinates are local to the source box, so the grid must have been
                    // captured for this size.
                    String id = grid.biomeAt(source.x(), source.y(), source.z());
                    if (id != null) {
                        // Only written quarts count; a quart whose source has no biome keeps the
                        // world's value.
                        out.set(qx, qy, qz, id);
                        n++;
                    }
                }
            }
        }
        return n;
    }

    private static int clamp(int v, int min, int max) {
        return Math.max(min, Math.min(max, v));
    }

    /**
     * An upper bound on {@link #map}'s output for a source of {@code size} under an orientation:
     * {@code (result_x/4+2)·(result_y/4+2)·(result_z/4+2)} for the oriented result size.
     *
     * @param size the source's block size
     */
    public static long bound(BlockPos size, Orientation orientation) {
        BlockPos result = orientation.bounds(size.x(), size.y(), size.z()).size();
        // A span of L blocks touches at most L/4+2 quarts at the worst phase. Example: L 6 touches
        // up to 3. The long cast on the first factor keeps the product from wrapping.
        return ((long) (result.x() / 4 + 2)) * (result.y() / 4 + 2) * (result.z() / 4 + 2);
    }

    /** Reads the biome of one quart, or {@code null} for none. */
    @FunctionalInterface
    public interface QuartReader {

        String biome(int qx, int qy, int qz);
    }

    @FunctionalInterface
    public interface QuartSink {

        void set(int qx, int qy, int qz, String id);
    }
}
