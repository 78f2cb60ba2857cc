package dev.mivovex.server.net;

import dev.mivovex.protocol.v2.S2C;

/**
 * Undo/redo availability for a player's history.
 */
public interface HistoryView<P> {

    /**
     * The player's current undo/redo availability, in protocol v2 form.
     */
    S2C.HistoryState historyState(P player);
}
