// Stand-in for the Minecraft 1.21.1 server (Mojang names).
package net.minecraft.core;

public record SectionPos(int x, int y, int z) {
    public static SectionPos of(int x, int y, int z) { return new SectionPos(x, y, z); }
}
