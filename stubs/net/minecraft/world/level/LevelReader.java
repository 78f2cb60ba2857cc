// Stand-in for the Minecraft 1.21.1 server (Mojang names).
package net.minecraft.world.level;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

public interface LevelReader extends BlockGetter, BiomeManager.NoiseBiomeSource {
    ChunkAccess getChunkIfLoadedImmediately(int x, int z);
    BlockState getBlockStateIfLoaded(BlockPos pos);
    FluidState getFluidIfLoaded(BlockPos pos);
    ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean create);
    @Deprecated
    boolean hasChunk(int x, int z);
    BlockGetter getChunkForCollisions(int x, int z);
    int getHeight(Heightmap.Types type, int x, int z);
    List<VoxelShape> getEntityCollisions(Entity entity, AABB box);
    int getSkyDarken();
    BiomeManager getBiomeManager();
    Holder<Biome> getUncachedNoiseBiome(int x, int y, int z);
    boolean isClientSide();
    @Deprecated
    int getSeaLevel();
    DimensionType dimensionType();
    RegistryAccess registryAccess();
    FeatureFlagSet enabledFeatures();
    float getShade(Direction direction, boolean shaded);
    LevelLightEngine getLightEngine();
    WorldBorder getWorldBorder();

    @Override
    default Holder<Biome> getNoiseBiome(int x, int y, int z) {
        ChunkAccess chunk = getChunk(x >> 2, z >> 2, ChunkStatus.BIOMES, false);
        return chunk != null ? chunk.getNoiseBiome(x, y, z) : getUncachedNoiseBiome(x, y, z);
    }
    default Holder<Biome> getBiome(BlockPos pos) { return getBiomeManager().getBiome(pos); }
    default ChunkAccess getChunk(int x, int z) { return getChunk(x, z, ChunkStatus.FULL, true); }
}
