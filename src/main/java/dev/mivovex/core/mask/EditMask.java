/*
 * Holds the mask's entries and the side they read from. The entries are copied into an
 * unmodifiable list.
 */
package dev.mivovex.core.mask;

import java.util.List;
import java.util.Objects;

/** The user's global mask: entries that must all hold, on the side they read; off when empty. */
public record EditMask(List<MaskEntry> entries, MaskSide side) {

    public static final EditMask OFF = new EditMask(List.of(), MaskSide.DESTINATION);

    public EditMask {
        entries = List.copyOf(entries);
        Objects.requireNonNull(side);
    }

    /**
     * Only the entries decide this, so the side of an empty mask is irrelevant.
     */
    public boolean isOff() {
        return entries.isEmpty();
    }
}
