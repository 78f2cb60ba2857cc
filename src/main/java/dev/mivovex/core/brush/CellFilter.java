package dev.mivovex.core.brush;

/**
 * A cell predicate — {@code accepts(x, y, z)} says whether a cell may be written.
 */
@FunctionalInterface
public interface CellFilter {

    /**
     * Single abstract method, so a lambda can implement it.
     */
    boolean accepts(int x, int y, int z);
}
