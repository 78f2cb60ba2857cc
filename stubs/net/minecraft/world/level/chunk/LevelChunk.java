// Stand-in for the Minecraft 1.21.1 server (Mojang names).
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.bukkit.craftbukkit.persistence.CraftPersistentDataContainer;

public class LevelChunk extends ChunkAccess {
    public final CraftPersistentDataContainer persistentDataContainer = new CraftPersistentDataContainer();
    private final Level level;

    public enum EntityCreationType {
        IMMEDIATE, QUEUED, CHECK
    }

    public LevelChunk(Level level, ChunkPos pos, Holder<Biome> biome) {
        super(pos, level, biome);
        this.level = level;
    }

    public BlockEntity getBlockEntity(BlockPos pos, EntityCreationType creation) {
        BlockEntity entity = blockEntities.get(pos);
        if (entity == null && creation == EntityCreationType.IMMEDIATE && getBlockState(pos).getBlock() instanceof EntityBlock block) {
            entity = block.newBlockEntity(pos.immutable(), getBlockState(pos));
            if (entity != null) setBlockEntity(entity);
        }
        return entity;
    }
    @Override public BlockEntity getBlockEntity(BlockPos pos) { return getBlockEntity(pos, EntityCreationType.CHECK); }

    @Override public void setBlockEntity(BlockEntity entity) {
        // Stores the entity even where the block there has none, unlike Minecraft, which keeps it
        // only when the block state at its position has a block entity.
        entity.setLevel(level);
        entity.clearRemoved();
        BlockEntity old = blockEntities.put(entity.getBlockPos(), entity);
        if (old != null && old != entity) old.setRemoved();
    }

    /**
     * Writes the state; the block entity goes when the block changes and a new one is made for a
     * block that has one. Returns the old state, or null when nothing changed.
     */
    @Override public BlockState setBlockState(BlockPos pos, BlockState state, boolean moved) {
        int y = pos.getY();
        if (isOutsideBuildHeight(y)) return null;
        // Calls no onRemove or onPlace and updates no heightmaps or light, and moved is ignored,
        // unlike Minecraft, whose chunk does all of these here.
        BlockState old = sections[getSectionIndex(y)].setBlockState(pos.getX() & 15, y & 15, pos.getZ() & 15, state);
        if (old == state) return null;
        if (old.getBlock() != state.getBlock() && old.hasBlockEntity()) removeBlockEntity(pos);
        if (state.hasBlockEntity() && blockEntities.get(pos) == null) getBlockEntity(pos, EntityCreationType.IMMEDIATE);
        else if (state.hasBlockEntity()) blockEntities.get(pos).setBlockState(state);
        setUnsaved(true);
        return old;
    }
}
