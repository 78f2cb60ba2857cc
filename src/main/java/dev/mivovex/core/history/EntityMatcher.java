/*
 * Decides whether two entity states are equivalent. The types must match, and byte-identical NBT
 * matches at once. Otherwise both NBTs are parsed, the ignored keys are stripped through
 * EntityNbt.remove, and what remains is compared. One shared instance holds the volatile key set.
 */
package dev.mivovex.core.history;

import dev.mivovex.core.entity.EntityNbt;
import dev.mivovex.core.nbt.NbtIo;
import dev.mivovex.core.nbt.NbtLimits;

import java.io.IOException;
import java.util.Arrays;
import java.util.Set;

/**
 * Compares two entity states while ignoring NBT keys that change by themselves (age, motion and
 * the like), so a touch that changed nothing real records no edit.
 */
public final class EntityMatcher {

    /**
     * Set.of gives an immutable set, so this single instance can be handed to every caller.
     */
    private static final EntityMatcher IGNORING_VOLATILE = new EntityMatcher(Set.of(
            "Motion", "FallDistance", "Fire", "Air", "OnGround", "PortalCooldown", "TicksFrozen", "Age",
            "HurtTime", "HurtByTimestamp", "DeathTime", "Brain", "Spigot.ticksLived"));

    private final Set<String> ignored;

    private EntityMatcher(Set<String> ignored) {
        this.ignored = ignored;
    }

    public static EntityMatcher ignoringVolatile() {
        return IGNORING_VOLATILE;
    }

    /** Whether the states differ in nothing but ignored keys, riders included. */
    public boolean matches(EntityState a, EntityState b) {
        if (!a.typeId().equals(b.typeId())) {
            return false;
        }
        // Equal bytes need no parsing, and with this shortcut equal but unreadable bytes still
        // count as a match.
        if (Arrays.equals(a.nbt(), b.nbt())) {
            return true;
        }
        try {
            // Both sides are parsed under the block-entity size limits. States that differ only in
            // ignored keys therefore compare equal.
            return EntityNbt.remove(NbtIo.fromBytes(a.nbt(), NbtLimits.BLOCK_ENTITY), ignored::contains)
                    .equals(EntityNbt.remove(NbtIo.fromBytes(b.nbt(), NbtLimits.BLOCK_ENTITY), ignored::contains));
        } catch (IOException unreadable) {
            // Bytes that differ and cannot be compared count as a change.
            return false;
        }
    }
}
