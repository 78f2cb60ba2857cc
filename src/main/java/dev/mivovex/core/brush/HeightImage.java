/*
 * Turns an 8-bit greyscale image into byte grids of levels by bilinear sampling. stamp builds a
 * square grid centred on the image and rotated by any angle, while stretch fits the image to a
 * rectangle turned by quarter turns. Both average k by k subsamples per output cell, with k taken
 * from supersample, and round the total through average. Each subsample comes from sample, which
 * blends four pixels fetched by pixel. The constructor and pixels() both copy the array, so later
 * writes to either array do not reach the image.
 */
package dev.mivovex.core.brush;

import java.util.Arrays;
import java.util.Objects;

/// An 8-bit greyscale height map.
///
/// `stamp` reads pixels outside the image as 0; `stretch` clamps to the
/// nearest edge pixel.
public record HeightImage(int width, int height, byte[] pixels) {
    public static final int MAX_SIDE = 4096;
    static final int MAX_SUPERSAMPLE = 4;

    public HeightImage {
        Objects.requireNonNull(pixels);
        if (width < 1 || width > MAX_SIDE || height < 1 || height > MAX_SIDE) {
            throw new IllegalArgumentException(
                    "A height image is 1-" + MAX_SIDE + " pixels a side, not " + width + "x" + height);
        }
        // The product uses int arithmetic, but both sides are at most 4096, so it cannot overflow.
        if (pixels.length != width * height) {
            throw new IllegalArgumentException(
                    "A " + width + "x" + height + " image needs " + (width * height) + " pixels");
        }
        pixels = pixels.clone();
    }

    public byte[] pixels() {
        return pixels.clone();
    }

    public int value(int x, int y) {
        if (x < 0 || x >= width || y < 0 || y >= height) {
            throw new IndexOutOfBoundsException(x + "," + y);
        }
        return pixels[y * width + x] & 0xFF;
    }

    /// `side` x `side` levels, bilinear between the source pixels and
    /// supersampled where the image is scaled down. `rotation` is degrees.
    public byte[] stamp(int side, int rotation) {
        if (side < 1 || side > HeightmapSpec.MAX_SIDE) {
            throw new IllegalArgumentException("Stamp side must be 1-257");
        }
        // One output cell covers scale source pixels along the longer image side; with a 512 x 256
        // image and side 128, scale is 4 and k is 4, so 16 subsamples feed each cell.
        double scale = Math.max(width, height) / (double) side;
        int k = supersample(scale);
        double[] trig = turn(rotation);
        double cos = trig[0];
        double sin = trig[1];
        byte[] out = new byte[side * side];
        double half = side / 2d;
        for (int v = 0; v < side; v++) {
            for (int u = 0; u < side; u++) {
                long sum = 0;
                for (int sv = 0; sv < k; sv++) {
                    for (int su = 0; su < k; su++) {
                        double px = u + (su + 0.5) / k - half;
                        double py = v + (sv + 0.5) / k - half;
                        // Rotates the offset from the stamp centre back into image space; samples
                        // that land outside the image read as 0.
                        double qx = px * cos + py * sin;
                        double qy = -px * sin + py * cos;
                        sum += sample(qx * scale + width / 2d, qy * scale + height / 2d, false);
                    }
                }
                out[v * side + u] = (byte) average(sum, k);
            }
        }
        return out;
    }

    /// A `columns` x `rows` footprint, turned by `quarterTurns`. The image is
    /// stretched to fill the footprint.
    public byte[] stretch(int columns, int rows, int quarterTurns, boolean invert) {
        if (columns < 1 || rows < 1) {
            throw new IllegalArgumentException("Empty footprint");
        }
        if ((long) columns * rows > Integer.MAX_VALUE - 8L) {
            throw new IllegalArgumentException("Footprint too large");
        }
        // Odd turns swap which footprint side the image width runs along; for q 1, columns 30,
        // rows 20 and a 40 x 60 image, along is 20, across is 30, and scale is 2.
        int q = Math.floorMod(quarterTurns, 4);
        int along = q % 2 == 0 ? columns : rows;
        int across = q % 2 == 0 ? rows : columns;
        double scale = Math.max(width / (double) along, height / (double) across);
        int k = supersample(scale);
        byte[] out = new byte[columns * rows];
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < columns; column++) {
                long sum = 0;
                for (int sr = 0; sr < k; sr++) {
                    for (int sc = 0; sc < k; sc++) {
                        double a = (column + (sc + 0.5) / k) / columns;
                        double b = (row + (sr + 0.5) / k) / rows;
                        double u;
                        double v;
                        switch (q) {
                            // With q 1 the footprint's top-left cell, a 0 and b 0, samples u 0 and
                            // v 1, the image's bottom-left corner.
                            case 1 -> { u = b; v = 1 - a; }
                            case 2 -> { u = 1 - a; v = 1 - b; }
                            case 3 -> { u = 1 - b; v = a; }
                            default -> { u = a; v = b; }
                        }
                        sum += sample(u * width, v * height, true);
                    }
                }
                int value = average(sum, k);
                out[row * columns + column] = (byte) (invert ? 255 - value : value);
            }
        }
        return out;
    }

    /**
     * Right angles return exact values, since cos and sin of a converted right angle come out
     * slightly off zero; other angles use StrictMath so results match on every platform.
     */
    static double[] turn(int rotation) {
        int d = Math.floorMod(rotation, 360);
        return switch (d) {
            case 0 -> new double[] { 1, 0 };
            case 90 -> new double[] { 0, 1 };
            case 180 -> new double[] { -1, 0 };
            case 270 -> new double[] { 0, -1 };
            default -> {
                double t = StrictMath.toRadians(d);
                yield new double[] { StrictMath.cos(t), StrictMath.sin(t) };
            }
        };
    }

    private static int supersample(double scale) {
        // The small margin keeps a scale that lands a hair above a whole number through rounding
        // from taking one more subsample; the result stays within 1 to MAX_SUPERSAMPLE.
        return (int) Math.max(1, Math.min(MAX_SUPERSAMPLE, StrictMath.ceil(scale - 1e-9)));
    }

    /**
     * Samples carry 8 fraction bits, so n divides out both those bits and the k by k count, and
     * adding n/2 rounds half up: with k 2 and samples 100, 101, 101, 101, the sum is 103168 and
     * the result is 101.
     */
    private static int average(long sum, int k) {
        long n = (long) k * k * 256;
        return (int) Math.max(0, Math.min(255, (sum + n / 2) / n));
    }

    private long sample(double x, double y, boolean clamp) {
        // Pixel centres sit at half-integer positions, so x 0.5 reads pixel 0 alone while x 1.0
        // blends pixels 0 and 1 equally.
        double sx = x - 0.5;
        double sy = y - 0.5;
        double fx0 = StrictMath.floor(sx);
        double fy0 = StrictMath.floor(sy);
        // Clamped to just outside the image, so far-off or infinite
        // coordinates still convert to a usable index.
        int x0 = (int) Math.max(-2, Math.min(width + 1, fx0));
        int y0 = (int) Math.max(-2, Math.min(height + 1, fy0));
        double tx = Math.max(0, Math.min(1, sx - fx0));
        double ty = Math.max(0, Math.min(1, sy - fy0));
        double top = pixel(x0, y0, clamp) * (1 - tx) + pixel(x0 + 1, y0, clamp) * tx;
        double bottom = pixel(x0, y0 + 1, clamp) * (1 - tx) + pixel(x0 + 1, y0 + 1, clamp) * tx;
        // The blend is returned times 256 and truncated, keeping 8 fraction bits for average.
        return (long) ((top * (1 - ty) + bottom * ty) * 256);
    }

    private int pixel(int x, int y, boolean clamp) {
        // stretch clamps to the nearest edge pixel; stamp reads anything outside the image as 0.
        if (clamp) {
            x = Math.max(0, Math.min(width - 1, x));
            y = Math.max(0, Math.min(height - 1, y));
        } else if (x < 0 || x >= width || y < 0 || y >= height) {
            return 0;
        }
        return pixels[y * width + x] & 0xFF;
    }

    @Override
    public boolean equals(Object o) {
        // Compares pixel contents, since a record's generated equals would compare the arrays by
        // reference; hashCode hashes contents to match.
        return o instanceof HeightImage other
                && width == other.width && height == other.height && Arrays.equals(pixels, other.pixels);
    }

    @Override
    public int hashCode() {
        return (width * 31 + height) * 31 + Arrays.hashCode(pixels);
    }

    @Override
    public String toString() {
        return "HeightImage[" + width + "x" + height + "]";
    }
}
