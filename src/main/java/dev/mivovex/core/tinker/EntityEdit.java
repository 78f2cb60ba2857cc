/*
 * Describes one edit to an entity as one of three immutable records: a custom name, one on/off
 * flag, or a new position and facing. Each record checks its values when built, so any edit that
 * exists holds usable values.
 */
package dev.mivovex.core.tinker;

/**
 * One attribute edit applied to a single entity.
 */
public sealed interface EntityEdit {

    /** The on/off attributes an edit may set. */
    enum Flag {
        GLOWING,
        NO_GRAVITY,
        SILENT,
        INVULNERABLE,
        NO_AI,
        INVISIBLE
    }

    /** Sets the custom name; null removes it. */
    record Name(String name, boolean visible) implements EntityEdit {

        public static final int MAX_LENGTH = 256;

        public Name {
            // A null name is allowed, since it removes the name; only a length over MAX_LENGTH
            // throws.
            if (name != null && name.length() > MAX_LENGTH) {
                throw new IllegalArgumentException("Entity name longer than " + MAX_LENGTH);
            }
        }
    }

    /** Turns one flag on or off. */
    record Toggle(Flag flag, boolean on) implements EntityEdit {

        public Toggle {
            if (flag == null) {
                throw new IllegalArgumentException("No flag");
            }
        }
    }

    /** Moves and turns the entity. */
    record Move(double x, double y, double z, float yaw, float pitch) implements EntityEdit {

        public Move {
            // NaN and infinities in any coordinate or angle throw; the angles are not limited to
            // any range.
            if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)
                    || !Float.isFinite(yaw) || !Float.isFinite(pitch)) {
                throw new IllegalArgumentException("Entity position not finite");
            }
        }
    }
}
