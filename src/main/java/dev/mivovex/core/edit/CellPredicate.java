package dev.mivovex.core.edit;

/**
 * Predicate over block cells.
 */
@FunctionalInterface
public interface CellPredicate {

    /** Shared always-true predicate. */
    CellPredicate ALWAYS = (x, y, z, before) -> true;

    /**
     * @param x       absolute x
     * @param y       absolute y
     * @param z       absolute z
     * @param before  the state id at the cell before the write
     * @return true to let the write happen at this cell, false to skip
     */
    boolean test(int x, int y, int z, int before);
}
