// Stand-in for the Minecraft 1.21.1 server (Mojang names).
package net.minecraft.world.level.block.entity;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class BlockEntityType<T extends BlockEntity> {
    /**
     * Only these three types are registered here, unlike Minecraft's full set, and the sign type
     * fits oak signs alone where Minecraft's fits every wood.
     */
    public static final BlockEntityType<SignBlockEntity> SIGN = register("sign", SignBlockEntity::new, Blocks.OAK_SIGN, Blocks.OAK_WALL_SIGN);
    public static final BlockEntityType<ChestBlockEntity> CHEST = register("chest", ChestBlockEntity::new, Blocks.CHEST);
    public static final BlockEntityType<StructureBlockEntity> STRUCTURE_BLOCK = register("structure_block", StructureBlockEntity::new, Blocks.STRUCTURE_BLOCK);

    public interface Factory<T> {
        T create(BlockPos pos, BlockState state);
    }

    private final Factory<T> factory;
    private final Set<Block> validBlocks;

    private BlockEntityType(Factory<T> factory, Set<Block> validBlocks) { this.factory = factory; this.validBlocks = validBlocks; }

    private static <T extends BlockEntity> BlockEntityType<T> register(String id, Factory<T> factory, Block... blocks) {
        return BuiltInRegistries.BLOCK_ENTITY_TYPE.register(ResourceLocation.withDefaultNamespace(id), new BlockEntityType<>(factory, Set.of(blocks)));
    }

    public static ResourceLocation getKey(BlockEntityType<?> type) { return BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(type); }
    public T create(BlockPos pos, BlockState state) { return factory.create(pos, state); }
    public boolean isValid(BlockState state) { return validBlocks.contains(state.getBlock()); }
}
