package dev.mivovex.core.history;

/**
 * Limits of an edit history. The entry cap bounds undo depth, the byte
 * caps bound memory.
 *
 * @param maxEntries     most undo entries kept per player
 * @param maxBytesPerPlayer byte budget of one player's stack
 * @param maxBytesTotal  byte budget of the whole history
 */
public record HistoryLimits(int maxEntries, long maxBytesPerPlayer, long maxBytesTotal) {

    /** Defaults: 256 entries, 256 MB per player, 1 GB total. */
    public static final HistoryLimits DEFAULTS = new HistoryLimits(256, 256L << 20, 1L << 30);

    public HistoryLimits {
        // Every limit must be at least 1; zero or a negative value throws.
        if (maxEntries < 1 || maxBytesPerPlayer < 1 || maxBytesTotal < 1) {
            throw new IllegalArgumentException("History limits must be positive");
        }
    }
}
