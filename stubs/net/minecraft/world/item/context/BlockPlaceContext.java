// Stand-in for the Minecraft 1.21.1 server (Mojang names).
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public class BlockPlaceContext {
    private final Level level;
    private final Player player;
    private final InteractionHand hand;
    private final ItemStack stack;
    private final BlockHitResult hit;
    private final boolean replaceClicked;

    public BlockPlaceContext(Level level, Player player, InteractionHand hand, ItemStack stack, BlockHitResult hit) {
        this.level = level;
        this.player = player;
        this.hand = hand;
        this.stack = stack;
        this.hit = hit;
        BlockState clicked = level.getBlockState(hit.getBlockPos());
        // Only air and liquids count here; Minecraft asks the clicked state's canBeReplaced, so
        // short grass qualifies too.
        this.replaceClicked = clicked.isAir() || clicked.getBlock() instanceof LiquidBlock;
    }
    public BlockPlaceContext(Player player, InteractionHand hand, ItemStack stack, BlockHitResult hit) {
        this(player.level(), player, hand, stack, hit);
    }

    public Level getLevel() { return level; }
    public Player getPlayer() { return player; }
    public InteractionHand getHand() { return hand; }
    public ItemStack getItemInHand() { return stack; }
    public Direction getClickedFace() { return hit.getDirection(); }
    public boolean replacingClickedOnBlock() { return replaceClicked; }
    public BlockPos getClickedPos() { return replaceClicked ? hit.getBlockPos() : hit.getBlockPos().relative(hit.getDirection()); }
    public Direction getHorizontalDirection() { return player == null ? Direction.NORTH : Direction.fromYRot(player.getYRot()); }
    /**
     * Likewise only air here; Minecraft asks canBeReplaced.
     */
    public boolean canPlace() { return replaceClicked || level.getBlockState(getClickedPos()).isAir(); }
}
