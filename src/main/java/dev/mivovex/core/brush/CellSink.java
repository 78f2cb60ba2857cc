package dev.mivovex.core.brush;

import dev.mivovex.core.buffer.BlockEntityData;

/// Receives an operation's cells.
@FunctionalInterface
public interface CellSink {
    void set(int x, int y, int z, int handle);

    /**
     * This drops `tile` and sets only the state unless overridden.
     */
    default void set(int x, int y, int z, int handle, BlockEntityData tile) {
        set(x, y, z, handle);
    }

    /// A biome by quart coordinates. Ignored by default.
    default void biome(int qx, int qy, int qz, String biomeId) {
    }

    /// A changed cell with the state it held before; defaults to `set`.
    default void changed(int x, int y, int z, int handle, int before) {
        set(x, y, z, handle);
    }
}
