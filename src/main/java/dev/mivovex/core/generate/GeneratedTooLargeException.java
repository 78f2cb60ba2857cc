package dev.mivovex.core.generate;

/** A generator would produce more cells than it may. */
public final class GeneratedTooLargeException extends RuntimeException {

    private final long maxCells;

    public GeneratedTooLargeException(long maxCells) {
        super("The result would hold more than " + maxCells + " blocks");
        this.maxCells = maxCells;
    }

    public long maxCells() {
        return maxCells;
    }
}
