package dev.mivovex.server.engine;

import dev.mivovex.core.Box;

/**
 * Asks the host server whether a player may edit, and where.
 *
 * @param <P> the player model
 * @param <W> the world model
 */
public interface PermissionService<P, W> {

    /** May the player perform this {@link Perm}? */
    boolean has(P player, Perm perm);

    /**
     * May the engine write to this chunk column? {@code (chunkX, chunkZ)} identifies the
     * column; {@code region} is the box asked about within it.
     */
    ChunkPermit chunk(P player, W world, int chunkX, int chunkZ, Box region);
}
