package dev.mivovex.server.engine;

import java.util.Arrays;
import java.util.Objects;

/**
 * Permission for one 16x16 chunk column: either wholesale, or an exact bitmap of
 * allowed cells within it.
 */
public sealed interface ChunkPermit permits ChunkPermit.Allow, ChunkPermit.Deny,
        ChunkPermit.Columns, ChunkPermit.Cells {

    /**
     * Allow the whole chunk.
     */
    ChunkPermit ALLOW = new Allow();

    /**
     * Deny the whole chunk.
     */
    ChunkPermit DENY = new Deny();

    /**
     * May the engine write this block position?
     *
     * @return whether this exact position is allowed
     */
    boolean allows(int x, int y, int z);

    /**
     * Allow every column in the chunk.
     */
    record Allow() implements ChunkPermit {

        @Override
        public boolean allows(int x, int y, int z) {
            return true;
        }
    }

    /**
     * Deny every column in the chunk.
     */
    record Deny() implements ChunkPermit {

        @Override
        public boolean allows(int x, int y, int z) {
            return false;
        }
    }

    /**
     * Permit one exact mask over a 16x16 column: cell {@code 16z + x}, set = allowed.
     */
    record Columns(long[] allowed) implements ChunkPermit {

        public Columns {
            Objects.requireNonNull(allowed);
            if (allowed.length != 4)
                throw new IllegalArgumentException("Expected 256 bits");
            // Clone in and out (see the accessor) so no caller can alter the mask after
            // construction.
            allowed = allowed.clone();
        }

        public long[] allowed() { return allowed.clone(); }

        @Override
        public boolean allows(int x, int y, int z) {
            // Masking with 15 lets world coordinates be passed directly, negatives included: x =
            // -1 maps to cell column 15. Example: x = 3, z = 2 gives bit 35 of word 0.
            int bit = ((z & 15) << 4) | (x & 15);
            // A long shift uses only the low six bits, so bit 200 selects word 3 and shifts by 8.
            return (allowed[bit >>> 6] & (1L << bit)) != 0;
        }

        /**
         * Overridden because a record's generated equals would compare the arrays by identity.
         */
        @Override public boolean equals(Object o) {
            return o instanceof Columns c && Arrays.equals(allowed, c.allowed);
        }

        @Override public int hashCode() { return Arrays.hashCode(allowed); }
    }

    /**
     * Permit a layer-ranged mask over a 16x16 column: layer {@code y - minY} occupies
     * four words at {@code 4 * (y - minY)}.
     */
    record Cells(int minY, int maxY, long[] allowed) implements ChunkPermit {

        public Cells {
            Objects.requireNonNull(allowed);
            if (maxY < minY) throw new IllegalArgumentException("Empty layer range " + minY + ".." + maxY);
            // Computed in long so extreme ranges cannot overflow. Example: layers 0..3 need 16
            // words.
            long words = ((long) maxY - minY + 1) * 4;
            if (allowed.length != words)
                throw new IllegalArgumentException("Expected 256 bits for each of the layers " + minY + ".." + maxY);
            allowed = allowed.clone();
        }

        /**
         * Example: minY = -64, y = -62, w = 3 gives (2 << 2) | 3 = 11. There is no range check;
         * callers keep y within minY..maxY.
         */
        public static int word(int minY, int y, int w) { return ((y - minY) << 2) | w; }

        public long[] allowed() { return allowed.clone(); }

        @Override public boolean allows(int x, int y, int z) {
            // Positions outside the layer range are denied, not an error.
            if (y < minY || y > maxY) return false;
            int bit = ((z & 15) << 4) | (x & 15);
            return (allowed[word(minY, y, bit >>> 6)] & (1L << bit)) != 0;
        }

        @Override public boolean equals(Object o) {
            return o instanceof Cells c && minY == c.minY && maxY == c.maxY && Arrays.equals(allowed, c.allowed);
        }

        @Override public int hashCode() { return 31 * (31 * minY + maxY) + Arrays.hashCode(allowed); }

        @Override public String toString() { return "Cells[" + minY + ".." + maxY + "]"; }
    }
}
