// Stand-in for the Minecraft 1.21.1 server (Mojang names).
package net.minecraft.world.level.storage;

import net.minecraft.world.flag.FeatureFlagSet;

public class WorldData {
    public FeatureFlagSet enabledFeatures() { return FeatureFlagSet.VANILLA; }
}
