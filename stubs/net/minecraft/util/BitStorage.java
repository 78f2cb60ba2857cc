// Stand-in for the Minecraft 1.21.1 server (Mojang names).
package net.minecraft.util;

/** Values of a fixed bit width packed into longs, none spanning two longs (as Minecraft's SimpleBitStorage). */
public class BitStorage {
    private final long[] data;
    private final int bits, size, perLong;
    private final long mask;

    public BitStorage(int bits, int size) {
        this.bits = bits;
        this.size = size;
        this.perLong = bits == 0 ? 0 : 64 / bits;
        this.mask = bits == 0 ? 0 : (1L << bits) - 1;
        this.data = new long[bits == 0 ? 0 : (size + perLong - 1) / perLong];
    }

    public int get(int i) {
        return bits == 0 ? 0 : (int) (data[i / perLong] >>> (i % perLong) * bits & mask);
    }
    public void set(int i, int v) {
        if (bits == 0) return;
        int shift = (i % perLong) * bits;
        // Too-wide values are masked and indexes go unchecked here; Minecraft's SimpleBitStorage
        // throws for both.
        data[i / perLong] = data[i / perLong] & ~(mask << shift) | ((long) v & mask) << shift;
    }
    public int getAndSet(int i, int v) { int old = get(i); set(i, v); return old; }
    public int getSize() { return size; }
    public int getBits() { return bits; }
}
