package dev.mivovex.mc.builder;

import dev.mivovex.core.buffer.BlockEntityData;
import dev.mivovex.mc.world.BlockWriter;
import dev.mivovex.mc.world.McTile;

import java.io.IOException;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.slf4j.LoggerFactory;

/**
 * One block a builder run changed: where, the block state and block entity before, and the block
 * state and block entity after.
 */
public record BuilderChange(
    BlockPos pos,
    int before,
    /** The block entity that was here before the change; {@code null} when there was none. */
    BlockEntityData beforeTile,
    int after,
    /** The block entity that is here after the change; {@code null} when there is none. */
    BlockEntityData afterTile) {

  /**
   * Recreate the block entity recorded in {@link #beforeTile} at {@link #pos} for the given state,
   * replacing whatever entity is there now. Does nothing when there was no block entity before or
   * it cannot be loaded; failures are logged.
   */
  public void putBackTile(ServerLevel world, BlockState state) {
    if (beforeTile == null) {
      return;
    }
    try {
      CompoundTag nbt = McTile.from(beforeTile).copyNbt();
      // A null entity means the tag could not be loaded for this state. Return before removing
      // anything so a failed load leaves the current entity in place.
      BlockEntity entity = BlockEntity.loadStatic(pos, state, nbt, world.registryAccess());
      if (entity == null) {
        return;
      }
      // Clear the current entity only once the restored one exists, then install the restored one.
      BlockWriter.removeBlockEntityQuietly(world, pos);
      world.setBlockEntity(entity);
      // Mark the chunk unsaved so the restored entity is written on the next save.
      world.getChunkAt(pos).setUnsaved(true);
    } catch (IOException | RuntimeException e) {
      // Failures are logged rather than thrown, so the caller is never interrupted by one entity
      // that will not load.
      LoggerFactory.getLogger(dev.mivovex.mc.Mivovex.MOD_ID)
          .warn(
              "Mivovex: a block entity at {} could not be put back after a refused builder action",
              pos.toShortString(),
              e);
    }
  }
}
