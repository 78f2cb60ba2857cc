/*
 * Records one biome-grid change at quart coordinates, checks both ids through NamespacedId, and
 * maps quarts to their minimum block corner.
 */
package dev.mivovex.core.history;

import dev.mivovex.core.NamespacedId;

/**
 * One biome-grid (quart) change, valued by namespaced biome ids.
 */
public record BiomeChange(int qx, int qy, int qz, String before, String after) {

    public BiomeChange {
        new NamespacedId(before);
        new NamespacedId(after);
    }

    public int blockX() {
        // Shifting left by two multiplies by four, so quart 3 starts at block 12 and quart -1 at
        // block -4.
        return qx << 2;
    }

    public int blockY() {
        return qy << 2;
    }

    public int blockZ() {
        return qz << 2;
    }

    public long estimatedBytes() {
        return 48 + 2L * (before.length() + after.length());
    }
}
