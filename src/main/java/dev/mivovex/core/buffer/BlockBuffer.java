/*
 * Holds a sparse edit's cells in a map of section buffers keyed by packed section coordinates;
 * cell calls turn block coordinates into a key with floor shifts and delegate to the section.
 * Clearing a cell through set drops its section once empty, but the live map from sections() can
 * hold empty ones, so isEmpty and bounds skip them rather than trusting the map's size.
 */
package dev.mivovex.core.buffer;

import dev.mivovex.core.BlockPos;
import dev.mivovex.core.Box;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

/**
 * A sparse set of block cells (state handles and block-entity data) stored by section.
 *
 * <p>Section keys pack the section coordinates like a packed section position: x in the top 22
 * bits, z in the next 22 and y in the low 20, each two's complement.
 */
public final class BlockBuffer {

    private final Long2ObjectOpenHashMap<SectionBuffer> sections = new Long2ObjectOpenHashMap<>();

    public static long key(int sx, int sy, int sz) {
        // Each coordinate is masked to its width before shifting, so a negative value does not
        // spill into the fields above; key(-1, 0, 0) sets only the top 22 bits.
        return ((long) sx & 0x3FFFFF) << 42 | ((long) sz & 0x3FFFFF) << 20 | ((long) sy & 0xFFFFF);
    }

    public static int keyX(long key) {
        // Each decoder moves its field to the top of the long and shifts back arithmetically, so
        // negative section coordinates come back signed.
        return (int) (key >> 42);
    }

    public static int keyY(long key) {
        return (int) (key << 44 >> 44);
    }

    public static int keyZ(long key) {
        return (int) (key << 22 >> 42);
    }

    /** The state at a cell, or a negative value when the buffer holds none there. */
    public int get(int x, int y, int z) {
        // x >> 4 floors, so block -1 falls in section -1, not 0.
        SectionBuffer section = sections.get(key(x >> 4, y >> 4, z >> 4));
        return section == null ? SectionBuffer.NONE : section.get(x, y, z);
    }

    /** Sets a cell; a negative state clears it. */
    public void set(int x, int y, int z, int state) {
        long key = key(x >> 4, y >> 4, z >> 4);
        if (state < 0) {
            SectionBuffer section = sections.get(key);
            if (section == null) return;
            section.set(x, y, z, state);
            // Dropping an emptied section keeps the map from collecting sections whose cells were
            // all cleared.
            if (section.isEmpty()) sections.remove(key);
            return;
        }
        section(key, true).set(x, y, z, state);
    }

    public BlockEntityData tile(int x, int y, int z) {
        SectionBuffer section = sections.get(key(x >> 4, y >> 4, z >> 4));
        return section == null ? null : section.tile(SectionBuffer.index(x, y, z));
    }

    /** Attaches block-entity data to a cell the buffer holds (null removes it). */
    public void setTile(int x, int y, int z, BlockEntityData data) {
        SectionBuffer section = sections.get(key(x >> 4, y >> 4, z >> 4));
        // Data may only be attached to a held cell; clearing data at an unheld cell does nothing.
        if (section == null || section.get(x, y, z) < 0) {
            if (data == null) return;
            throw new IllegalStateException("no cell at " + new BlockPos(x, y, z));
        }
        section.setTile(SectionBuffer.index(x, y, z), data);
    }

    /** The section under a key, created empty when asked to and absent; else null when absent. */
    public SectionBuffer section(long key, boolean create) {
        SectionBuffer section = sections.get(key);
        if (section == null && create) {
            section = new SectionBuffer();
            sections.put(key, section);
        }
        return section;
    }

    /** Stores a whole section under a key; an empty one removes the key. */
    public void put(long key, SectionBuffer section) {
        if (section.isEmpty()) sections.remove(key);
        else sections.put(key, section);
    }

    /** The sections by key; live, so empty sections put through it stay until {@link #put}. */
    public Long2ObjectMap<SectionBuffer> sections() {
        return sections;
    }

    /** How many cells the buffer holds. */
    public long count() {
        long count = 0;
        for (SectionBuffer section : sections.values()) count += section.count();
        return count;
    }

    public boolean isEmpty() {
        for (SectionBuffer section : sections.values()) if (!section.isEmpty()) return false;
        return true;
    }

    /** The box around every held cell, or null when the buffer is empty. */
    public Box bounds() {
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        for (Long2ObjectMap.Entry<SectionBuffer> e : sections.long2ObjectEntrySet()) {
            SectionBuffer section = e.getValue();
            if (section.isEmpty()) continue;
            int bx = keyX(e.getLongKey()) << 4, by = keyY(e.getLongKey()) << 4, bz = keyZ(e.getLongKey()) << 4;
            for (int i = 0; i < SectionBuffer.CELLS; i++) {
                if (section.get(i) < 0) continue;
                // Unpacks the index y << 8 | z << 4 | x: index 0x123 is y 1, z 2, x 3.
                int x = bx + (i & 15), y = by + (i >> 8), z = bz + (i >> 4 & 15);
                minX = Math.min(minX, x); minY = Math.min(minY, y); minZ = Math.min(minZ, z);
                maxX = Math.max(maxX, x); maxY = Math.max(maxY, y); maxZ = Math.max(maxZ, z);
            }
        }
        // minX above maxX means no held cell was seen.
        return minX > maxX ? null : new Box(new BlockPos(minX, minY, minZ), new BlockPos(maxX, maxY, maxZ));
    }

    /** The approximate heap cost in bytes. */
    public long estimatedBytes() {
        // 64 bytes for the buffer and 24 per map entry, on top of each section's own estimate.
        long bytes = 64 + 24L * sections.size();
        for (SectionBuffer section : sections.values()) bytes += section.estimatedBytes();
        return bytes;
    }
}
