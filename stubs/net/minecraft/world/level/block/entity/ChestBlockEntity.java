// Stand-in for the Minecraft 1.21.1 server (Mojang names).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Clearable;
import net.minecraft.world.level.block.state.BlockState;

public class ChestBlockEntity extends BlockEntity implements Clearable {
    public ChestBlockEntity(BlockPos pos, BlockState state) { super(BlockEntityType.CHEST, pos, state); }

    /**
     * Only drops the saved Items tag.
     */
    @Override public void clearContent() { data.remove("Items"); }
}
