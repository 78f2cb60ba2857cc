/*
 * Checks that the volatile-ignoring matcher counts entities as equal when only age, motion and a
 * passenger's fire differ. Entities must count as different when the custom name or the type id
 * differs.
 */
package dev.mivovex.core.history;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.mivovex.core.nbt.NbtCompound;
import dev.mivovex.core.nbt.NbtIo;

import java.util.List;

import org.junit.jupiter.api.Test;

class EntityMatcherTest {

    /**
     * A nested passenger puts a volatile key below the top level of the NBT.
     */
    static EntityState stand(int age, double motion, String name, int riderFire) {
        NbtCompound rider = new NbtCompound().put("id", "test:bat").put("Fire", (short) riderFire);
        NbtCompound nbt = new NbtCompound().put("Age", age).put("Motion", List.of(0.0, motion, 0.0))
                .put("CustomName", name).put("Passengers", List.of(rider));
        return new EntityState("test:armor_stand", 1, 2, 3, NbtIo.toBytes(nbt));
    }

    @Test
    void onlyRealChangesCount() {
        EntityMatcher matcher = EntityMatcher.ignoringVolatile();
        assertTrue(matcher.matches(stand(1, 0, "a", 0), stand(40, -0.08, "a", 5)));
        assertFalse(matcher.matches(stand(1, 0, "a", 0), stand(1, 0, "b", 0)));
        EntityState other = stand(1, 0, "a", 0);
        // Identical NBT bytes under another type id must not match.
        assertFalse(matcher.matches(other, new EntityState("test:pig", 1, 2, 3, other.nbt())));
    }
}
