package dev.mivovex.mc.world;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.BitStorage;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.StandingAndWallBlockItem;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.GrowingPlantBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.Palette;
import net.minecraft.world.level.chunk.PalettedContainer;

/**
 * Access to server internals that the common API does not expose: a growing plant's
 * growth direction, a paletted container's storage and palette, the block item placement
 * steps, and the wall block of a standing-and-wall item.
 *
 * <p>One implementation is installed by the platform's loader and handed out by {@link #get}.
 */
public interface McInternals {

    /**
     * The direction a growing plant block grows in.
     */
    Direction growthDirection(GrowingPlantBlock block);

    /**
     * The storage and palette behind {@code container}.
     */
    <T> PaletteData<T> paletteData(PalettedContainer<T> container);

    /**
     * The state the block item places in that context.
     */
    BlockState placementState(BlockItem item, BlockPlaceContext context);

    /**
     * Places the state in that context.
     */
    boolean placeBlock(BlockItem item, BlockPlaceContext context, BlockState state);

    /**
     * The placed state with the item's block state properties applied.
     */
    BlockState updateBlockStateFromTag(BlockItem item, BlockPos at, Level world, ItemStack stack, BlockState state);

    /**
     * Applies the item's custom block-entity data to the placed block.
     */
    boolean updateCustomBlockEntityTag(BlockItem item, BlockPos at, Level world, Player player, ItemStack stack, BlockState state);

    /**
     * The sound the block item plays when it places that state.
     */
    SoundEvent placeSound(BlockItem item, BlockState state);

    /**
     * Applies the item's components to the block entity at that position.
     */
    void updateBlockEntityComponents(Level world, BlockPos at, ItemStack stack);

    /**
     * The wall-mounted block of a standing-and-wall block item.
     */
    Block wallBlock(StandingAndWallBlockItem item);

    /**
     * Adds the root entity together with its passengers.
     *
     * <p>Default delegates to the world's {@code tryAddFreshEntityWithPassengers}.
     */
    default boolean addFreshEntityWithPassengers(ServerLevel world, Entity root) {
        // Implementations may override this to add entities their own way.
        return world.tryAddFreshEntityWithPassengers(root);
    }

    /**
     * A paletted container's storage and the palette that maps its indexes to values.
     */
    record PaletteData<T>(BitStorage storage, Palette<T> palette) {
    }

    /** Installs the implementation; installing a different one later fails. */
    static void install(McInternals impl) {
        Holder.install(impl);
    }

    static McInternals get() {
        // The field is read once into a local, so the null check and the return see the same
        // value.
        var impl = Holder.installed;
        if (impl == null) {
            // Calling this before install fails at once instead of returning null.
            throw new IllegalStateException("no McInternals installed (the platform's loader installs it first)");
        }
        return impl;
    }

    /** Holds the one installed implementation; see {@link McInternals#install}. */
    final class Holder {

        /**
         * volatile lets a thread calling get() see an install made on another thread without
         * taking the lock.
         */
        private static volatile McInternals installed;

        private Holder() {
        }

        /**
         * synchronized stops two concurrent installs from both passing the check below.
         */
        private static synchronized void install(McInternals impl) {
            // null is rejected, so an install can never clear the held implementation.
            Objects.requireNonNull(impl);
            // Installing the same instance again is allowed and changes nothing. A different one
            // throws and leaves the first in place.
            if (installed != null && installed != impl) {
                throw new IllegalStateException("McInternals are already installed");
            }
            installed = impl;
        }
    }
}
