// Stand-in for the Minecraft 1.21.1 server (Mojang names).
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ThreadedLevelLightEngine;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.bukkit.craftbukkit.block.CraftBlockState;

public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD = key("overworld"), END = key("the_end");

    public boolean captureBlockStates, captureTreeGeneration, isBlockPlaceCancelled, preventPoiUpdated, hasPhysicsEvent = true;
    public final Map<BlockPos, CraftBlockState> capturedBlockStates = new LinkedHashMap<>();
    public final Map<BlockPos, BlockEntity> capturedTileEntities = new LinkedHashMap<>();

    private final ResourceKey<Level> dimension;
    private final RegistryAccess registryAccess;
    private final WorldBorder worldBorder = new WorldBorder();
    private final ThreadedLevelLightEngine lightEngine = new ThreadedLevelLightEngine();
    protected final Map<UUID, Entity> entities = new LinkedHashMap<>();

    protected Level(ResourceKey<Level> dimension, RegistryAccess registryAccess) {
        this.dimension = dimension;
        this.registryAccess = registryAccess;
    }

    private static ResourceKey<Level> key(String id) { return ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace(id)); }

    public abstract ServerChunkCache getChunkSource();

    public ResourceKey<Level> dimension() { return dimension; }
    @Override public RegistryAccess registryAccess() { return registryAccess; }
    /**
     * Overworld build limits for every level here, the end included; Minecraft takes them from the
     * dimension type.
     */
    @Override public int getHeight() { return 384; }
    @Override public int getMinBuildHeight() { return -64; }
    @Override public WorldBorder getWorldBorder() { return worldBorder; }
    @Override public LevelLightEngine getLightEngine() { return lightEngine; }
    @Override public boolean isClientSide() { return false; }
    @Override public int getSeaLevel() { return 63; }
    @Override public int getSkyDarken() { return 0; }
    @Override public float getShade(Direction direction, boolean shaded) { return 1f; }
    /**
     * The overworld type for every level here, the end included.
     */
    @Override public DimensionType dimensionType() { return DimensionType.OVERWORLD; }
    @Override public FeatureFlagSet enabledFeatures() { return FeatureFlagSet.VANILLA; }
    @Override public BiomeManager getBiomeManager() { return new BiomeManager(this); }
    /**
     * Plains everywhere here; Minecraft asks the generator's biome source.
     */
    @Override public Holder<Biome> getUncachedNoiseBiome(int x, int y, int z) {
        return registryAccess.registryOrThrow(Registries.BIOME).getHolderOrThrow(Biomes.PLAINS);
    }
    /**
     * Always empty here; Minecraft returns shapes of collidable entities such as boats and
     * shulkers.
     */
    @Override public List<VoxelShape> getEntityCollisions(Entity entity, AABB box) { return List.of(); }

    public LevelChunk getChunk(int x, int z) { return getChunkSource().getChunk(x, z, true); }
    public LevelChunk getChunkAt(BlockPos pos) { return getChunk(pos.getX() >> 4, pos.getZ() >> 4); }
    @Override public ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean create) { return getChunkSource().getChunk(x, z, create); }
    @Override public LevelChunk getChunkIfLoadedImmediately(int x, int z) { return getChunkSource().getChunkNow(x, z); }
    @Override public boolean hasChunk(int x, int z) { return getChunkSource().getChunkNow(x, z) != null; }
    @Override public BlockGetter getChunkForCollisions(int x, int z) { return getChunkSource().getChunkNow(x, z); }
    @Override public int getHeight(Heightmap.Types type, int x, int z) { return getChunk(x >> 4, z >> 4).getHeight(type, x, z); }

    @Override public BlockState getBlockState(BlockPos pos) {
        if (captureTreeGeneration && capturedBlockStates.get(pos) instanceof CraftBlockState previous) return previous.getHandle();
        return isOutsideBuildHeight(pos) ? Blocks.VOID_AIR.defaultBlockState() : getChunkAt(pos).getBlockState(pos);
    }
    @Override public FluidState getFluidState(BlockPos pos) { return getBlockState(pos).getFluidState(); }
    @Override public BlockState getBlockStateIfLoaded(BlockPos pos) { return hasChunk(pos.getX() >> 4, pos.getZ() >> 4) ? getBlockState(pos) : null; }
    @Override public FluidState getFluidIfLoaded(BlockPos pos) { return hasChunk(pos.getX() >> 4, pos.getZ() >> 4) ? getFluidState(pos) : null; }
    @Override public BlockEntity getBlockEntity(BlockPos pos) {
        if (captureBlockStates && capturedTileEntities.containsKey(pos)) return capturedTileEntities.get(pos);
        return isOutsideBuildHeight(pos) ? null : getChunkAt(pos).getBlockEntity(pos, LevelChunk.EntityCreationType.IMMEDIATE);
    }

    /** While states are captured, a cell's state before its first write is kept and neighbours are left alone. */
    @Override public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        if (isOutsideBuildHeight(pos)) return false;
        // A growing tree writes into the capture only.
        if (captureTreeGeneration) {
            var captured = capturedBlockStates.get(pos) instanceof org.bukkit.craftbukkit.block.CapturedBlockState c ? c
                    : org.bukkit.craftbukkit.block.CapturedBlockState.getTreeBlockState(this, pos, flags);
            capturedBlockStates.put(pos.immutable(), captured);
            captured.setData(state);
            return true;
        }
        LevelChunk chunk = getChunkAt(pos);
        boolean captured = captureBlockStates && !capturedBlockStates.containsKey(pos);
        if (captured) capturedBlockStates.put(pos.immutable(), CraftBlockState.of(this, pos, flags));
        BlockState old = chunk.setBlockState(pos, state, (flags & Block.UPDATE_MOVE_BY_PISTON) != 0);
        if (old == null) {
            if (captured) capturedBlockStates.remove(pos);
            return false;
        }
        if (!captureBlockStates) notifyAndUpdatePhysics(pos, chunk, old, state, getBlockState(pos), flags, recursionLeft);
        return true;
    }

    /**
     * Only neighbour shapes are updated here; Minecraft also sends the change to clients and calls
     * neighborChanged when UPDATE_NEIGHBORS is set.
     */
    public void notifyAndUpdatePhysics(BlockPos pos, LevelChunk chunk, BlockState old, BlockState now, BlockState actual, int flags, int recursionLeft) {
        if ((flags & Block.UPDATE_KNOWN_SHAPE) != 0 || recursionLeft <= 0) return;
        for (Direction d : Direction.values()) {
            BlockPos next = pos.relative(d);
            if (isOutsideBuildHeight(next) || !hasChunk(next.getX() >> 4, next.getZ() >> 4)) continue;
            BlockState there = getBlockState(next);
            BlockState shaped = there.updateShape(d.getOpposite(), actual, this, next, pos);
            if (shaped != there) setBlock(next, shaped, flags & ~Block.UPDATE_NEIGHBORS, recursionLeft - 1);
        }
    }

    /**
     * Plays nothing here; Minecraft sends the sound to nearby players.
     */
    public void playSound(net.minecraft.world.entity.player.Player player, BlockPos pos, net.minecraft.sounds.SoundEvent sound,
                          net.minecraft.sounds.SoundSource source, float volume, float pitch) {}

    public boolean destroyBlock(BlockPos pos, boolean drop, Entity breaker) {
        // drop and breaker are ignored here, so nothing drops; Minecraft drops the block's loot
        // when drop is true and shows break particles.
        return !getBlockState(pos).isAir() && setBlock(pos, getFluidState(pos).createLegacyBlock(), Block.UPDATE_ALL);
    }

    public void setBlockEntity(BlockEntity entity) {
        if (captureBlockStates) {
            capturedTileEntities.put(entity.getBlockPos().immutable(), entity);
            return;
        }
        if (!isOutsideBuildHeight(entity.getBlockPos())) getChunkAt(entity.getBlockPos()).setBlockEntity(entity);
    }

    public boolean hasNeighborSignal(BlockPos pos) {
        // Only powered redstone wire counts here; Minecraft asks every neighbour's signal, so
        // torches, levers and strongly powered blocks count too.
        for (Direction d : Direction.values()) {
            BlockState s = getBlockState(pos.relative(d));
            if (s.is(Blocks.REDSTONE_WIRE) && s.getValue(net.minecraft.world.level.block.state.properties.BlockStateProperties.POWER) > 0) return true;
        }
        return false;
    }
    /** The stand-in has no fluid ticks. */
    public void scheduleTick(BlockPos pos, Fluid fluid, int delay) {}

    public Entity getEntity(UUID id) { return entities.get(id); }
    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> found = new ArrayList<>();
        for (Entity e : entities.values()) if (e != except && e.getBoundingBox().intersects(box) && filter.test(e)) found.add(e);
        return found;
    }
    public boolean addFreshEntity(Entity entity) {
        if (entity.isRemoved() || entities.putIfAbsent(entity.getUUID(), entity) != null) return false;
        entity.setLevel(this);
        if (this instanceof net.minecraft.server.level.ServerLevel level) level.getServer().hooks.entityAdded(level, entity);
        return true;
    }
    public boolean tryAddFreshEntityWithPassengers(Entity entity) {
        // Only the root's UUID is checked; a rider already present is skipped and true is still
        // returned, whereas Minecraft refuses the whole group if any member is loaded.
        if (entities.containsKey(entity.getUUID())) return false;
        addFreshEntity(entity);
        for (Entity p : entity.getPassengers()) tryAddFreshEntityWithPassengers(p);
        return true;
    }
    public boolean tryAddFreshEntityWithPassengers(Entity entity, org.bukkit.event.entity.CreatureSpawnEvent.SpawnReason reason) {
        // The reason is ignored here, so no spawn event fires.
        return tryAddFreshEntityWithPassengers(entity);
    }
    public void removeEntity(Entity entity) { entities.remove(entity.getUUID(), entity); }
    public boolean areEntitiesLoaded(long chunk) { return getChunkSource().getChunkNow(ChunkPos.getX(chunk), ChunkPos.getZ(chunk)) != null; }
}
