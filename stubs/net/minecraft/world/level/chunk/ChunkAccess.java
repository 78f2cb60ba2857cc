// Stand-in for the Minecraft 1.21.1 server (Mojang names).
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;

public abstract class ChunkAccess implements BlockGetter {
    protected final ChunkPos chunkPos;
    protected final LevelHeightAccessor levelHeightAccessor;
    protected final LevelChunkSection[] sections;
    protected final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();

    protected ChunkAccess(ChunkPos pos, LevelHeightAccessor height, Holder<Biome> biome) {
        this.chunkPos = pos;
        this.levelHeightAccessor = height;
        this.sections = new LevelChunkSection[height.getSectionsCount()];
        for (int i = 0; i < sections.length; i++) sections[i] = new LevelChunkSection(biome);
    }

    public ChunkPos getPos() { return chunkPos; }
    public LevelChunkSection[] getSections() { return sections; }
    public LevelChunkSection getSection(int index) { return sections[index]; }
    @Override public int getHeight() { return levelHeightAccessor.getHeight(); }
    @Override public int getMinBuildHeight() { return levelHeightAccessor.getMinBuildHeight(); }
    /**
     * Records nothing in this stub, unlike Minecraft, where the flag marks the chunk for saving.
     */
    public void setUnsaved(boolean unsaved) {}

    @Override public BlockState getBlockState(BlockPos pos) {
        int y = pos.getY();
        if (isOutsideBuildHeight(y)) return net.minecraft.world.level.block.Blocks.VOID_AIR.defaultBlockState();
        return sections[getSectionIndex(y)].getBlockState(pos.getX() & 15, y & 15, pos.getZ() & 15);
    }
    @Override public FluidState getFluidState(BlockPos pos) { return getBlockState(pos).getFluidState(); }
    @Override public BlockEntity getBlockEntity(BlockPos pos) { return blockEntities.get(pos); }
    public abstract BlockState setBlockState(BlockPos pos, BlockState state, boolean moved);
    public void setBlockEntity(BlockEntity entity) { blockEntities.put(entity.getBlockPos(), entity); }
    public void removeBlockEntity(BlockPos pos) {
        BlockEntity e = blockEntities.remove(pos);
        if (e != null) e.setRemoved();
    }
    public Map<BlockPos, BlockEntity> getBlockEntities() { return blockEntities; }

    public Holder<Biome> getNoiseBiome(int qx, int qy, int qz) {
        int min = getMinBuildHeight() >> 2, y = Math.max(min, Math.min(qy, (getMaxBuildHeight() >> 2) - 1)) - min;
        return sections[y >> 2].getNoiseBiome(qx & 3, y & 3, qz & 3);
    }

    /** One above the highest non-air block of the column, or the minimum build height. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        // The heightmap type is ignored here, unlike Minecraft, which keeps a separate heightmap
        // for each type.
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int y = getMaxBuildHeight() - 1; y >= getMinBuildHeight(); y--) {
            if (!getBlockState(pos.set(x, y, z)).isAir()) return y + 1;
        }
        return getMinBuildHeight();
    }
}
