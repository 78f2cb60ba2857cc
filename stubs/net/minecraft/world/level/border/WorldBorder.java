// Stand-in for the Minecraft 1.21.1 server (Mojang names).
package net.minecraft.world.level.border;

public class WorldBorder {
    private double centerX, centerZ, size = 5.9999968E7;

    public double getMinX() { return Math.max(centerX - size / 2, -2.9999984E7); }
    public double getMaxX() { return Math.min(centerX + size / 2, 2.9999984E7); }
    public double getMinZ() { return Math.max(centerZ - size / 2, -2.9999984E7); }
    public double getMaxZ() { return Math.min(centerZ + size / 2, 2.9999984E7); }
    public double getSize() { return size; }
    public void setCenter(double x, double z) { centerX = x; centerZ = z; }
    public void setSize(double size) { this.size = size; }
    public boolean isWithinBounds(double x, double z) { return x >= getMinX() && x < getMaxX() && z >= getMinZ() && z < getMaxZ(); }
}
