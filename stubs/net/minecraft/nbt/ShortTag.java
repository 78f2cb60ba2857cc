// Stand-in for the Minecraft 1.21.1 server (Mojang names).
package net.minecraft.nbt;

public final class ShortTag extends NumericTag {
    private ShortTag(short v) { super(v); }

    public static ShortTag valueOf(short v) { return new ShortTag(v); }
    @Override public byte getId() { return TAG_SHORT; }
}
