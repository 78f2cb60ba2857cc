/*
 * Holds a sparse set of generated cells in a map from packed cell keys to state handles, where -1
 * means absent. A Builder fills the map up to a cell limit, and build hands the map to the source
 * and starts a new one. forEach unpacks each key back into coordinates.
 */
package dev.mivovex.core.generate;

import it.unimi.dsi.fastutil.longs.Long2IntMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

/**
 * A sparse, bounded set of generated cells, each holding a state handle. Cells are keyed like
 * {@link FaceCells#key}: x and z within 26 bits, y within 12.
 */
public final class GeneratedSource {

    /** Receives one cell. */
    @FunctionalInterface
    public interface CellVisitor {
        void cell(int x, int y, int z, int state);
    }

    /**
     * Shared by every empty build; no shown code changes its map after construction.
     */
    private static final GeneratedSource EMPTY = new GeneratedSource(new Long2IntOpenHashMap());

    private final Long2IntOpenHashMap cells;

    private GeneratedSource(Long2IntOpenHashMap cells) {
        // The map's default return of -1 is what get returns for a missing cell.
        cells.defaultReturnValue(-1);
        this.cells = cells;
    }

    /** A builder that refuses to hold more than {@code maxCells} cells. */
    public static Builder builder(long maxCells) {
        return new Builder(maxCells);
    }

    public static GeneratedSource empty() {
        return EMPTY;
    }

    public long cells() {
        return cells.size();
    }

    public boolean isEmpty() {
        return cells.isEmpty();
    }

    public boolean contains(int x, int y, int z) {
        return cells.containsKey(FaceCells.key(x, y, z));
    }

    /** The state of a cell, or -1 when the source does not hold it. */
    public int get(int x, int y, int z) {
        return cells.get(FaceCells.key(x, y, z));
    }

    /** Visits every cell once, in no set order. */
    public void forEach(CellVisitor visitor) {
        for (Long2IntMap.Entry e : cells.long2IntEntrySet()) {
            long key = e.getLongKey();
            // x is read from the top 26 bits with an arithmetic shift, z from the next 26 bits,
            // and y from the low 12 bits. Shifting left and then arithmetically right restores the
            // sign of negative coordinates.
            visitor.cell((int) (key >> 38), (int) (key << 52 >> 52), (int) (key << 26 >> 38), e.getIntValue());
        }
    }

    /** Collects cells; a later set of the same cell overwrites the earlier one. */
    public static final class Builder {
        private final long maxCells;
        private Long2IntOpenHashMap cells = new Long2IntOpenHashMap();

        private Builder(long maxCells) {
            this.maxCells = maxCells;
        }

        /**
         * Sets a cell; a negative state removes it.
         *
         * @throws GeneratedTooLargeException when a new cell would pass the limit
         */
        public void set(int x, int y, int z, int state) {
            long key = FaceCells.key(x, y, z);
            if (state < 0) {
                cells.remove(key);
                return;
            }
            // The limit applies only to new keys, so a cell can be overwritten while the builder
            // is full.
            if (cells.size() >= maxCells && !cells.containsKey(key)) throw new GeneratedTooLargeException(maxCells);
            cells.put(key, state);
        }

        public boolean has(int x, int y, int z) {
            return cells.containsKey(FaceCells.key(x, y, z));
        }

        /** The source; the builder is empty again afterwards. */
        public GeneratedSource build() {
            // The map is handed over, not copied, so the builder takes a new one to keep later
            // sets out of the built source.
            GeneratedSource source = cells.isEmpty() ? EMPTY : new GeneratedSource(cells);
            cells = new Long2IntOpenHashMap();
            return source;
        }
    }
}
