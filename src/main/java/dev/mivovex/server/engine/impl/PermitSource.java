package dev.mivovex.server.engine.impl;

import dev.mivovex.core.BlockPos;
import dev.mivovex.core.Box;
import dev.mivovex.server.engine.ChunkPermit;
import dev.mivovex.server.engine.PermissionService;

import java.util.Objects;

/**
 * How the engine asks about permission as it writes: per chunk, per column of cells, or per cell.
 *
 * <p>{@link #ALLOW_ALL} is for callers with no notion of permission.
 */
@FunctionalInterface
public interface PermitSource {

    /** Allows everything. */
    static final PermitSource ALLOW_ALL = (cx, cz) -> ChunkPermit.ALLOW;

    /** Permission to write within one horizontal chunk. */
    ChunkPermit chunk(int cx, int cz);

    /** Everything this source might ever be asked about, or {@code null} for somewhere unbounded. */
    default Box bounds() {
        // A null here also turns off the height check in column().
        return null;
    }

    /**
     * Permission to write the cells of one horizontal column that fall in the given height range.
     *
     * <p>The default answers with the whole chunk.
     */
    default ChunkPermit column(final int x, final int z, final int minY, final int maxY) {
        PermitBounds.checkHeights(bounds(), minY, maxY, "a permit source's column()");
        // Arithmetic shift floors, so x = -1 asks about chunk -1 rather than chunk 0.
        final ChunkPermit permit = chunk(x >> 4, z >> 4);
        // The layer check runs on whatever chunk() returned, before the caller sees it.
        PermitBounds.checkLayers(permit, minY, maxY, "a permit source's column()");
        return permit;
    }

    /** Whether one cell may be written; a missing permit denies. */
    default boolean mayChange(final int x, final int y, final int z) {
        final ChunkPermit permit = chunk(x >> 4, z >> 4);
        return permit != null && permit.allows(x, y, z);
    }

    /**
     * Asks {@code permissions} about this player, but never about more than {@code bounds}: the edit's
     * volume. Columns and cells are asked about with their own boxes.
     */
    static <P, W> PermitSource forPlayer(final PermissionService<P, W> permissions, final P player,
            final W world, final Box bounds) {
        Objects.requireNonNull(permissions);
        // Required here because chunk() hands this box to the service on every call.
        Objects.requireNonNull(bounds);
        return new PermitSource() {
            @Override public ChunkPermit chunk(final int cx, final int cz) {
                // Whole chunks are asked about with the entire edit volume, not just this chunk's
                // part of it.
                return permissions.chunk(player, world, cx, cz, bounds);
            }

            @Override public Box bounds() {
                return bounds;
            }

            @Override public ChunkPermit column(final int x, final int z, final int minY, final int maxY) {
                // No answer counts as a denial.
                final ChunkPermit permit = permissions.chunk(player, world, x >> 4, z >> 4,
                        new Box(new BlockPos(x, minY, z), new BlockPos(x, maxY, z)));
                return permit != null ? permit : ChunkPermit.DENY;
            }

            @Override public boolean mayChange(final int x, final int y, final int z) {
                final BlockPos cell = new BlockPos(x, y, z);
                // A one-cell box, so the service answers for this cell alone.
                final ChunkPermit permit = permissions.chunk(player, world, x >> 4, z >> 4, new Box(cell, cell));
                return permit != null && permit.allows(x, y, z);
            }
        };
    }
}
