/*
 * Holds one captured entity. The constructor requires a type and data and rejects non-finite
 * positions and angles. equals, hashCode and toString are overridden because the NBT is held as a
 * byte array, which record defaults would compare and print by identity.
 */
package dev.mivovex.core.entity;

import dev.mivovex.core.BlockPos;

import java.util.Arrays;
import java.util.Objects;

/**
 * An entity captured into a clipboard, ready to be placed elsewhere.
 *
 * @param x        the position, relative to the captured region's min corner
 * @param attached the block a hanging entity hangs on, relative to the same corner, or null
 * @param data     the entity's NBT without identity, position and spawn context ({@link EntityNbt#snapshotData})
 * @param trusted  whether the data came from this server rather than from an upload
 */
public record EntitySnapshot(String typeId, double x, double y, double z, float yaw, float pitch,
                             BlockPos attached, byte[] data, boolean trusted) {

    public EntitySnapshot {
        Objects.requireNonNull(typeId);
        Objects.requireNonNull(data);
        // Rejecting NaN and infinity here keeps the placement maths free of them.
        if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)
                || !Float.isFinite(yaw) || !Float.isFinite(pitch)) {
            throw new IllegalArgumentException("Entity position not finite");
        }
    }

    @Override
    public boolean equals(Object o) {
        // Double.compare and Float.compare treat 0.0 and -0.0 as different values, so snapshots
        // that differ only in that sign are not equal.
        return o instanceof EntitySnapshot s && typeId.equals(s.typeId)
                && Double.compare(x, s.x) == 0 && Double.compare(y, s.y) == 0 && Double.compare(z, s.z) == 0
                && Float.compare(yaw, s.yaw) == 0 && Float.compare(pitch, s.pitch) == 0
                && Objects.equals(attached, s.attached) && Arrays.equals(data, s.data) && trusted == s.trusted;
    }

    @Override
    public int hashCode() {
        return Objects.hash(typeId, x, y, z, yaw, pitch, attached, trusted) * 31 + Arrays.hashCode(data);
    }

    @Override
    public String toString() {
        // Only the data's length is printed, not its bytes.
        return "EntitySnapshot[" + typeId + " at " + x + ", " + y + ", " + z + ", " + data.length + " bytes]";
    }
}
