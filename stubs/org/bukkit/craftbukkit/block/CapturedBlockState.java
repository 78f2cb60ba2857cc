// Stand-in for CraftBukkit (Paper 1.21.1 server).
package org.bukkit.craftbukkit.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** A cell captured while a tree grows: the state the tree wrote there. */
public final class CapturedBlockState extends CraftBlockState {
    private BlockState data;

    private CapturedBlockState(Level world, BlockPos pos, BlockState data, int flag) {
        super(world, pos, data, flag);
        this.data = data;
    }

    public static CapturedBlockState getTreeBlockState(Level world, BlockPos pos, int flag) {
        return new CapturedBlockState(world, pos, world.getChunkAt(pos).getBlockState(pos), flag);
    }

    public void setData(BlockState data) { this.data = data; }

    @Override public BlockState getHandle() { return data; }
}
