// Stand-in for the Minecraft 1.21.1 server (Mojang names).
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

public class TripWireHookBlock extends Block {
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;

    public TripWireHookBlock() { super(FACING, BlockStateProperties.POWERED, BlockStateProperties.ATTACHED); }

    /**
     * Passes support to Block's shared check, unlike Minecraft, whose hook needs a sturdy face on
     * the block behind it.
     */
    @Override public boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) { return supported(state, level, pos); }
}
