/*
 * Runs a TicketWindow with a capacity of 2 over a Tickets callback that records each call. The
 * test checks which chunk tickets are added, refreshed and removed, and that a third distinct
 * chunk is refused.
 */
package dev.mivovex.server.engine.impl;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TicketWindowTest {

    @Test
    void ticketsAreCountedRefreshedAndBounded() {
        List<String> calls = new ArrayList<>();
        TicketWindow window = new TicketWindow(new TicketWindow.Tickets() {
            @Override public void add(int cx, int cz) { calls.add("add " + cx + " " + cz); }

            @Override public void remove(int cx, int cz) { calls.add("remove " + cx + " " + cz); }

            @Override public void refresh(int cx, int cz) { calls.add("refresh " + cx + " " + cz); }
        }, 2);
        long a = ColumnPlan.pack(-3, 7), b = ColumnPlan.pack(1, 1);
        assertTrue(window.hold(a, 0));
        // Holding a again adds no ticket, only a second hold that release must clear.
        assertTrue(window.hold(a, 10));
        assertTrue(window.hold(b, 20));
        assertFalse(window.hold(ColumnPlan.pack(9, 9), 20));
        // Only a, first held at tick 0, is refreshed at REFRESH_TICKS + 5; b, first held at 20, is
        // not.
        window.tick(TicketWindow.REFRESH_TICKS + 5);
        window.release(a);
        window.release(a);
        // A third release after two holds removes nothing more.
        window.release(a);
        assertEquals(List.of("add -3 7", "add 1 1", "refresh -3 7", "remove -3 7"), calls);
        assertEquals(1, window.size());
    }
}
