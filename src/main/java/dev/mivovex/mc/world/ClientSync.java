/*
 * Collects changed cells for each level and section from BlockWriter in a shared static table. On
 * flush, it sends a section's pending cells to the players tracking that chunk. A single cell goes
 * as a block update, and several cells go as one section update placed first in the list, followed
 * in both cases by any block-entity update packets. Non-urgent flushes skip players that the
 * predicate says predicted the change. The table has its own lock, and its weak keys let levels
 * that are no longer referenced drop out.
 */
package dev.mivovex.mc.world;

import dev.mivovex.core.buffer.BlockBuffer;
import dev.mivovex.core.buffer.SectionBuffer;
import dev.mivovex.server.platform.ClientUpdates;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.shorts.ShortOpenHashSet;
import it.unimi.dsi.fastutil.shorts.ShortSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundSectionBlocksUpdatePacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * Sends the cells a {@link BlockWriter} changed to the players tracking their chunks. Updates are
 * keyed by section ({@link BlockBuffer#key}); players who predicted the change on their client are
 * left out, unless the update is urgent (a correction: the whole section as it stands goes to all).
 */
public final class ClientSync implements ClientUpdates {

    /** Changed cells not yet sent, per level and section key, packed as {@code x << 8 | z << 4 | y}. */
    private static final Map<ServerLevel, Long2ObjectOpenHashMap<ShortSet>> PENDING = new WeakHashMap<>();

    private final ServerLevel world;
    private final Predicate<ServerPlayer> predicting;

    public ClientSync(ServerLevel world, Predicate<ServerPlayer> predicting) {
        this.world = world;
        this.predicting = predicting;
    }

    /** Records cells changed in a section, to be sent by the next flush of its key. */
    static void changed(ServerLevel world, long section, ShortSet cells) {
        // Cells are merged into the set already pending, so repeated writes to a section add up
        // until that section is flushed.
        synchronized (PENDING) {
            PENDING.computeIfAbsent(world, w -> new Long2ObjectOpenHashMap<>())
                    .computeIfAbsent(section, k -> new ShortOpenHashSet()).addAll(cells);
        }
    }

    @Override public void flush(long pos, boolean urgent) {
        ShortSet cells;
        synchronized (PENDING) {
            Long2ObjectOpenHashMap<ShortSet> sections = PENDING.get(world);
            // The entry is removed under the lock, so each pending set is sent by one flush only.
            cells = sections == null ? null : sections.remove(pos);
        }
        if (urgent) {
            // An urgent flush adds every cell index up to SectionBuffer.CELLS, so the whole
            // section is resent as it stands.
            if (cells == null) cells = new ShortOpenHashSet();
            for (int c = 0; c < SectionBuffer.CELLS; c++) cells.add((short) c);
        }
        int sx = BlockBuffer.keyX(pos), sy = BlockBuffer.keyY(pos), sz = BlockBuffer.keyZ(pos);
        int index = world.getSectionIndexFromSectionY(sy);
        LevelChunk chunk = world.getChunkSource().getChunkNow(sx, sz);
        // Nothing is sent for an empty set, an unloaded chunk or a section outside the level;
        // pending cells already taken are dropped in those cases.
        if (cells == null || cells.isEmpty() || chunk == null || index < 0 || index >= world.getSectionsCount()) return;
        List<Packet<?>> packets = new ArrayList<>();
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        for (short c : cells) {
            // Unpacks x << 8 | z << 4 | y. For example, c = 0x2A5 gives x 2, z 10 and y 5.
            at.set(sx << 4 | c >> 8 & 15, sy << 4 | c & 15, sz << 4 | c >> 4 & 15);
            // Only a lone cell gets its own block update; larger sets are covered by the section
            // packet added below.
            if (cells.size() == 1) packets.add(new ClientboundBlockUpdatePacket(at.immutable(), chunk.getBlockState(at)));
            BlockEntity entity = chunk.getBlockEntity(at);
            Packet<?> data = entity == null ? null : entity.getUpdatePacket();
            if (data != null) packets.add(data);
        }
        if (cells.size() > 1) {
            // Inserted at index 0 so clients receive the new states before the block-entity data.
            packets.add(0, new ClientboundSectionBlocksUpdatePacket(SectionPos.of(sx, sy, sz), cells, chunk.getSection(index)));
        }
        for (ServerPlayer player : world.getChunkSource().chunkMap.getPlayers(new ChunkPos(sx, sz), false)) {
            // Players without a connection are always skipped; predicting players are skipped
            // unless the flush is urgent.
            if (player.connection == null || !urgent && predicting.test(player)) continue;
            for (Packet<?> packet : packets) player.connection.send(packet);
        }
    }

    @Override public void flushNext(long[] updates) {
        // Each key is flushed in turn, never as urgent.
        for (long pos : updates) flush(pos, false);
    }
}
