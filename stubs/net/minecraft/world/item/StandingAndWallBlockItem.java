// Stand-in for the Minecraft 1.21.1 server (Mojang names).
package net.minecraft.world.item;

import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

public class StandingAndWallBlockItem extends BlockItem {
    private final Block wallBlock;

    public StandingAndWallBlockItem(Block standing, Block wall) {
        super(standing);
        this.wallBlock = wall;
    }

    @Override protected BlockState getPlacementState(BlockPlaceContext context) {
        Direction face = context.getClickedFace();
        // Only the clicked face is tried here; Minecraft tries each direction the player looks
        // toward in turn until a state survives.
        if (face.getAxis() == Direction.Axis.Y) return super.getPlacementState(context);
        BlockState wall = wallBlock.getStateForPlacement(context).setValue(BlockStateProperties.HORIZONTAL_FACING, face);
        return wall.canSurvive(context.getLevel(), context.getClickedPos()) ? wall : null;
    }
}
