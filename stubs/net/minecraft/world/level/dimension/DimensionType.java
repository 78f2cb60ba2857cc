// Stand-in for the Minecraft 1.21.1 server (Mojang names).
package net.minecraft.world.level.dimension;

public final class DimensionType {
    public static final DimensionType OVERWORLD = new DimensionType();

    public int minY() { return -64; }
    public int height() { return 384; }
}
