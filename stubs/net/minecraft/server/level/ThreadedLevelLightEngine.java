// Stand-in for the Minecraft 1.21.1 server (Mojang names).
package net.minecraft.server.level;

import ca.spottedleaf.moonrise.patches.starlight.light.StarLightInterface;
import ca.spottedleaf.moonrise.patches.starlight.light.StarLightLightingProvider;

import net.minecraft.world.level.lighting.LevelLightEngine;

public class ThreadedLevelLightEngine extends LevelLightEngine implements StarLightLightingProvider {
    private final StarLightInterface starlight = new StarLightInterface();

    @Override public StarLightInterface starlight$getLightEngine() { return starlight; }
}
