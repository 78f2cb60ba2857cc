// Stand-in for the Minecraft 1.21.1 server (Mojang names).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.FluidState;

public class LiquidBlock extends Block {
    private final FlowingFluid fluid;

    public LiquidBlock(FlowingFluid fluid) {
        super(BlockStateProperties.LEVEL);
        this.fluid = fluid;
    }

    /** Level 0 is a source; 1 to 7 flow with 8 - level; 8 and up fall (amount 8). */
    @Override public FluidState getFluidState(BlockState state) { return fluid.stateOf(state.getValue(BlockStateProperties.LEVEL)); }
}
