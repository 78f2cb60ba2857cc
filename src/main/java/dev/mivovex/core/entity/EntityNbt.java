/*
 * Strips from an entity's NBT the keys that tie it to one identity, position or spawn, so the
 * entity can be recreated elsewhere. snapshotData works on a copy, while remove changes the
 * compound it is given and goes down through the Passengers list so that riders lose the same
 * keys.
 */
package dev.mivovex.core.entity;

import dev.mivovex.core.nbt.NbtCompound;

import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Which keys of an entity's NBT tie it to one spot, one identity or one spawn, and the portable
 * part that is left without them.
 */
public final class EntityNbt {

    /** Where and why the server first spawned the entity. */
    public static final Set<String> SPAWN_CONTEXT_KEYS = Set.of(
            "Paper.Origin", "Paper.OriginWorld", "Paper.SpawnReason", "Paper.FromMobSpawner");

    /** The identity and the position: a placed copy gets its own. */
    static final Set<String> PLACE_KEYS = Set.of(
            "UUID", "UUIDMost", "UUIDLeast", "Pos", "Motion", "Rotation", "TileX", "TileY", "TileZ");

    private EntityNbt() {
    }

    /** A copy of the entity NBT without identity, position and spawn context, riders included. */
    public static NbtCompound snapshotData(NbtCompound entityNbt) {
        NbtCompound out = entityNbt.copy();
        // Removal works on the copy, so the compound passed in is left alone by this step.
        remove(out, key -> PLACE_KEYS.contains(key) || SPAWN_CONTEXT_KEYS.contains(key));
        return out;
    }

    /** Removes the keys from the entity NBT and from its riders' NBT, in place. */
    public static NbtCompound remove(NbtCompound nbt, Predicate<String> keys) {
        nbt.keys().removeIf(keys);
        // A null list means the entity has no riders.
        List<Object> riders = nbt.getList("Passengers");
        if (riders != null) {
            for (Object rider : riders) {
                // Entries of Passengers that are not compounds are passed over.
                if (rider instanceof NbtCompound c) {
                    remove(c, keys);
                }
            }
        }
        return nbt;
    }
}
