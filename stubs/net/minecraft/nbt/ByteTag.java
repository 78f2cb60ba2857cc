// Stand-in for the Minecraft 1.21.1 server (Mojang names).
package net.minecraft.nbt;

public final class ByteTag extends NumericTag {
    private ByteTag(byte v) { super(v); }

    public static final ByteTag ZERO = valueOf((byte) 0), ONE = valueOf((byte) 1);
    public static ByteTag valueOf(boolean v) { return v ? ONE : ZERO; }
    /**
     * This allocates a new tag on each call, while Minecraft returns a cached instance for each
     * byte value.
     */
    public static ByteTag valueOf(byte v) { return new ByteTag(v); }
    @Override public byte getId() { return TAG_BYTE; }
}
