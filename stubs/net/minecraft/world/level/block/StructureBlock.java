// Stand-in for the Minecraft 1.21.1 server (Mojang names).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.entity.StructureBlockEntity;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

public class StructureBlock extends BaseEntityBlock {
    public StructureBlock() { super(StructureBlockEntity::new, BlockStateProperties.STRUCTUREBLOCK_MODE); }
}
