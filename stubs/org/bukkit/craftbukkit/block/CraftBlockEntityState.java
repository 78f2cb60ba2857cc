// Stand-in for CraftBukkit (Paper 1.21.1 server).
package org.bukkit.craftbukkit.block;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class CraftBlockEntityState<T extends BlockEntity> extends CraftBlockState {
    private final CompoundTag snapshot;

    public CraftBlockEntityState(LevelAccessor world, BlockPos position, BlockState data, int flag, CompoundTag snapshot) {
        super(world, position, data, flag);
        this.snapshot = snapshot;
    }

    public CompoundTag getSnapshotNBT() { return snapshot.copy(); }
}
