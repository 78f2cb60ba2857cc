/*
 * Checks on construction that type and NBT are present, that the position is finite and that the
 * NBT is at most 8 MiB. It overrides equals, hashCode and toString so the NBT array is compared by
 * content and shown only by its length.
 */
package dev.mivovex.core.history;

import java.util.Arrays;
import java.util.Objects;

/**
 * The absolute, serialised state of one entity, as undo and redo put it back: its type, its
 * position and its whole NBT.
 */
public record EntityState(String typeId, double x, double y, double z, byte[] nbt) {

    /** The largest NBT one state may carry. */
    public static final int MAX_NBT_BYTES = 8 << 20;

    public EntityState {
        Objects.requireNonNull(typeId);
        Objects.requireNonNull(nbt);
        if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) {
            throw new IllegalArgumentException("Entity position not finite");
        }
        if (nbt.length > MAX_NBT_BYTES) {
            throw new IllegalArgumentException("Entity NBT of " + nbt.length + " bytes is too large");
        }
    }

    /** The state's approximate heap cost in bytes. */
    public long estimatedBytes() {
        // A fixed 64 bytes, plus two per type character, plus the NBT; e.g. a 16-character id with
        // 1000 NBT bytes counts 64 + 32 + 1000 = 1096.
        return 64 + 2L * typeId.length() + nbt.length;
    }

    @Override
    public boolean equals(Object o) {
        // Double.compare treats 0.0 and -0.0 as different; NaN cannot reach this point because the
        // constructor rejects it.
        return o instanceof EntityState s && typeId.equals(s.typeId)
                && Double.compare(x, s.x) == 0 && Double.compare(y, s.y) == 0 && Double.compare(z, s.z) == 0
                && Arrays.equals(nbt, s.nbt);
    }

    @Override
    public int hashCode() {
        return Objects.hash(typeId, x, y, z) * 31 + Arrays.hashCode(nbt);
    }

    @Override
    public String toString() {
        return "EntityState[" + typeId + " at " + x + ", " + y + ", " + z + ", " + nbt.length + " NBT bytes]";
    }
}
