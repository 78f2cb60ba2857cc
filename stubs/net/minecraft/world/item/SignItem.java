// Stand-in for the Minecraft 1.21.1 server (Mojang names).
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class SignItem extends StandingAndWallBlockItem {
    /** Paper: where a sign editor should open after the placement, or null. */
    public static BlockPos openSign;

    public SignItem(Block standing, Block wall) { super(standing, wall); }

    @Override protected boolean updateCustomBlockEntityTag(BlockPos pos, Level level, Player player, ItemStack stack, BlockState state) {
        boolean changed = super.updateCustomBlockEntityTag(pos, level, player, stack, state);
        // Set without Minecraft's check that a sign block entity stands at pos.
        if (player != null && !changed) openSign = pos;
        return changed;
    }
}
