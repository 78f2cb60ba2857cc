package dev.mivovex.server.engine.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.mivovex.server.config.UnloadedPolicy;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class EditExecutorTest {

    final List<String> tickets = new ArrayList<>();
    final LongOpenHashSet loaded = new LongOpenHashSet();
    int ticks;

    final TicketWindow.Tickets log = new TicketWindow.Tickets() {
        public void add(int cx, int cz) { tickets.add("add " + cx + " " + cz); }
        public void remove(int cx, int cz) { tickets.add("remove " + cx + " " + cz); }
        public void refresh(int cx, int cz) { tickets.add("refresh " + cx + " " + cz); }
    };

    /** Only what the executor asks of its host. */
    @SuppressWarnings("unchecked")
    final EngineHost<Object, String> host = (EngineHost<Object, String>) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[] {EngineHost.class}, (proxy, m, args) -> switch (m.getName()) {
                case "ticks" -> ticks;
                case "exists" -> !"gone".equals(args[0]);
                case "chunkLoaded" -> loaded.contains(ColumnPlan.pack((int) args[1], (int) args[2]));
                case "chunkTickets" -> log;
                default -> throw new UnsupportedOperationException(m.getName());
            });

    static final long MS = 1_000_000;

    /** Work that takes parts until it has run {@code parts} of them, noting each deadline. */
    static class Work implements EditExecutor.Job<String> {
        final String world;
        final UnloadedPolicy policy;
        final List<Long> deadlines = new ArrayList<>(), spans = new ArrayList<>();
        int parts;
        boolean refused, dropped, essential;
        long cost;

        Work(String world, UnloadedPolicy policy, int parts) {
            this.world = world;
            this.policy = policy;
            this.parts = parts;
        }

        public boolean runPart(long deadline) {
            deadlines.add(deadline);
            spans.add(deadline - System.nanoTime());
            return --parts <= 0;
        }

        public String world() { return world; }
        public long[] chunks() { return new long[] {ColumnPlan.pack(1, -2)}; }
        public UnloadedPolicy unloaded() { return policy; }
        public void refused() { refused = true; }
        public void dropped() { dropped = true; }
        public boolean essential() { return essential; }
        public long nextPieceNanos() { return cost; }
    }

    @Test
    void lanesShareTheTickBudgetAndBrushWorkIsAdmittedByCost() {
        loaded.add(ColumnPlan.pack(1, -2));
        EditExecutor<String> executor = new EditExecutor<>(host, new EditExecutor.Settings(40 * MS));
        EditExecutor.Lane scatter = new EditExecutor.Lane("scatter");
        executor.addLane(scatter, 0.25);
        Work job = new Work("w", UnloadedPolicy.LOAD, Integer.MAX_VALUE), planned = new Work("w", UnloadedPolicy.LOAD, Integer.MAX_VALUE);
        Work costly = new Work("w", UnloadedPolicy.LOAD, 1), urgent = new Work("w", UnloadedPolicy.LOAD, 1);
        costly.cost = urgent.cost = 1000 * MS;
        urgent.essential = true;
        executor.submit(job);
        scatter.submit(planned);
        executor.submitBrush(costly);
        executor.submitBrush(urgent);
        long start = System.nanoTime();
        executor.endTick();
        long end = System.nanoTime();
        // Too costly for the budget unless essential.
        assertTrue(costly.deadlines.isEmpty());
        assertEquals(1, urgent.deadlines.size());
        // The scatter lane first gets its quarter, the job lane the rest; no deadline passes the budget.
        long quarter = planned.spans.getFirst();
        assertTrue(quarter <= 10 * MS);
        assertTrue(job.spans.getFirst() >= 2 * quarter);
        for (Work w : List.of(job, planned)) for (long d : w.deadlines) assertTrue(d <= start + 41 * MS);
        assertTrue(end - start >= 40 * MS);
        assertEquals(1, executor.drop(w -> w == job));
        assertTrue(job.dropped);
        // The scatter work still holds the chunk; the ticket goes with the last holder.
        assertEquals("add 1 -2", tickets.getLast());
        executor.shutdown();
        assertEquals("remove 1 -2", tickets.getLast());
    }

    @Test
    void unloadedChunksAreTicketedAndWaitedForOrRefuse() {
        EditExecutor<String> executor = new EditExecutor<>(host, new EditExecutor.Settings(5 * MS));
        Work refusing = new Work("w", UnloadedPolicy.REFUSE, 1), loading = new Work("w", UnloadedPolicy.LOAD, 1);
        executor.submit(refusing);
        executor.submit(loading);
        executor.endTick();
        assertTrue(refusing.refused);
        assertTrue(loading.deadlines.isEmpty());
        assertEquals(List.of("add 1 -2"), tickets);
        ticks = TicketWindow.REFRESH_TICKS;
        executor.tick();
        assertEquals("refresh 1 -2", tickets.getLast());
        loaded.add(ColumnPlan.pack(1, -2));
        executor.endTick();
        assertEquals(1, loading.deadlines.size());
        assertEquals("remove 1 -2", tickets.getLast());
        assertEquals(0, executor.drop(w -> true));
        // A job whose world went away is dropped.
        Work orphan = new Work("gone", UnloadedPolicy.LOAD, 1);
        executor.submit(orphan);
        executor.endTick();
        assertTrue(orphan.dropped);
    }

    @Test
    void theWindowCountsHoldersAndStaysBounded() {
        TicketWindow window = new TicketWindow(log, 1);
        assertTrue(window.hold(7, 0));
        assertTrue(window.hold(7, 0));
        assertFalse(window.hold(8, 0));
        window.release(7);
        assertEquals(1, tickets.size());
        window.release(7);
        assertEquals(List.of("add 7 0", "remove 7 0"), tickets);
        assertEquals(0, window.size());
    }
}
