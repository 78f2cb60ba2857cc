/*
 * Holds what one job's entity pass shares across its parts and lets it walk one chunk's entities
 * at a time. A Context bundles the world's entity view, a placer built once from the write
 * options, the record sink, and the bounds and permit checks that gate each cell. It also carries
 * the conflict count and the remaining visit allowance. A Cursor lists a chunk's entities when it
 * first enters that chunk, spends one allowance per visit, and resumes at the same index on the
 * next call with the same chunk key.
 */
package dev.mivovex.server.engine.impl;

import dev.mivovex.core.BlockPos;
import dev.mivovex.server.platform.EntityPlacer;
import dev.mivovex.server.platform.WorldEntities;
import dev.mivovex.server.platform.WriteOptions;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * The entity part of a job: what it may touch, where it records, and resumable walks over the
 * entities of one chunk at a time.
 */
public final class EntityWork {

    private EntityWork() {}

    /** Whether a cell lies inside the world's build limits and border. */
    @FunctionalInterface
    public interface InWorld {
        boolean contains(int x, int y, int z);
    }

    /** One job's entity pass over one world. */
    public static final class Context<E> {
        final WorldEntities<E> world;
        final EntityPlacer<E> writer;
        final RecordSink records;
        private final PermitSource permits;
        private final InWorld inWorld;
        /** Entities the pass left in place though it meant to change them; each counted as a conflict. */
        final Set<UUID> kept = new HashSet<>();
        long conflicts;
        /** How many more entities the current part may visit. */
        int allowance;

        private Context(WorldEntities<E> world, EntityPlacer<E> writer, PermitSource permits, RecordSink records,
                InWorld inWorld) {
            this.world = world;
            this.writer = writer;
            this.permits = Objects.requireNonNull(permits);
            this.records = Objects.requireNonNull(records);
            this.inWorld = Objects.requireNonNull(inWorld);
        }

        static <E> Context<E> of(WorldEntities<E> world, WriteOptions options, PermitSource permits,
                RecordSink records, InWorld inWorld) {
            // The placer is taken from the world once per pass, so every part writes with the same
            // options.
            return new Context<>(world, world.placer(options), permits, records, inWorld);
        }

        /** Whether the pass may change what stands in a cell. */
        boolean mayChange(BlockPos cell) {
            // The bounds check runs first, so the permit source is only asked about cells inside
            // the world; both must agree before a change is allowed.
            return inWorld.contains(cell.x(), cell.y(), cell.z()) && permits.mayChange(cell.x(), cell.y(), cell.z());
        }
    }

    /**
     * Where a walk over one chunk's entities stands. The chunk's entities are listed once, when the
     * walk enters it, and visited in that order across as many parts as the allowance needs.
     */
    public static final class Cursor {
        private long chunk;
        private List<Object> pending;
        private int next;

        /**
         * Visits the chunk's entities from where the last call stopped, one allowance each.
         *
         * @return whether the chunk is done
         */
        @SuppressWarnings("unchecked")
        <E> boolean walk(long chunk, Context<E> ctx, Supplier<? extends Iterable<E>> query, Consumer<E> visit) {
            // The walk lists the chunk again when none is in progress or the key differs, so
            // calling with another chunk drops the old one's remaining entities. For example, with
            // 5 entities and an allowance of 3, it visits indexes 0 to 2 and returns false with
            // next at 3; a second call for the same chunk with 3 more visits 3 and 4 and returns
            // true.
            if (pending == null || this.chunk != chunk) {
                this.chunk = chunk;
                pending = new ArrayList<>();
                // Copying the query result fixes the order and the set of entities, so entities
                // that appear or leave during later parts do not shift the index.
                for (E entity : query.get()) pending.add(entity);
                next = 0;
            }
            while (next < pending.size()) {
                if (ctx.allowance <= 0) return false;
                ctx.allowance--;
                // The cast holds because pending was filled from this chunk's query of E.
                visit.accept((E) pending.get(next++));
            }
            // Clearing pending marks the walk finished, so a later call lists again even for the
            // same key. A chunk with no entities returns true at once and uses no allowance.
            pending = null;
            return true;
        }
    }
}
