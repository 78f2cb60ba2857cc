package dev.mivovex.server.engine.impl;

import dev.mivovex.core.history.EntityState;

import java.util.UUID;

/**
 * A running job's undo recorder.
 */
public interface RecordSink {

    /** A quart's biome changed. */
    void biome(int qx, int qy, int qz, String before, String after);

    /** Whether entity changes are recorded; without, no entity may be removed. */
    boolean recordsEntities();

    /**
     * A decoration that lost its support is about to be removed.
     *
     * @return false to refuse: the entity then stays
     */
    boolean entityUnsupported(UUID id, EntityState was);
}
