// Stand-in for the Minecraft 1.21.1 server (Mojang names).
package net.minecraft.world.level.material;

import net.minecraft.world.level.LevelReader;

public class Fluid {
    private final FluidState defaultState = new FluidState(this, 0, false);

    public FluidState defaultFluidState() { return defaultState; }
    public int getTickDelay(LevelReader level) { return 0; }
    public boolean isSame(Fluid other) { return other == this; }
    @Override public String toString() { return "Fluid"; }
}
