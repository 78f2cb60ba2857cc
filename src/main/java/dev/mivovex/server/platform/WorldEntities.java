/*
 * Exposes one world's entities to the engine through an opaque handle type E, so every question
 * about an entity comes back through this interface with its handle. Lookups go chunk by chunk,
 * and loaded says whether a chunk's entities are there to be walked. id and find connect a handle
 * with a UUID the engine can keep. live and snapshot turn a handle into history state or copy
 * data.
 */
package dev.mivovex.server.platform;

import dev.mivovex.core.BlockPos;
import dev.mivovex.core.Box;
import dev.mivovex.core.entity.EntityFilter;
import dev.mivovex.core.entity.EntitySnapshot;
import dev.mivovex.core.history.EntityState;
import dev.mivovex.core.region.Region;

import java.util.UUID;

/**
 * The platform's entities of one world, as the engine walks them.
 *
 * @param <E> the platform's entity handle
 */
public interface WorldEntities<E> {

    /** Whether the entities of chunk (cx, cz) are loaded. */
    boolean loaded(int cx, int cz);

    /** The entities of chunk (cx, cz) inside the region that pass the filter. */
    Iterable<E> inRegion(Region region, EntityFilter filter, int cx, int cz);

    /** The cell the entity stands in. */
    BlockPos cell(E entity);

    boolean removed(E entity);

    /** Whether the chunk that holds a hanging entity's support is loaded. */
    boolean supportLoaded(E entity);

    /** Whether a hanging entity has lost its support. */
    boolean hangsUnsupported(E entity);

    /** The cells a hanging entity's support occupies. */
    Box supportBox(E entity);

    boolean riding(E entity);

    /**
     * The UUID the engine keeps across calls; find turns it back into a live handle.
     */
    UUID id(E entity);

    /** The live entity with that id, or null when there is none. */
    E find(UUID id);

    /** The entity's state for history, or null when it cannot be recorded. */
    EntityState live(E entity);

    String typeId(E entity);

    /**
     * The entity as a copy carries it, relative to {@code min}, or null when it does not save.
     *
     * @throws IllegalArgumentException when its data could not be placed back
     */
    EntitySnapshot snapshot(E entity, BlockPos min);

    /** Places and removes this world's entities for a write pass. */
    EntityPlacer<E> placer(WriteOptions options);
}
