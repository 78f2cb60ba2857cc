// Stand-in for the Minecraft 1.21.1 server (Mojang names).
package net.minecraft.world.level.block;

import java.util.function.BiFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Concrete here and builds its block entity from a factory, where the server's BaseEntityBlock is
 * abstract.
 */
public class BaseEntityBlock extends Block implements EntityBlock {
    private final BiFunction<BlockPos, BlockState, BlockEntity> factory;

    public BaseEntityBlock(BiFunction<BlockPos, BlockState, BlockEntity> factory, Property<?>... properties) {
        super(properties);
        this.factory = factory;
    }

    @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return factory.apply(pos, state); }
}
