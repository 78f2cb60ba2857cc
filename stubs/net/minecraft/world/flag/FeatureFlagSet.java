// Stand-in for the Minecraft 1.21.1 server (Mojang names).
package net.minecraft.world.flag;

public final class FeatureFlagSet {
    public static final FeatureFlagSet VANILLA = new FeatureFlagSet();
}
