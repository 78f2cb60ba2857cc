/*
 * Record of one history step that rejects a null label, world or record and adds up a rough heap
 * cost.
 */
package dev.mivovex.core.history;

import java.util.Objects;

/**
 * One undo or redo step of a player.
 *
 * @param id      the step's number, rising within a player's history (also its name on disk)
 * @param label   what the player sees, e.g. "Fill"
 * @param world   the key of the world the step applies to
 * @param created when the step was made, in epoch milliseconds
 * @param record  what the step changed
 */
public record HistoryEntry(long id, String label, String world, long created, EditRecord record) {

    public HistoryEntry {
        Objects.requireNonNull(label);
        Objects.requireNonNull(world);
        Objects.requireNonNull(record);
    }

    /** The entry's approximate heap cost in bytes. */
    public long estimatedBytes() {
        // E.g. label "Fill" and world "overworld" with a record estimated at 1000 bytes give 48 +
        // 2 × 13 + 1000 = 1074.
        return 48 + 2L * (label.length() + world.length()) + record.estimatedBytes();
    }
}
