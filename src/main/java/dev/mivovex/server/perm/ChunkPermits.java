/*
 * Turns a per-cell predicate into a ChunkPermit for one chunk column. uniform asks the predicate
 * once and applies that answer to the whole chunk. rasterize asks it for every cell of the box
 * clipped to the chunk and sets one bit per allowed cell. Each 16×16 layer takes four 64-bit
 * words.
 */
package dev.mivovex.server.perm;

import dev.mivovex.core.Box;
import dev.mivovex.server.engine.ChunkPermit;

/**
 * Builds {@link ChunkPermit}s for one chunk column from a per-cell test, within the part of a box
 * that falls in that chunk.
 */
public final class ChunkPermits {

    /** Whether one cell may be written. */
    @FunctionalInterface
    public interface CellTest {
        boolean allowed(int x, int y, int z);
    }

    private ChunkPermits() {}

    /**
     * The whole chunk allowed or denied, for a test that answers the same everywhere: it is asked
     * once.
     */
    public static ChunkPermit uniform(int cx, int cz, Box bounds, CellTest cells) {
        // The one sample is the chunk's minimum x/z corner at the box's bottom y, which need not
        // lie inside the box.
        return cells.allowed(cx << 4, bounds.min().y(), cz << 4) ? ChunkPermit.ALLOW : ChunkPermit.DENY;
    }

    /**
     * The test evaluated over the cells of chunk (cx, cz) inside {@code bounds}; every other cell
     * is denied. A box one layer high gives a y-independent {@link ChunkPermit.Columns}, a taller
     * one {@link ChunkPermit.Cells} over its layers. A chunk with no allowed cell is
     * {@link ChunkPermit#DENY}.
     */
    public static ChunkPermit rasterize(int cx, int cz, Box bounds, CellTest cells) {
        // The box is clipped to the chunk: callers may pass the whole edit.
        int x0 = Math.max(bounds.min().x(), cx << 4), x1 = Math.min(bounds.max().x(), (cx << 4) + 15);
        // Chunk cz spans z from cz << 4 to (cz << 4) + 15; for cz = -1 that is -16 to -1, because
        // the shift keeps the sign.
        int z0 = Math.max(bounds.min().z(), cz << 4), z1 = Math.min(bounds.max().z(), (cz << 4) + 15);
        int y0 = bounds.min().y(), y1 = bounds.max().y();
        // When the box misses the chunk, the result is DENY without the test ever being asked.
        if (x0 > x1 || z0 > z1) return ChunkPermit.DENY;
        boolean flat = y0 == y1;
        // 256 cells per layer need 4 longs; a box ten layers high gets 40 words.
        long[] bits = new long[flat ? 4 : ((y1 - y0 + 1) * 4)];
        boolean any = false;
        for (int y = y0; y <= y1; y++) {
            for (int z = z0; z <= z1; z++) {
                for (int x = x0; x <= x1; x++) {
                    if (!cells.allowed(x, y, z)) continue;
                    // & 15 gives local coordinates even for negative positions: x = -1, z = -16
                    // give local x 15, z 0, and bit 15.
                    int bit = ((z & 15) << 4) | (x & 15);
                    int word = flat ? bit >>> 6 : ChunkPermit.Cells.word(y0, y, bit >>> 6);
                    // 1L << bit shifts by bit mod 64, so bit 200, in word 200 >>> 6 = 3, sets bit
                    // 8 of that word.
                    bits[word] |= 1L << bit;
                    any = true;
                }
            }
        }
        // A chunk with no allowed cell gets DENY rather than an all-zero bit set.
        if (!any) return ChunkPermit.DENY;
        return flat ? new ChunkPermit.Columns(bits) : new ChunkPermit.Cells(y0, y1, bits);
    }
}
