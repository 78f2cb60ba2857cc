// Stand-in for the Minecraft 1.21.1 server (Mojang names).
package net.minecraft.world.level.levelgen;

public class Heightmap {
    public enum Types {
        WORLD_SURFACE
    }
}
