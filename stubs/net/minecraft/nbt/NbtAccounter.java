// Stand-in for the Minecraft 1.21.1 server (Mojang names).
package net.minecraft.nbt;

/** Counts the bytes and depth read; past the limit it throws. */
public final class NbtAccounter {
    private final long quota;
    private final int maxDepth;
    private long used;
    private int depth;

    public NbtAccounter(long quota, int maxDepth) { this.quota = quota; this.maxDepth = maxDepth; }

    public static NbtAccounter create(long quota) { return new NbtAccounter(quota, 512); }
    public static NbtAccounter unlimitedHeap() { return new NbtAccounter(Long.MAX_VALUE, 512); }

    public void accountBytes(long bytes) {
        used += bytes;
        // A plain RuntimeException here, while Minecraft throws NbtAccounterException, so handlers
        // catching that type miss this one.
        if (used > quota) throw new RuntimeException("Tried to read NBT tag that was too big; tried to allocate: " + used + " bytes where max allowed: " + quota);
    }
    public void pushDepth() {
        if (++depth > maxDepth) throw new RuntimeException("Tried to read NBT tag with too high complexity, depth > " + maxDepth);
    }
    public void popDepth() { depth--; }
}
