// Stand-in for the Minecraft 1.21.1 server (Mojang names).
package net.minecraft.nbt;

public final class LongTag extends NumericTag {
    private LongTag(long v) { super(v); }

    public static LongTag valueOf(long v) { return new LongTag(v); }
    @Override public byte getId() { return TAG_LONG; }
}
