/*
 * Writes buffered cells into one loaded level, one section at a time. Before a cell is
 * overwritten, its old state and block entity are recorded so the change can be undone, and the
 * changed cells are queued with ClientSync. write skips unloaded chunks, sections outside the
 * level's height and cells that already match. The chunks it changes are collected so that finish
 * can mark each one unsaved once. Old block entities are emptied before they are removed, and new
 * ones are loaded from the tile data only if the operator-data rule allows it.
 */
package dev.mivovex.mc.world;

import dev.mivovex.core.buffer.BlockBuffer;
import dev.mivovex.core.buffer.BlockEntityData;
import dev.mivovex.core.buffer.SectionBuffer;
import dev.mivovex.server.platform.WorldWriter;
import dev.mivovex.server.platform.WriteOptions;

import it.unimi.dsi.fastutil.shorts.ShortOpenHashSet;

import java.io.IOException;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Clearable;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

/**
 * Writes state handles and block entities into one loaded world. Each cell goes through the
 * world's own block write (heightmaps, light, POI and saving kept in step) without drops and,
 * unless the options ask for physics, without neighbour updates. Changed cells are left for
 * {@link ClientSync} to send.
 */
public final class BlockWriter implements WorldWriter {

    private final ServerLevel world;
    private final McStateSpace states;
    private final WriteOptions options;
    /** Whether the player the writes are for may write operator-only data. */
    private final boolean operatorNbt;
    private final int flags;
    /**
     * An identity set, so each chunk object is recorded once however many of its sections are
     * written.
     */
    private final Set<LevelChunk> touched = Collections.newSetFromMap(new IdentityHashMap<>());

    public BlockWriter(ServerLevel world, McStateSpace states, WriteOptions options, boolean operatorNbt) {
        this.world = world;
        this.states = states;
        this.options = options;
        this.operatorNbt = operatorNbt;
        // Drops are always suppressed. With physics on, neighbours are updated; otherwise the flag
        // only keeps the block's known shape.
        this.flags = Block.UPDATE_SUPPRESS_DROPS | (options.physics() ? Block.UPDATE_NEIGHBORS : Block.UPDATE_KNOWN_SHAPE);
    }

    /**
     * Returns -1 when the chunk is not loaded, 0 when the section lies outside the level's height,
     * and otherwise the number of cells changed.
     */
    @Override public int write(long section, SectionBuffer cells, SectionBuffer replaced) {
        int sx = BlockBuffer.keyX(section), sy = BlockBuffer.keyY(section), sz = BlockBuffer.keyZ(section);
        LevelChunk chunk = world.getChunkSource().getChunkNow(sx, sz);
        if (chunk == null) return -1;
        int index = world.getSectionIndexFromSectionY(sy);
        if (index < 0 || index >= world.getSectionsCount()) return 0;
        LevelChunkSection live = chunk.getSection(index);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        ShortOpenHashSet changed = new ShortOpenHashSet();
        for (int i = 0; i < SectionBuffer.CELLS; i++) {
            int h = cells.get(i);
            // A negative handle means the buffer leaves this cell alone.
            if (h < 0) continue;
            // The buffer index is y << 8 | z << 4 | x inside the section. For example, i = 0x1A3
            // gives x 3, y 1 and z 10.
            int x = i & 15, y = i >> 8, z = i >> 4 & 15;
            pos.set(sx << 4 | x, sy << 4 | y, sz << 4 | z);
            BlockState now = states.state(h), old = live.getBlockState(x, y, z);
            BlockEntityData tile = cells.tile(i);
            // CHECK looks up an existing entity without creating one.
            BlockEntity oldEntity = old.hasBlockEntity() ? chunk.getBlockEntity(pos, LevelChunk.EntityCreationType.CHECK) : null;
            McTile before = oldEntity == null ? null : McTile.capture(oldEntity, world.registryAccess());
            // A cell needs no work when its state is the same and either no tile was given or the
            // given tile matches the current entity's content; such a cell is not recorded or
            // sent.
            if (old == now && (tile == null || before != null && before.sameContent(tile))) continue;
            // The old state id and the captured old entity go into replaced before anything is
            // overwritten, so the undo buffer holds what was there.
            if (replaced != null) {
                replaced.set(i, Block.getId(old));
                replaced.setTile(i, before);
            }
            // The old entity is emptied and removed before the state changes, so its contents are
            // not dropped.
            if (oldEntity != null) removeBlockEntityQuietly(world, pos);
            // setBlock is skipped when only the tile data differs.
            if (old != now) world.setBlock(pos, now, flags);
            // Tile data is applied only when the new state can hold a block entity.
            if (tile != null && now.hasBlockEntity()) place(chunk, pos.immutable(), now, tile);
            // Every written cell is reported: fluid is marked for the owner, and any other state
            // clears the cell's mark.
            FluidTrails.placed(world, pos, now, options.owner());
            // Packed as x << 8 | z << 4 | y, the layout ClientSync reads, which differs from the
            // buffer index.
            changed.add((short) (x << 8 | z << 4 | y));
        }
        if (!changed.isEmpty()) {
            touched.add(chunk);
            ClientSync.changed(world, section, changed);
        }
        return changed.size();
    }

    /**
     * Loads the tile's data into a new block entity; untrusted data is put into an operator-only one
     * only for a player who may write operator data.
     */
    private void place(LevelChunk chunk, BlockPos pos, BlockState state, BlockEntityData tile) {
        try {
            BlockEntity entity = BlockEntity.loadStatic(pos, state, McTile.from(tile).copyNbt(), world.registryAccess());
            // The loaded entity replaces the default one only when the player may write operator
            // data, the tile came from a server capture, or the type is not operator-only;
            // otherwise the default entity created by setBlock stays.
            if (entity != null && (operatorNbt || McTile.isServerCaptured(tile) || !entity.onlyOpCanSetNbt())) chunk.setBlockEntity(entity);
        } catch (IOException | RuntimeException unreadable) {
            // The block keeps the block entity it was given by default.
        }
    }

    /**
     * Takes world coordinates and returns null for an unloaded chunk, for no entity, or for a
     * removed entity.
     */
    @Override public BlockEntityData tile(int x, int y, int z) {
        LevelChunk chunk = world.getChunkSource().getChunkNow(x >> 4, z >> 4);
        BlockEntity entity = chunk == null ? null : chunk.getBlockEntity(new BlockPos(x, y, z), LevelChunk.EntityCreationType.CHECK);
        return entity == null || entity.isRemoved() ? null : McTile.capture(entity, world.registryAccess());
    }

    @Override public void finish() {
        // Each touched chunk is marked unsaved once per batch, and the set is emptied for the next
        // batch.
        for (LevelChunk chunk : touched) chunk.setUnsaved(true);
        touched.clear();
    }

    /** Removes the block entity at a cell without drops: its contents are cleared first. */
    public static void removeBlockEntityQuietly(ServerLevel world, BlockPos pos) {
        LevelChunk chunk = world.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
        BlockEntity entity = chunk == null ? null : chunk.getBlockEntity(pos, LevelChunk.EntityCreationType.CHECK);
        if (entity == null) return;
        // The contents are cleared first, so removing the entity drops nothing.
        Clearable.tryClear(entity);
        chunk.removeBlockEntity(pos);
    }
}
