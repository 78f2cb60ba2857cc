/*
 * Builds one job's undo record as it writes. write drops the cells of a section buffer that the
 * permit or the world bounds refuse, hands the rest to the world writer, and keeps the first
 * replaced state of each cell in before and the last written state in after. Biome changes merge
 * per quart, and entity removals and placements are appended in order. record() packages all of
 * this and leaves out biome changes that ended where they started.
 */
package dev.mivovex.server.engine.impl;

import dev.mivovex.core.BlockPos;
import dev.mivovex.core.buffer.BlockBuffer;
import dev.mivovex.core.buffer.SectionBuffer;
import dev.mivovex.core.history.BiomeChange;
import dev.mivovex.core.history.EditRecord;
import dev.mivovex.core.history.EntityChange;
import dev.mivovex.core.history.EntityState;
import dev.mivovex.server.engine.ChunkPermit;
import dev.mivovex.server.platform.WorldWriter;

import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * What one job or stroke wrote: the cells as they were before its first write and as it left them,
 * the biome and entity changes, and the counts.
 */
final class Recorder implements RecordSink {

    /**
     * Both buffers are keyed by section and only grow in write.
     */
    final BlockBuffer before = new BlockBuffer(), after = new BlockBuffer();
    /** Each quart once: its first before and its last after. */
    private final Map<BlockPos, BiomeChange> biomes = new LinkedHashMap<>();
    private final List<EntityChange> entities = new ArrayList<>();
    /** The sections written, in order. */
    final LongLinkedOpenHashSet written = new LongLinkedOpenHashSet();
    /**
     * changed counts written cells plus placed entities; protectedCells counts cells dropped
     * because the permit or the bounds refused them.
     */
    long changed, protectedCells;

    /**
     * Writes the cells of {@code out} the permit allows inside the world; the others are dropped
     * from it and counted as protected. Returns how many cells changed.
     */
    int write(WorldWriter writer, long key, SectionBuffer out, ChunkPermit permit, EntityWork.InWorld inWorld) {
        int bx = BlockBuffer.keyX(key) << 4, by = BlockBuffer.keyY(key) << 4, bz = BlockBuffer.keyZ(key) << 4;
        for (int i = 0; i < SectionBuffer.CELLS; i++) {
            if (out.get(i) < 0) continue;
            int x = bx + (i & 15), y = by + (i >> 8), z = bz + (i >> 4 & 15);
            // With a null permit every set cell is dropped. The permit is checked before the
            // bounds.
            if (permit == null || !permit.allows(x, y, z) || !inWorld.contains(x, y, z)) {
                // Clearing the cell keeps the writer from touching it and leaves out holding only
                // what was allowed.
                out.set(i, SectionBuffer.NONE);
                protectedCells++;
            }
        }
        // When nothing is left, neither the writer nor the buffers are touched.
        if (out.isEmpty()) return 0;
        SectionBuffer replaced = new SectionBuffer();
        int n = writer.write(key, out, replaced);
        // A write that changed nothing creates no sections and adds no key.
        if (n <= 0) return 0;
        SectionBuffer was = before.section(key, true), now = after.section(key, true);
        for (int i = 0; i < SectionBuffer.CELLS; i++) {
            int old = replaced.get(i);
            // Only cells the writer reports as replaced are recorded; cells of out it left alone
            // are not.
            if (old < 0) continue;
            // A cell written twice keeps what it held before the first write.
            if (was.get(i) < 0) {
                was.set(i, old);
                was.setTile(i, replaced.tile(i));
            }
            now.set(i, out.get(i));
            now.setTile(i, out.tile(i));
        }
        changed += n;
        written.add(key);
        return n;
    }

    @Override
    public void biome(int qx, int qy, int qz, String before, String after) {
        // For example, plains to forest and then forest to plains merge into plains to plains,
        // which record() leaves out.
        biomes.merge(new BlockPos(qx, qy, qz), new BiomeChange(qx, qy, qz, before, after),
                (was, now) -> new BiomeChange(qx, qy, qz, was.before(), after));
    }

    @Override
    public boolean recordsEntities() { return true; }

    @Override
    public boolean entityUnsupported(UUID id, EntityState was) {
        // A removal is always accepted and recorded with its old state and no new one.
        entities.add(new EntityChange(id, was, null));
        return true;
    }

    /** An entity the job placed; undo takes it back. */
    void placed(UUID id, EntityState now) {
        entities.add(new EntityChange(id, null, now));
        changed++;
    }

    /** What was recorded so far; the block buffers are shared. */
    EditRecord record() {
        List<BiomeChange> kept = new ArrayList<>();
        // Only quarts whose first before differs from their last after are kept.
        for (BiomeChange c : biomes.values()) if (!c.before().equals(c.after())) kept.add(c);
        return new EditRecord(before, after, entities, kept);
    }
}
