package dev.mivovex.core.history;

import java.util.Objects;
import java.util.UUID;

/**
 * How one entity changed across a commit. Either side may be absent: a command
 * spawning a piglet is an {@code after} with no {@code before}.
 */
public record EntityChange(UUID id, EntityState before, EntityState after) {

    public EntityChange {
        Objects.requireNonNull(id);
    }

    /** @return whether the entity ended exactly as it started. */
    public boolean unchanged() {
        // Two absent sides count as unchanged too.
        return Objects.equals(before, after);
    }

    /** The state a walk expects before stepping this change: the target's mirror image. */
    public EntityState expected(boolean redo) {
        // Redo expects before and undo expects after: always the side opposite the target.
        return redo ? before : after;
    }

    /** The state this change targets. */
    public EntityState target(boolean redo) {
        return redo ? after : before;
    }

    /** @return the side that exists, after preferred. */
    public EntityState any() {
        // Null only when both sides are absent.
        return after != null ? after : before;
    }

    /** The change's approximate heap cost in bytes. */
    public long estimatedBytes() {
        return 48
                + (before == null ? 0 : before.estimatedBytes())
                + (after == null ? 0 : after.estimatedBytes());
    }
}
