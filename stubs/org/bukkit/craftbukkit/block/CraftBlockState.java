// Stand-in for CraftBukkit (Paper 1.21.1 server).
package org.bukkit.craftbukkit.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** A snapshot of a cell: its state and the update flags it was captured with. */
public class CraftBlockState implements org.bukkit.block.BlockState {
    private final LevelAccessor world;
    private final BlockPos position;
    private final BlockState data;
    private final int flag;

    public CraftBlockState(LevelAccessor world, BlockPos position, BlockState data, int flag) {
        this.world = world;
        this.position = position.immutable();
        this.data = data;
        this.flag = flag;
    }

    /** The cell as it is now; a cell with a block entity gives a CraftBlockEntityState with its data. */
    public static CraftBlockState of(LevelAccessor world, BlockPos position, int flag) {
        BlockState state = world.getBlockState(position);
        BlockEntity tile = world.getBlockEntity(position);
        return tile == null ? new CraftBlockState(world, position, state, flag)
                : new CraftBlockEntityState<>(world, position, state, flag, tile.saveWithFullMetadata(((Level) world).registryAccess()));
    }

    public BlockPos getPosition() { return position; }
    public BlockState getHandle() { return data; }
    public int getFlag() { return flag; }
    @Override public int getX() { return position.getX(); }
    @Override public int getY() { return position.getY(); }
    @Override public int getZ() { return position.getZ(); }
    @Override public CraftBlock getBlock() { return CraftBlock.at(world, position); }
}
