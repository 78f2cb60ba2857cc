// Stand-in for the Minecraft 1.21.1 server (Mojang names).
package net.minecraft.world.level.material;

public final class Fluids {
    public static final Fluid EMPTY = new Fluid();
    public static final FlowingFluid WATER = new FlowingFluid("water", true, 5);
    public static final FlowingFluid FLOWING_WATER = new FlowingFluid("water", false, 5);
    public static final FlowingFluid LAVA = new FlowingFluid("lava", true, 30);
    public static final FlowingFluid FLOWING_LAVA = new FlowingFluid("lava", false, 30);

    static {
        WATER.other = FLOWING_WATER;
        FLOWING_WATER.other = WATER;
        LAVA.other = FLOWING_LAVA;
        FLOWING_LAVA.other = LAVA;
    }
}
