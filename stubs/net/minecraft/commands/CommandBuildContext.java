// Stand-in for the Minecraft 1.21.1 server (Mojang names).
package net.minecraft.commands;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.flag.FeatureFlagSet;

public interface CommandBuildContext {
    /**
     * Both arguments are ignored here; Minecraft's context looks up the given registries.
     */
    static CommandBuildContext simple(HolderLookup.Provider registries, FeatureFlagSet features) { return new CommandBuildContext() {}; }
}
