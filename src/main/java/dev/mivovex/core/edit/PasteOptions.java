package dev.mivovex.core.edit;

import java.util.Objects;

/**
 * Paste options.
 *
 * @param includeAir paste source air as a write (it clears);
 *                   when false, source air is a no-op ("masked paste")
 * @param physics    run physics on the result
 * @param entities   also paste the clipboard's entities
 * @param into       where the paste lands:
 *                   {@link Into#EVERYTHING everything}, {@link Into#EXISTING
 *                   over what's there} or {@link Into#AIR only into air}
 * @param biomes     also paste the clipboard's biomes
 */
public record PasteOptions(
        boolean includeAir, boolean physics, boolean entities, Into into,
        boolean biomes) {
    /** Where a paste may write. */
    public enum Into { EVERYTHING, EXISTING, AIR }

    public PasteOptions {
        // Every constructor funnels here, so a null into-mode is always rejected.
        Objects.requireNonNull(into);
    }

    public PasteOptions(boolean includeAir, boolean physics, boolean entities,
            Into into) {
        // Biomes default off.
        this(includeAir, physics, entities, into, false);
    }

    public PasteOptions(boolean includeAir, boolean physics, boolean entities) {
        // Writes everywhere by default.
        this(includeAir, physics, entities, Into.EVERYTHING);
    }

    public PasteOptions(boolean includeAir, boolean physics) {
        // Entities default on.
        this(includeAir, physics, true, Into.EVERYTHING);
    }

    /** Copy with a different into-mode. */
    public PasteOptions withInto(Into into) {
        // The record is immutable; this copies every other field unchanged.
        return new PasteOptions(includeAir, physics, entities, into, biomes);
    }

    /** Copies with the biome stamp set. */
    public PasteOptions withBiomes(boolean biomes) {
        // Keeps the into-mode and all other fields.
        return new PasteOptions(includeAir, physics, entities, into, biomes);
    }

    /**
     * The paste defaults: everything, no air, no physics, entities on, biomes off.
     */
    public static final PasteOptions DEFAULT =
            new PasteOptions(false, false, true, Into.EVERYTHING);
}
