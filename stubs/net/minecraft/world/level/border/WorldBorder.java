// Stand-in for the Minecraft 1.21.1 server (Mojang names).
package net.minecraft.world.level.border;

/** The default border, 29999984 blocks out. */
public class WorldBorder {
    /**
     * These values never change here, unlike Minecraft's border, which can move, grow and shrink.
     */
    public double getMinX() { return -2.9999984E7; }
    public double getMaxX() { return 2.9999984E7; }
    public double getMinZ() { return -2.9999984E7; }
    public double getMaxZ() { return 2.9999984E7; }
}
