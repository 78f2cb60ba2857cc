// Stand-in for the Minecraft 1.21.1 server (Mojang names).
package net.minecraft.world.level.lighting;

public class LevelLightEngine {
    public void checkBlock(net.minecraft.core.BlockPos pos) {}
}
