/*
 * Maps a fill or biome fill to the cuboid of its box; a paste has no region here and is rejected.
 */
package dev.mivovex.core.edit;

import dev.mivovex.core.region.Region;

/** The cells an operation covers. */
public final class OpRegions {

    private OpRegions() {}

    /** @throws IllegalArgumentException for a paste, whose cells come from its source */
    public static Region region(OpSpec op) {
        return switch (op) {
            case OpSpec.Fill f -> new Region.Cuboid(f.box());
            case OpSpec.BiomeFill f -> new Region.Cuboid(f.box());
            case OpSpec.PasteMany p -> throw new IllegalArgumentException("A paste covers no single region");
        };
    }
}
