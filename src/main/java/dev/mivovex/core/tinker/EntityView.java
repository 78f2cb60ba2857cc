/*
 * Holds a snapshot of one entity's editable attributes after an edit.
 */
package dev.mivovex.core.tinker;

import java.util.Set;
import java.util.UUID;

/**
 * An entity's editable attributes, as they are after a tinker edit.
 *
 * @param name the custom name, or null when it has none
 */
public record EntityView(UUID id, String typeId, double x, double y, double z, float yaw, float pitch,
                         String name, boolean nameVisible, Set<EntityEdit.Flag> flags) {

    public EntityView {
        // Copied so later changes to the caller's set cannot reach the view; the copy also refuses
        // a null set or null flags.
        flags = Set.copyOf(flags);
    }
}
