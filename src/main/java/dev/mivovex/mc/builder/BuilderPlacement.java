/*
 * Places or breaks one block for builder mode by reusing the game's block item placement and
 * destroy calls through McInternals. After placing, it runs the same follow-up steps as normal
 * item use: state from item data, block entity data, the placed-by hook and the sound. The item
 * stack in the context is read but never consumed.
 */
package dev.mivovex.mc.builder;

import dev.mivovex.mc.world.McInternals;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.StandingAndWallBlockItem;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A builder's place and break, run through the game's own block item and destroy steps. The item
 * is never used up and a break drops nothing.
 */
public final class BuilderPlacement {

    private BuilderPlacement() {}

    /**
     * Places {@code state}'s block as the item would. A copy places {@code state} exactly, as a
     * pick-block does; otherwise the item picks the state from the context.
     */
    public static boolean place(BlockItem item, BlockPlaceContext context, BlockState state, boolean copy) {
        McInternals mc = McInternals.get();
        // Stops when the clicked cell cannot take a block, before anything is placed.
        if (!context.canPlace()) return false;
        Block wall = item instanceof StandingAndWallBlockItem both ? mc.wallBlock(both) : null;
        // The state must belong to the item's block, or to the wall variant of a standing-and-wall
        // item such as a torch.
        if (!state.is(item.getBlock()) && (wall == null || !state.is(wall))) return false;
        BlockState placing = copy ? state : mc.placementState(item, context);
        // A null placement state or a failed place call returns false.
        if (placing == null || !mc.placeBlock(item, context, placing)) return false;
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        Player player = context.getPlayer();
        ItemStack stack = context.getItemInHand();
        BlockState placed = level.getBlockState(pos);
        // The follow-up steps run only when the cell now holds the placed block.
        if (placed.is(placing.getBlock())) {
            placed = mc.updateBlockStateFromTag(item, pos, level, stack, placed);
            mc.updateCustomBlockEntityTag(item, pos, level, player, stack, placed);
            mc.updateBlockEntityComponents(level, pos, stack);
            placed.getBlock().setPlacedBy(level, pos, placed, player, stack);
        }
        // The sound plays even when the cell no longer holds that block, using whatever state is
        // there.
        level.playSound(player, pos, mc.placeSound(item, placed), SoundSource.BLOCKS, 1.0f, 0.8f);
        return true;
    }

    /** Destroys the block at {@code pos} as the player would, without drops. */
    public static boolean breakBlock(ServerLevel world, ServerPlayer player, BlockPos pos) {
        // Passing false as the drop flag means no items drop; the result is whatever destroyBlock
        // reports.
        return world.destroyBlock(pos, false, player);
    }
}
