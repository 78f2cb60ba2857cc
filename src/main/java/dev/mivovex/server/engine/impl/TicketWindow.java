/*
 * Keeps a count of holders per packed chunk key and turns the first hold and the last release into
 * platform ticket add and remove calls. A new chunk is admitted only while fewer than capacity
 * chunks are held. The since map stores the tick of each ticket's last add or refresh. tick, given
 * the same tick counter as hold, refreshes every ticket at least REFRESH_TICKS old. Every
 * successful hold needs exactly one matching release, or the ticket is never removed.
 */
package dev.mivovex.server.engine.impl;

import it.unimi.dsi.fastutil.longs.Long2IntMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

/**
 * A bounded window of chunk tickets for one world: the chunks running jobs need kept loaded. Each
 * ticket is counted per holder, refreshed before it expires and removed once no job holds it.
 */
public final class TicketWindow {

    /** The platform's tickets of one world. */
    public interface Tickets {
        void add(int cx, int cz);

        void remove(int cx, int cz);

        /** Restarts the ticket's expiry. */
        void refresh(int cx, int cz);
    }

    /** The most chunks held at once. */
    static final int CAPACITY = 1024;

    /** Tickets are refreshed this many ticks after they were added or last refreshed, half their 600-tick life. */
    static final int REFRESH_TICKS = 300;

    /**
     * Platform ticket calls made for this world, always with chunk coordinates unpacked from the
     * long key.
     */
    private final Tickets tickets;
    private final int capacity;
    /**
     * Holder count per chunk; a key is present only while its count is at least 1.
     */
    private final Long2IntOpenHashMap holders = new Long2IntOpenHashMap();
    /**
     * Tick of the last add or refresh, with exactly the same keys as holders.
     */
    private final Long2IntOpenHashMap since = new Long2IntOpenHashMap();

    TicketWindow(Tickets tickets, int capacity) {
        this.tickets = tickets;
        this.capacity = capacity;
    }

    /** One more holder of the chunk's ticket, added when it is the first. False when the window is full. */
    boolean hold(long chunk, int now) {
        // An absent key reads as fastutil's default return value 0, so 0 means nobody holds the
        // chunk yet.
        int held = holders.get(chunk);
        if (held == 0) {
            // A full window refuses only new chunks: with 1024 of 1024 held, a 1025th chunk gets
            // false, but another hold on a held chunk still succeeds.
            if (holders.size() >= capacity) return false;
            tickets.add(ColumnPlan.unpackX(chunk), ColumnPlan.unpackZ(chunk));
            since.put(chunk, now);
        }
        holders.put(chunk, held + 1);
        return true;
    }

    /** One holder less; the ticket goes with the last. */
    void release(long chunk) {
        int held = holders.get(chunk);
        if (held > 1) {
            holders.put(chunk, held - 1);
        } else if (held == 1) {
            // A release of a chunk that was never held finds 0 and does nothing.
            holders.remove(chunk);
            since.remove(chunk);
            tickets.remove(ColumnPlan.unpackX(chunk), ColumnPlan.unpackZ(chunk));
        }
    }

    /** Refreshes the tickets that are due. */
    void tick(int now) {
        for (Long2IntMap.Entry e : since.long2IntEntrySet()) {
            // Example: added at tick 100, the ticket is skipped at 399 and refreshed at 400, since
            // 400 - 100 = 300.
            if (now - e.getIntValue() >= REFRESH_TICKS) {
                tickets.refresh(ColumnPlan.unpackX(e.getLongKey()), ColumnPlan.unpackZ(e.getLongKey()));
                // Restarts the wait from now, so the next refresh comes REFRESH_TICKS later.
                e.setValue(now);
            }
        }
    }

    int size() { return holders.size(); }
}
