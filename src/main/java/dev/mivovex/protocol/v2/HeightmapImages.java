package dev.mivovex.protocol.v2;

import java.util.Arrays;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/** Compressed heightmap images. */
final class HeightmapImages {

    /** Side length of a raw heightmap image. */
    static final int RAW_SIDE = 65;

    private HeightmapImages() {}

    /**
     * Delta filter along each row, then DEFLATE.
     *
     * @param heights side x side S8 values, row-major
     * @return the compressed image bytes
     */
    static byte[] deflate(byte[] heights, int side) {
        // Only side x side values are filtered and written back, so heights should hold exactly
        // side x side bytes.
        byte[] filtered = new byte[heights.length];
        for (int v = 0; v < side; v++) {
            int row = v * side;
            // The first sample of each row stays raw, so inflate can rebuild each row on its own
            // as a running sum. For example, the row 10, 12, 11 becomes 10, 2, -1.
            filtered[row] = heights[row];
            for (int u = 1; u < side; u++) {
                // Byte subtraction wraps exactly like the modular adds in inflate
                filtered[row + u] = (byte) (heights[row + u] - heights[row + u - 1]);
            }
        }

        Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
        try {
            deflater.setInput(filtered);
            deflater.finish();
            // The extra 64 bytes leave room for data that does not compress.
            byte[] buffer = new byte[filtered.length + 64];
            int n = 0;
            while (!deflater.finished()) {
                // Grow the buffer when it is full, because deflate with no space returns 0 and the
                // loop would never finish.
                if (n == buffer.length) buffer = Arrays.copyOf(buffer, buffer.length * 2);
                n += deflater.deflate(buffer, n, buffer.length - n);
            }
            return Arrays.copyOf(buffer, n);
        } finally {
            deflater.end();
        }
    }

    /**
     * Undo {@link #deflate}. The DEFLATE stream must be exact: right size,
     * no trailing bytes, no corruption and no over-long output.
     *
     * @param data the compressed image bytes
     * @return the side x side S8 values, row-major
     * @throws ProtocolException malformed
     */
    static byte[] inflate(byte[] data, int side) throws ProtocolException {
        byte[] filtered = new byte[side * side];

        Inflater inflater = new Inflater();
        try {
            inflater.setInput(data);
            int n = 0;
            while (n < filtered.length) {
                int got = inflater.inflate(filtered, n, filtered.length - n);
                // A return of 0 here means the stream ended or needs more input before the image
                // was complete.
                if (got == 0) {
                    throw WireReader.malformed("Heightmap image ends after "
                            + n + " of " + filtered.length + " bytes");
                }
                n += got;
            }
            // All bytes may be filled before the end marker has been read. A one-byte probe then
            // tells extra output apart from a clean end.
            if (!inflater.finished()) {
                // The stream stops after exactly the one image
                if (inflater.inflate(new byte[1]) != 0) {
                    throw WireReader.malformed("Heightmap image over " + filtered.length + " bytes");
                }
                if (!inflater.finished()) {
                    throw WireReader.malformed("Heightmap image stream not ended");
                }
            }
            // Input left after the end marker is rejected rather than ignored.
            if (inflater.getRemaining() != 0) {
                throw WireReader.malformed("Bytes after the heightmap image");
            }
        } catch (DataFormatException e) {
            throw WireReader.malformed("Corrupt heightmap image: " + e.getMessage());
        } finally {
            inflater.end();
        }

        byte[] heights = filtered;
        for (int v = 0; v < side; v++) {
            int row = v * side;
            for (int u = 1; u < side; u++) {
                // Adding modulo 256 undoes the wrapped subtraction, so 10, 2, -1 rebuilds to 10,
                // 12, 11.
                heights[row + u] = (byte) (heights[row + u] + heights[row + u - 1]);
            }
        }
        return heights;
    }
}
