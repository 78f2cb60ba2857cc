package dev.mivovex.server.library;

import dev.mivovex.core.nbt.NbtCompound;

/**
 * Upgrades schematic data written by an older game version to the server's own data version.
 */
public interface DataFixHook {

    /** The data version the server reads and writes. */
    int dataVersion();

    /** A block state text of data version {@code from}, as the server names it now. */
    String state(String state, int from);

    /** Block-entity data of type {@code typeId} and data version {@code from}, upgraded. */
    NbtCompound blockEntity(String typeId, NbtCompound data, int from);
}
