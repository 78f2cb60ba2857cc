package dev.mivovex.server.engine.impl;

import dev.mivovex.core.BlockPos;
import dev.mivovex.core.Box;
import dev.mivovex.core.buffer.BlockBuffer;
import dev.mivovex.core.entity.EntityFilter;
import dev.mivovex.core.history.EntityState;
import dev.mivovex.core.region.Region;
import dev.mivovex.server.platform.WorldEntities;
import dev.mivovex.server.platform.WriteOptions;

import it.unimi.dsi.fastutil.longs.LongCollection;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.Arrays;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Removes hanging decorations that have lost what they hang on near the sections an edit wrote.
 *
 * <p>Decorations are judged against the world as it stands after the writes. A decoration is only
 * removed where the caller may change its cell and where the removal can be recorded for undo.
 */
public final class HangingSupport {

    private static final Logger LOG = LoggerFactory.getLogger("mivovex");

    /** How far around a written section decorations are looked for by the sweep. */
    static final int SUPPORT = 2;

    /** How far around a section {@link #section(long, EntityWork.Context, Predicate)} looks. */
    static final int REACH = 3;

    private HangingSupport() {}

    /** What one sweep removed, and what it decided it could not remove. */
    public record Result(long removed, long conflicts) {
        public static final Result NONE = new Result(0, 0);
    }

    /** The section containing a cell. */
    public static long sectionOf(final int x, final int y, final int z) {
        // Arithmetic shift floors rather than truncating, so negative cells land in the right
        // section: x = -1 gives section -1 and x = 17 gives section 1.
        return BlockBuffer.key(x >> 4, y >> 4, z >> 4);
    }

    /** The exact cells one section covers. */
    static Box sectionBox(final long section) {
        // Shifting back gives the section's lowest corner: section -1 starts at cell -16 and
        // covers -16..-15 + 15 = -1.
        final int x = BlockBuffer.keyX(section) << 4;
        final int y = BlockBuffer.keyY(section) << 4;
        final int z = BlockBuffer.keyZ(section) << 4;
        return new Box(new BlockPos(x, y, z), new BlockPos(x + 15, y + 15, z + 15));
    }

    /** The box grown by {@code by} cells on every side, without clamping to the world. */
    static Box grow(final Box around, final int by) {
        return new Box(new BlockPos(around.min().x() - by, around.min().y() - by, around.min().z() - by),
                new BlockPos(around.max().x() + by, around.max().y() + by, around.max().z() + by));
    }

    /**
     * The cells whose permission the sweep may ask about: the bounding box of every given section,
     * grown by {@link #SUPPORT}, or {@code null} when there are no sections.
     */
    public static Box permitBounds(final LongCollection sections) {
        Box out = null;
        for (final LongIterator it = sections.iterator(); it.hasNext();) {
            final Box s = sectionBox(it.nextLong());
            out = out == null ? s
                    : new Box(
                            new BlockPos(Math.min(out.min().x(), s.min().x()), Math.min(out.min().y(), s.min().y()),
                                    Math.min(out.min().z(), s.min().z())),
                            new BlockPos(Math.max(out.max().x(), s.max().x()), Math.max(out.max().y(), s.max().y()),
                                    Math.max(out.max().z(), s.max().z())));
        }
        // The union is grown once, after every section is merged, so the bounds reach SUPPORT
        // cells past the outermost sections only.
        return out == null ? null : grow(out, SUPPORT);
    }

    /**
     * Everything one sweep needs, built once for the writes it was asked about. The sections are
     * copied out of the caller's set.
     */
    static final class Sweep {
        private final LongOpenHashSet written;
        private final Region region;

        /** The chunks to sweep, sorted. */
        private final long[] columns;

        /** The pending walk's place. */
        private final EntityWork.Cursor cursor = new EntityWork.Cursor();

        Sweep(final LongCollection writtenSections) {
            // Copied so that later changes to the caller's set cannot change what near() reports
            // during the walk.
            this.written = new LongOpenHashSet(writtenSections);
            final Box bounds = permitBounds(written);
            this.region = bounds == null ? null : new Region.Cuboid(bounds);
            final LongOpenHashSet cols = new LongOpenHashSet();
            for (final LongIterator it = written.iterator(); it.hasNext();) {
                // Each section is grown before finding its chunks, so decorations within SUPPORT
                // cells across a chunk border are still visited.
                for (final long c : EntityColumns.of(grow(sectionBox(it.nextLong()), SUPPORT))) {
                    cols.add(c);
                }
            }
            final long[] sorted = cols.toLongArray();
            // Sorting fixes the order chunks are entered, whatever the hash set's iteration order.
            Arrays.sort(sorted);
            this.columns = sorted;
        }

        /** The chunks to sweep, in the order they should be entered. */
        long[] columns() { return columns; }

        /** Whether a cell lies within {@link #SUPPORT} of a written section. */
        boolean near(final BlockPos cell) {
            // Only sections touched by the cell plus or minus SUPPORT are looked up. For y = 17
            // that is (15 >> 4) = 0 to (19 >> 4) = 1, so at most two sections per axis and eight
            // lookups.
            for (int sy = (cell.y() - SUPPORT) >> 4; sy <= (cell.y() + SUPPORT) >> 4; sy++) {
                for (int sz = (cell.z() - SUPPORT) >> 4; sz <= (cell.z() + SUPPORT) >> 4; sz++) {
                    for (int sx = (cell.x() - SUPPORT) >> 4; sx <= (cell.x() + SUPPORT) >> 4; sx++) {
                        if (written.contains(BlockBuffer.key(sx, sy, sz))) return true;
                    }
                }
            }
            return false;
        }

        /**
         * Examines the decorations of one loaded chunk that lie near a written section. Returns whether
         * the chunk is done; an unfinished walk is resumed by the next call.
         */
        <E> boolean column(final long chunk, final EntityWork.Context<E> ctx) {
            final int cx = ColumnPlan.unpackX(chunk);
            final int cz = ColumnPlan.unpackZ(chunk);
            // A null region means no written sections. An unloaded chunk is reported done rather
            // than being waited on or loaded.
            if (region == null || !ctx.world.loaded(cx, cz)) return true;
            return cursor.walk(chunk, ctx,
                    () -> ctx.world.inRegion(region, EntityFilter.DECORATIONS, cx, cz),
                    entity -> {
                        // The region query spans the bounds of all sections together, so each
                        // decoration is checked again against the written sections themselves.
                        if (!near(ctx.world.cell(entity))) return;
                        take(entity, ctx);
                    });
        }
    }

    /** Examines the decorations around one section whose support box {@code settled} accepts. */
    static <E> void section(final long section, final EntityWork.Context<E> ctx,
            final Predicate<Box> settled) {
        final Box area = grow(sectionBox(section), REACH);
        final Region region = new Region.Cuboid(area);
        for (final long column : EntityColumns.of(area)) {
            final int cx = ColumnPlan.unpackX(column);
            final int cz = ColumnPlan.unpackZ(column);
            if (!ctx.world.loaded(cx, cz)) continue;
            for (final E entity : ctx.world.inRegion(region, EntityFilter.DECORATIONS, cx, cz)) {
                // The support box is only asked for and tested once the support is loaded and the
                // decoration actually hangs unsupported.
                if (ctx.world.removed(entity) || !ctx.world.supportLoaded(entity)) continue;
                if (!ctx.world.hangsUnsupported(entity) || !settled.test(ctx.world.supportBox(entity))) continue;
                take(entity, ctx);
            }
        }
    }

    /** Removes one unsupported entity, recording it for undo. */
    private static <E> void take(final E entity, final EntityWork.Context<E> ctx) {
        // Conditions are checked again because an entity can be reached more than once, and
        // another removal may have changed it in between.
        if (ctx.world.removed(entity) || ctx.world.riding(entity)) return;
        if (!ctx.world.supportLoaded(entity) || !ctx.world.hangsUnsupported(entity)) return;
        // Removing the id from kept means the count adjustments below apply at most once per
        // entity. A kept entity was already counted as a conflict, so a refusal does not count it
        // again, and a removal takes that count back.
        final boolean kept = ctx.kept.remove(ctx.world.id(entity));
        if (!ctx.mayChange(ctx.world.cell(entity))) {
            // The caller may not touch this cell.
            if (!kept) ctx.conflicts++;
            return;
        }
        // Undo must be able to give the entity back, so it is only removed with its state recorded.
        final EntityState was = ctx.world.live(entity);
        if (was == null) {
            LOG.warn("Mivovex: a {} lost what it hangs on but cannot be recorded for undo; it is left to the game",
                    ctx.world.typeId(entity));
            return;
        }
        // If the records refuse the entity, it stays in the world and counts as a conflict, so
        // nothing is removed that undo could not restore.
        if (!ctx.records.entityUnsupported(ctx.world.id(entity), was)) {
            if (!kept) ctx.conflicts++;
            return;
        }
        ctx.writer.remove(entity, was);
        if (kept) ctx.conflicts--;
    }

    /**
     * Removes every decoration near the written sections that no longer has its support. Does nothing
     * when the records do not record entities or nothing was written.
     */
    public static <E> Result sweep(final WorldEntities<E> world, final WriteOptions options,
            final PermitSource permits, final EntityWork.InWorld inWorld,
            final RecordSink records, final LongCollection writtenSections) {
        // Without entity records no removal could be undone, so nothing is removed at all.
        if (!records.recordsEntities() || writtenSections.isEmpty()) return Result.NONE;

        final EntityWork.Context<E> ctx = EntityWork.Context.of(world, options, permits, records, inWorld);
        final Sweep sweep = new Sweep(writtenSections);
        for (final long column : sweep.columns()) {
            while (true) {
                // Every call starts with the full allowance. The loop ends only once column()
                // reports the chunk done.
                ctx.allowance = Integer.MAX_VALUE;
                if (sweep.column(column, ctx)) break;
            }
        }
        // Conflicts is a net count, since a kept entity that is later removed decrements it.
        return new Result(ctx.writer.removed(), ctx.conflicts);
    }
}
