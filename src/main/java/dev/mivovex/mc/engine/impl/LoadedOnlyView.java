/*
 * Answers block, fluid, block-entity, chunk and height reads for one server level without loading
 * anything. Each position read checks the single assumed position first, then asks WorldChecks
 * whether the chunk is loaded, and only then delegates to the level. Otherwise it returns void
 * air, an empty fluid, no block entity, the minimum build height, or no chunk. Chunk requests for
 * unloaded chunks yield null or a detached empty chunk. The assumption is one shared pair of
 * fields: assume replaces it and forget clears it, so callers pair them around the reads that need
 * it.
 */
package dev.mivovex.mc.engine.impl;

import dev.mivovex.mc.world.WorldChecks;

import java.util.List;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.EmptyLevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * A read view that never touches unloaded data: unloaded data reads as void, loaded
 * data delegates to the real level.
 *
 * <p>One position can be given an assumed state; reads there answer with that state
 * (and no block entity) instead of asking the level.
 */
final class LoadedOnlyView implements LevelReader {
    private final ServerLevel world;
    /**
     * Set together by assume and cleared together by forget; while assumedPos is null no position
     * is treated as assumed.
     */
    private BlockPos assumedPos;
    private BlockState assumedState;

    @Override
    public @Nullable ChunkAccess getChunkIfLoadedImmediately(int x, int z) {
        // Delegates directly, without the WorldChecks test or the assumed position.
        return world.getChunkIfLoadedImmediately(x, z);
    }

    @Override
    public BlockState getBlockStateIfLoaded(BlockPos pos) {
        // Routed through getBlockState so the assumed position and the void rule for unloaded
        // chunks apply here too.
        return getBlockState(pos);
    }

    @Override
    public FluidState getFluidIfLoaded(BlockPos pos) {
        return getFluidState(pos);
    }

    LoadedOnlyView(ServerLevel world) {
        this.world = Objects.requireNonNull(world);
    }

    boolean loaded(int cx, int cz) {
        return WorldChecks.isChunkLoaded(world, cx, cz);
    }

    private boolean loaded(BlockPos pos) {
        // The arithmetic shift floors toward negative infinity, so x = -1 maps to chunk -1 and x =
        // 17 to chunk 1, matching chunk coordinates.
        return loaded(pos.getX() >> 4, pos.getZ() >> 4);
    }

    void assume(BlockPos pos, BlockState state) {
        // An immutable copy keeps the assumption fixed if the caller keeps mutating a reused
        // position object.
        this.assumedPos = pos.immutable();
        this.assumedState = Objects.requireNonNull(state);
    }

    void forget() {
        assumedPos = null;
        assumedState = null;
    }

    private boolean assumed(BlockPos pos) {
        return assumedPos != null && assumedPos.equals(pos);
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        if (assumed(pos)) return assumedState;
        return loaded(pos) ? world.getBlockState(pos) : Blocks.VOID_AIR.defaultBlockState();
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        // The fluid comes from the assumed block state, so an assumed waterlogged block reads as
        // water without consulting the level.
        if (assumed(pos)) return assumedState.getFluidState();
        return loaded(pos) ? world.getFluidState(pos) : Fluids.EMPTY.defaultFluidState();
    }

    @Override
    public @Nullable BlockEntity getBlockEntity(BlockPos pos) {
        // An assumed position never reports a block entity, even where the real level has one.
        if (assumed(pos)) return null;
        return loaded(pos) ? world.getBlockEntity(pos) : null;
    }

    @Override
    public @Nullable ChunkAccess getChunk(int chunkX, int chunkZ, ChunkStatus leastStatus, boolean create) {
        // Passes false for create so the real level is never asked to load or generate the chunk.
        if (loaded(chunkX, chunkZ)) return world.getChunk(chunkX, chunkZ, leastStatus, false);
        if (!create) return null;
        // An unloaded chunk stands in as an empty plains chunk instead of being loaded.
        Holder<Biome> plains = world.registryAccess().registryOrThrow(Registries.BIOME).getHolderOrThrow(Biomes.PLAINS);
        return new EmptyLevelChunk(world, new ChunkPos(chunkX, chunkZ), plains);
    }

    @Override
    @Deprecated
    public boolean hasChunk(int chunkX, int chunkZ) {
        return loaded(chunkX, chunkZ);
    }

    @Override
    public @Nullable BlockGetter getChunkForCollisions(int chunkX, int chunkZ) {
        return loaded(chunkX, chunkZ) ? world.getChunkForCollisions(chunkX, chunkZ) : null;
    }

    @Override
    public int getHeight(Heightmap.Types heightmap, int x, int z) {
        // Unloaded columns report the bottom of the world, as if they held nothing.
        return loaded(x >> 4, z >> 4) ? world.getHeight(heightmap, x, z) : world.getMinBuildHeight();
    }

    @Override
    public List<VoxelShape> getEntityCollisions(@Nullable Entity entity, AABB box) {
        // Entity collisions go straight to the level and are not filtered by loaded state.
        return world.getEntityCollisions(entity, box);
    }

    @Override
    public int getSkyDarken() {
        return world.getSkyDarken();
    }

    @Override
    public BiomeManager getBiomeManager() {
        // Rebinds the level's biome manager to this view as its biome source.
        return world.getBiomeManager().withDifferentSource(this);
    }

    @Override
    public Holder<Biome> getUncachedNoiseBiome(int biomeX, int biomeY, int biomeZ) {
        return world.getUncachedNoiseBiome(biomeX, biomeY, biomeZ);
    }

    @Override
    public boolean isClientSide() {
        // Always false, since the view wraps a server level.
        return false;
    }

    @Override
    @Deprecated
    public int getSeaLevel() {
        return world.getSeaLevel();
    }

    @Override
    public DimensionType dimensionType() {
        return world.dimensionType();
    }

    @Override
    public RegistryAccess registryAccess() {
        return world.registryAccess();
    }

    @Override
    public FeatureFlagSet enabledFeatures() {
        return world.enabledFeatures();
    }

    @Override
    public float getShade(Direction direction, boolean shaded) {
        return world.getShade(direction, shaded);
    }

    @Override
    public LevelLightEngine getLightEngine() {
        return world.getLightEngine();
    }

    @Override
    public WorldBorder getWorldBorder() {
        return world.getWorldBorder();
    }

    @Override
    public int getHeight() {
        return world.getHeight();
    }

    @Override
    public int getMinBuildHeight() {
        return world.getMinBuildHeight();
    }
}
