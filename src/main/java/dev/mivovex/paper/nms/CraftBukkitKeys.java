package dev.mivovex.paper.nms;

import dev.mivovex.core.entity.EntityNbt;

import java.util.Map;

import net.minecraft.nbt.CompoundTag;

/**
 * CraftBukkit's own NBT keys on saved entities, and which of them are stripped.
 */
public final class CraftBukkitKeys {

    /**
     * Keys CraftBukkit adds to saved entities that {@link #strip} removes, each with what it
     * records.
     */
    public static final Map<String, String> STRIPPED = Map.of(
            "WorldUUIDMost", "the world the entity was saved in (with WorldUUIDLeast); a copy lands in another place",
            "WorldUUIDLeast", "the world the entity was saved in (with WorldUUIDMost)",
            "Spigot.ticksLived", "the entity's age in ticks, which grows every tick by itself");

    private CraftBukkitKeys() {
    }

    /**
     * Whether strip removes this key; the test is membership in STRIPPED.
     */
    public static boolean stripped(String key) {
        return STRIPPED.containsKey(key);
    }

    /**
     * Spawn-context keys come from EntityNbt and are separate from STRIPPED, so strip leaves them
     * in place.
     */
    public static boolean spawnContext(String key) {
        return EntityNbt.SPAWN_CONTEXT_KEYS.contains(key);
    }

    /** The entity tag with CraftBukkit's stranded keys removed. */
    public static CompoundTag strip(CompoundTag entity) {
        // Mutates the given tag in place and returns that same instance. A key the tag lacks is
        // simply skipped.
        for (var key : STRIPPED.keySet()) {
            entity.remove(key);
        }
        return entity;
    }
}
