package dev.mivovex.server.platform;

import java.util.List;

/**
 * The platform's biome I/O for one world. Biome ids are mapped to integer handles.
 */
public interface WorldBiomes {

    /**
     * Whether biome data is available at {@code (bx,bz)}.
     *
     * @param bx the block x
     * @param bz the block z
     * @return whether the biome column at the point is loaded
     */
    boolean loaded(int bx, int bz);

    /**
     * The known biome ids.
     *
     * @return the biome ids
     */
    List<String> ids();

    /**
     * The handle for biome {@code id}.
     *
     * @param id a namespaced biome id
     * @return the handle
     */
    int handle(String id);

    /**
     * The biome id for {@code handle}.
     *
     * @param handle a biome handle
     * @return the biome's id
     */
    String id(int handle);

    /**
     * The biome handle at a cell.
     *
     * @param x the cell x
     * @param y the cell y
     * @param z the cell z
     * @return the biome handle
     */
    int get(int x, int y, int z);

    /**
     * Set the biome at a cell.
     *
     * @param x the cell x
     * @param y the cell y
     * @param z the cell z
     * @param handle the biome handle to set
     * @return the resulting handle
     */
    int set(int x, int y, int z, int handle);

    /**
     * Flush pending biome writes.
     *
     * @return the flush count
     */
    int flush();
}
