// Stand-in for the Minecraft 1.21.1 server (Mojang names).
package net.minecraft.util;

public final class Mth {
    public static int floor(double v) { return (int) Math.floor(v); }
}
