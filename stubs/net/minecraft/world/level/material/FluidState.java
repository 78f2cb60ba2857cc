// Stand-in for the Minecraft 1.21.1 server (Mojang names).
package net.minecraft.world.level.material;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class FluidState {
    private final Fluid type;
    private final int amount;
    final boolean falling;

    FluidState(Fluid type, int amount, boolean falling) {
        this.type = type;
        this.amount = amount;
        this.falling = falling;
    }

    public Fluid getType() { return type; }
    public int getAmount() { return amount; }
    public boolean isEmpty() { return type == Fluids.EMPTY; }
    public boolean isSource() { return type instanceof FlowingFluid f && f.isSource(); }
    public BlockState createLegacyBlock() {
        return type instanceof FlowingFluid f ? f.legacyBlock(this) : Blocks.AIR.defaultBlockState();
    }
    @Override public String toString() { return type + "[amount=" + amount + (falling ? ",falling" : "") + "]"; }
}
