/*
 * Stores one section's cells in a flat array of 4096 handles with a running count of held cells,
 * plus a lazily made map of block-entity data by index. set keeps the count and the data map in
 * step: clearing a cell drops its data, while replacing one held state with another keeps both.
 */
package dev.mivovex.core.buffer;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectMaps;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.Arrays;

/**
 * The cells of one 16x16x16 section: a state handle per cell, {@link #NONE} where the section holds
 * no cell, and the block-entity data of the cells that carry one.
 *
 * <p>Cells are indexed as {@code y << 8 | z << 4 | x}; coordinates are taken modulo 16, so world
 * coordinates may be passed as they are.
 */
public final class SectionBuffer {

    /** The handle of a cell the section does not hold. */
    public static final int NONE = -1;
    public static final int CELLS = 4096;

    private final int[] states;
    private Int2ObjectOpenHashMap<BlockEntityData> tiles;
    private int count;

    /** An empty section. */
    public SectionBuffer() {
        states = new int[CELLS];
        Arrays.fill(states, NONE);
    }

    private SectionBuffer(SectionBuffer from) {
        states = from.states.clone();
        count = from.count;
        // The state array and data map are copied, so the copy can change apart from this one; the
        // data objects themselves are shared.
        tiles = from.tiles == null ? null : new Int2ObjectOpenHashMap<>(from.tiles);
    }

    public static int index(int x, int y, int z) {
        // Masking with 15 keeps the low four bits, so x -1 maps to 15, its place within section
        // -1.
        return (y & 15) << 8 | (z & 15) << 4 | (x & 15);
    }

    public int get(int index) {
        return states[index];
    }

    public int get(int x, int y, int z) {
        return states[index(x, y, z)];
    }

    /** Sets a cell; a negative handle clears it, and its block-entity data with it. */
    public void set(int index, int state) {
        // Any negative handle is stored as NONE, so equality and counting see one empty value.
        if (state < 0) state = NONE;
        int old = states[index];
        if (old == state) return;
        if (old == NONE) count++;
        else if (state == NONE) {
            count--;
            if (tiles != null) tiles.remove(index);
        }
        states[index] = state;
    }

    public void set(int x, int y, int z, int state) {
        set(index(x, y, z), state);
    }

    /** The block-entity data of a cell, or null. */
    public BlockEntityData tile(int index) {
        return tiles == null ? null : tiles.get(index);
    }

    /** Sets or (with null) clears a cell's block-entity data. */
    public void setTile(int index, BlockEntityData data) {
        if (data == null) {
            // Data may be attached here whether or not the cell is held.
            if (tiles != null) tiles.remove(index);
            return;
        }
        if (tiles == null) tiles = new Int2ObjectOpenHashMap<>();
        tiles.put(index, data);
    }

    /** The cells holding block-entity data, by index. */
    public Int2ObjectMap<BlockEntityData> tiles() {
        return tiles == null ? Int2ObjectMaps.emptyMap() : tiles;
    }

    /** How many cells the section holds. */
    public int count() {
        return count;
    }

    public boolean isEmpty() {
        return count == 0;
    }

    public SectionBuffer copy() {
        return new SectionBuffer(this);
    }

    /** The approximate heap cost in bytes. */
    public long estimatedBytes() {
        // 32 and 16 bytes of overhead plus four per cell, 16,432 in all, then 48 per block-entity
        // entry on top of the data's own estimate.
        long bytes = 32 + 16 + 4L * CELLS;
        if (tiles != null) {
            for (BlockEntityData tile : tiles.values()) bytes += 48 + tile.estimatedBytes();
        }
        return bytes;
    }
}
