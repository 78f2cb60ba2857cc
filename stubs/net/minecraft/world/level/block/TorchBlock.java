// Stand-in for the Minecraft 1.21.1 server (Mojang names).
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/** The torch (standing) and the wall torch (facing) both. */
public class TorchBlock extends Block {
    public TorchBlock(Property<?>... properties) { super(properties); }

    /**
     * Passes support to Block's shared check, unlike Minecraft, whose torch needs a block below
     * that can hold up its centre.
     */
    @Override public boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) { return supported(state, level, pos); }
}
