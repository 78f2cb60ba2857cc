/*
 * Unchecked error whose message names the cell limit that a generated result would exceed.
 */
package dev.mivovex.core.generate;

/** A generator would produce more cells than it may. */
public final class GeneratedTooLargeException extends RuntimeException {

    public GeneratedTooLargeException(long maxCells) {
        super("The result would hold more than " + maxCells + " blocks");
    }
}
