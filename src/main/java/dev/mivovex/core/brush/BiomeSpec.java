package dev.mivovex.core.brush;

import dev.mivovex.core.NamespacedId;

/**
 * What to write into the biome grid.
 *
 * @param biomeId           namespaced biome id, checked as a {@link NamespacedId} at construction
 * @param columns           {@code true} stamps whole columns within the brush's footprint in the
 *                          plane, rather than the cells inside the brush volume
 */
public record BiomeSpec(String biomeId, boolean columns) {
    public BiomeSpec {
        // Built only so its construction checks the id; the instance is discarded.
        new NamespacedId(biomeId);
    }
}
