/*
 * Reaches private fields and protected or private methods of Minecraft server classes through
 * handles resolved once in the static initializer, and offers them as the McInternals operations
 * through the single INSTANCE. The placement methods each invoke one handle with exact types and
 * pass failures through rethrow, while paletteData wraps every failure itself. Two static helpers
 * work with Paper directly: lightMarker completes a future behind a chunk's light task, and
 * setBlockWithoutCallbacks sets a block while the world's isBlockPlaceCancelled flag is raised.
 */
package dev.mivovex.paper.nms;

import ca.spottedleaf.concurrentutil.executor.standard.PrioritisedExecutor;
import ca.spottedleaf.moonrise.patches.starlight.light.StarLightInterface;
import ca.spottedleaf.moonrise.patches.starlight.light.StarLightLightingProvider;

import dev.mivovex.mc.world.McInternals;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.VarHandle;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ThreadedLevelLightEngine;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.BitStorage;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.StandingAndWallBlockItem;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.GrowingPlantBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.Palette;
import net.minecraft.world.level.chunk.PalettedContainer;

import org.bukkit.event.entity.CreatureSpawnEvent;

/**
 * Paper-specific reach into the Mojang mapped Minecraft internals: private fields and
 * protected methods reached through handles, behind {@link McInternals}.
 */
public final class PaperAccess implements McInternals {

    /**
     * Sole instance; the constructor is private and the class holds no state of its own, so every
     * caller shares this one object.
     */
    public static final PaperAccess INSTANCE = new PaperAccess();

    /**
     * Within this class it is only OR-ed with Block.UPDATE_KNOWN_SHAPE into the flags of
     * setBlockWithoutCallbacks.
     */
    public static final int NO_PLACE = 1024;

    /**
     * All handles are resolved once when the class initializes, so a missing or renamed member
     * fails initialization instead of failing at first use.
     */
    private static final VarHandle GROWTH_DIRECTION;
    private static final VarHandle DATA;
    private static final MethodHandle DATA_STORAGE;
    private static final MethodHandle DATA_PALETTE;
    private static final MethodHandle PLACEMENT_STATE;
    private static final MethodHandle PLACE_BLOCK;
    private static final MethodHandle STATE_FROM_TAG;
    private static final MethodHandle CUSTOM_BLOCK_ENTITY_TAG;
    private static final MethodHandle PLACE_SOUND;
    private static final MethodHandle BLOCK_ENTITY_COMPONENTS;
    private static final VarHandle WALL_BLOCK;

    static {
        try {
            // GrowingPlantBlock is public but its growthDirection field is private.
            var plants = MethodHandles.privateLookupIn(GrowingPlantBlock.class, MethodHandles.lookup());
            GROWTH_DIRECTION = plants.findVarHandle(GrowingPlantBlock.class, "growthDirection", Direction.class);

            // PalettedContainer.data is private; its nested Data class is looked up by name.
            var containers = MethodHandles.privateLookupIn(PalettedContainer.class, MethodHandles.lookup());
            var data = containers.findClass(PalettedContainer.class.getName() + "$Data");
            DATA = containers.findVarHandle(PalettedContainer.class, "data", data);
            // asType widens the receiver to Object, so paletteData can call invokeExact with its
            // Object-typed data value; without it the exact call would throw
            // WrongMethodTypeException.
            DATA_STORAGE = containers.findVirtual(data, "storage", MethodType.methodType(BitStorage.class))
                    .asType(MethodType.methodType(BitStorage.class, Object.class));
            DATA_PALETTE = containers.findVirtual(data, "palette", MethodType.methodType(Palette.class))
                    .asType(MethodType.methodType(Palette.class, Object.class));

            // BlockItem's placement pipeline is protected.
            var items = MethodHandles.privateLookupIn(BlockItem.class, MethodHandles.lookup());
            // findVirtual dispatches on the receiver's class, so a subclass that overrides one of
            // these methods gets its own version, just as a direct call would.
            PLACEMENT_STATE = items.findVirtual(BlockItem.class, "getPlacementState",
                    MethodType.methodType(BlockState.class, BlockPlaceContext.class));
            PLACE_BLOCK = items.findVirtual(BlockItem.class, "placeBlock",
                    MethodType.methodType(boolean.class, BlockPlaceContext.class, BlockState.class));
            STATE_FROM_TAG = items.findVirtual(BlockItem.class, "updateBlockStateFromTag",
                    MethodType.methodType(BlockState.class, BlockPos.class, Level.class, ItemStack.class, BlockState.class));
            CUSTOM_BLOCK_ENTITY_TAG = items.findVirtual(BlockItem.class, "updateCustomBlockEntityTag",
                    MethodType.methodType(boolean.class, BlockPos.class, Level.class, Player.class, ItemStack.class, BlockState.class));
            PLACE_SOUND = items.findVirtual(BlockItem.class, "getPlaceSound",
                    MethodType.methodType(SoundEvent.class, BlockState.class));
            // updateBlockEntityComponents is static, so this handle takes no BlockItem receiver
            // and is invoked with only the world, position and stack.
            BLOCK_ENTITY_COMPONENTS = items.findStatic(BlockItem.class, "updateBlockEntityComponents",
                    MethodType.methodType(void.class, Level.class, BlockPos.class, ItemStack.class));
            WALL_BLOCK = MethodHandles.privateLookupIn(StandingAndWallBlockItem.class, MethodHandles.lookup())
                    .findVarHandle(StandingAndWallBlockItem.class, "wallBlock", Block.class);
        } catch (ReflectiveOperationException e) {
            // Any lookup failure makes the class unusable: this first initialization throws, and
            // later uses of the class throw NoClassDefFoundError.
            throw new ExceptionInInitializerError(e);
        }
    }

    private PaperAccess() {}

    /**
     * A future that completes when a task queued on the light engine's server queue behind
     * this chunk's light task has run.
     */
    public static CompletableFuture<?> lightMarker(ThreadedLevelLightEngine light, int x, int z) {
        // The future carries no value; only its completion matters.
        var done = new CompletableFuture<Void>();
        // The cast assumes the light engine implements Paper's StarLightLightingProvider; any
        // other implementation fails here with ClassCastException.
        StarLightInterface.ServerLightQueue queue = ((StarLightLightingProvider) light).starlight$getLightEngine().getServerLightQueue();
        queue
                .queueChunkLightTask(new ChunkPos(x, z),
                        () -> false,
                        PrioritisedExecutor.Priority.NORMAL)
                .queueOrRunTask(() -> done.complete(null));
        return done;
    }

    @Override
    public Direction growthDirection(GrowingPlantBlock block) {
        return (Direction) GROWTH_DIRECTION.get(block);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> PaletteData<T> paletteData(PalettedContainer<T> container) {
        // The container state is a single object, so one volatile read gives a consistent
        // storage and palette pair.
        var data = DATA.getVolatile(container);
        try {
            // invokeExact needs the call site types to match the handle exactly, so both results
            // are cast to the declared return types; the Palette<T> cast is unchecked, hence the
            // suppression.
            return new PaletteData<>((BitStorage) DATA_STORAGE.invokeExact(data),
                    (Palette<T>) DATA_PALETTE.invokeExact(data));
        } catch (Throwable t) {
            // Unlike the placement methods, every failure here, Errors included, is wrapped in
            // IllegalStateException.
            throw new IllegalStateException("Reading a palette container failed", t);
        }
    }

    @Override
    public BlockState placementState(BlockItem item, BlockPlaceContext context) {
        try {
            // The cast to BlockState fixes the call site's return type; without it invokeExact
            // would see Object and throw WrongMethodTypeException, and the same holds for each
            // invokeExact below.
            return (BlockState) PLACEMENT_STATE.invokeExact(item, context);
        } catch (Throwable t) {
            // Writing throw in front of rethrow lets the compiler see that this branch never
            // returns, so no dummy return value is needed.
            throw rethrow(t);
        }
    }

    @Override
    public boolean placeBlock(BlockItem item, BlockPlaceContext context, BlockState state) {
        try {
            return (boolean) PLACE_BLOCK.invokeExact(item, context, state);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    @Override
    public BlockState updateBlockStateFromTag(BlockItem item, BlockPos pos, Level world, ItemStack stack, BlockState state) {
        try {
            return (BlockState) STATE_FROM_TAG.invokeExact(item, pos, world, stack, state);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    @Override
    public boolean updateCustomBlockEntityTag(BlockItem item, BlockPos pos, Level world, Player player, ItemStack stack, BlockState state) {
        try {
            return (boolean) CUSTOM_BLOCK_ENTITY_TAG.invokeExact(item, pos, world, player, stack, state);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    @Override
    public SoundEvent placeSound(BlockItem item, BlockState state) {
        try {
            return (SoundEvent) PLACE_SOUND.invokeExact(item, state);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    @Override
    public void updateBlockEntityComponents(Level world, BlockPos pos, ItemStack stack) {
        try {
            BLOCK_ENTITY_COMPONENTS.invokeExact(world, pos, stack);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    @Override
    public Block wallBlock(StandingAndWallBlockItem item) {
        return (Block) WALL_BLOCK.get(item);
    }

    @Override
    public boolean addFreshEntityWithPassengers(ServerLevel world, Entity root) {
        // Passes Bukkit's CUSTOM spawn reason, so spawn listeners see these entities as custom
        // spawns; the boolean result is returned unchanged.
        return world.tryAddFreshEntityWithPassengers(root, CreatureSpawnEvent.SpawnReason.CUSTOM);
    }

    private static RuntimeException rethrow(Throwable t) {
        // RuntimeExceptions are returned for the caller to throw, Errors are thrown at once, and
        // anything else is wrapped in IllegalStateException.
        if (t instanceof RuntimeException re) return re;
        if (t instanceof Error err) throw err;
        return new IllegalStateException(t);
    }

    /**
     * Sets a block with the world's {@code isBlockPlaceCancelled} flag raised for the duration,
     * restoring the previous value afterwards.
     */
    public static void setBlockWithoutCallbacks(ServerLevel world, BlockPos pos, BlockState state) {
        // The previous value is saved so that a nested call, made while the flag is already
        // raised, does not lower it early.
        boolean wasCancelled = world.isBlockPlaceCancelled;
        world.isBlockPlaceCancelled = true;
        try {
            // Neither neighbour nor client updates are requested.
            world.setBlock(pos, state, Block.UPDATE_KNOWN_SHAPE | NO_PLACE, 0);
        } finally {
            // The finally block restores the flag even when setBlock throws, so the world is not
            // left with block placement marked as cancelled.
            world.isBlockPlaceCancelled = wasCancelled;
        }
    }
}
