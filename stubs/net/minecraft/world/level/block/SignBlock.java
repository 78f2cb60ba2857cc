// Stand-in for the Minecraft 1.21.1 server (Mojang names).
package net.minecraft.world.level.block;

import io.papermc.paper.event.player.PlayerOpenSignEvent;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;

/** The standing sign (rotation) and the wall sign (facing) both. */
public class SignBlock extends BaseEntityBlock {
    /**
     * One class for both here, where the server splits standing and wall signs into subclasses of
     * an abstract SignBlock.
     */
    public SignBlock(Property<?> placement) { super(SignBlockEntity::new, placement, BlockStateProperties.WATERLOGGED); }

    @Override public boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) { return supported(state, level, pos); }

    /** The stand-in has no client to open an editor on. */
    public void openTextEdit(Player player, SignBlockEntity sign, boolean front, PlayerOpenSignEvent.Cause cause) {}
}
