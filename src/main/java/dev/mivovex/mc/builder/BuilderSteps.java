package dev.mivovex.mc.builder;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A player-builder run whose block changes are recorded so they can be reverted.
 */
public interface BuilderSteps {

  /** Open one run for the given level and player. */
  Action open(ServerLevel level, ServerPlayer player, boolean keepShape);

  /** Put back the changes a run recorded. */
  void revert(ServerLevel world, List<BuilderChange> changes);

  /** One open run. */
  interface Action {

    /** Place a block from the given item in the given context. */
    Step place(BlockItem item, BlockPlaceContext context, BlockState state, boolean copy);

    /** Break the block at {@code pos}. */
    Step breakBlock(BlockPos pos);

    /** Empty the container at {@code pos}. */
    void emptyContainer(BlockPos pos);

    /** End the run and return the changes it recorded. */
    List<BuilderChange> finish();

    /** End an aborted run; by default the same as {@link #finish()}. */
    default List<BuilderChange> abort() {
      // An aborted run still returns the changes it recorded, so they can be passed to revert.
      // Override this when an abort should end the run differently from a normal finish.
      return finish();
    }
  }

  /** What {@link Action#place} and {@link Action#breakBlock} did. */
  enum Step {
    /** The action was carried out. */
    DONE,
    /** The action was not carried out. */
    NOT_DONE,
    /** The action was refused. */
    REFUSED
  }
}
