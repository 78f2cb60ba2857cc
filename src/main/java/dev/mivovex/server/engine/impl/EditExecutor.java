package dev.mivovex.server.engine.impl;

import dev.mivovex.server.config.MivovexConfig;
import dev.mivovex.server.config.UnloadedPolicy;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs edit work on the server thread, a part at a time, within a per-tick time budget. Brush work
 * runs first; the rest of the budget is shared among the lanes by their shares, and what a lane
 * leaves unused goes to the others. Jobs get the chunks they need kept loaded through each world's
 * {@link TicketWindow}.
 *
 * @param <W> the platform's world type
 */
public final class EditExecutor<W> {

    private static final Logger LOG = LoggerFactory.getLogger("mivovex");

    /** @param tickNanos the time edits may take each tick */
    public record Settings(long tickNanos) {

        public static Settings from(MivovexConfig config, boolean dedicated) {
            double millis = dedicated ? config.executor.dedicatedTickMillis : config.executor.integratedTickMillis;
            return new Settings((long) (millis * 1_000_000));
        }
    }

    /**
     * Work on one world's chunks. Before each part the executor holds tickets on the chunks it
     * names; when one is not loaded the job waits for it, or under {@link UnloadedPolicy#REFUSE} is
     * refused.
     */
    public interface Job<W> extends BrushWork {

        W world();

        /** The chunks (packed by {@link ColumnPlan}) the next part reads or writes. */
        long[] chunks();

        UnloadedPolicy unloaded();

        /** A chunk it needs is not loaded and it may not load one: it ends here. */
        void refused();

        @Override
        default void run() {
            while (!runPart(Long.MAX_VALUE)) {
                // until done
            }
        }
    }

    /** A queue of work run in turn, a part each. */
    public static final class Lane {
        private final String name;
        private final ArrayDeque<BrushWork> queue = new ArrayDeque<>();

        public Lane(String name) { this.name = name; }

        public void submit(BrushWork work) { queue.addLast(work); }

        @Override public String toString() { return name; }
    }

    private record Shared(Lane lane, double share) { }

    private final EngineHost<?, W> host;
    private final Settings settings;
    private final Lane brush = new Lane("brush");
    private final Lane jobs = new Lane("jobs");
    private final List<Shared> lanes = new ArrayList<>();
    private final Map<W, TicketWindow> windows = new IdentityHashMap<>();
    /** The chunks each running job holds tickets on. */
    private final Map<Job<W>, LongOpenHashSet> held = new IdentityHashMap<>();

    public EditExecutor(EngineHost<?, W> host, Settings settings) {
        this.host = host;
        this.settings = settings;
    }

    /** Queues a job or other work on the main lane. */
    public void submit(BrushWork work) { jobs.submit(work); }

    /** Queues brush work; it runs ahead of the lanes. */
    public void submitBrush(BrushWork work) { brush.submit(work); }

    /** Adds a lane that gets {@code share} (0-1) of the budget left after brush work. */
    public void addLane(Lane lane, double share) { lanes.add(new Shared(lane, share)); }

    /** Start of the tick: refreshes the chunk tickets. */
    public void tick() {
        int now = host.ticks();
        for (TicketWindow window : windows.values()) window.tick(now);
    }

    /** End of the tick: runs work until the budget is spent. */
    public void endTick() {
        long start = System.nanoTime();
        long deadline = start + settings.tickNanos;
        run(brush, deadline);
        double rest = 1;
        for (Shared s : lanes) rest -= s.share;
        long budget = deadline - System.nanoTime();
        for (Shared s : lanes) run(s.lane, Math.min(deadline, System.nanoTime() + (long) (budget * s.share)));
        run(jobs, Math.min(deadline, System.nanoTime() + (long) (budget * Math.max(0, rest))));
        // What a lane left unused goes to whichever still has work.
        for (Shared s : lanes) run(s.lane, deadline);
        run(jobs, deadline);
    }

    /** Drops the queued work that matches, telling each; returns how many. */
    public int drop(Predicate<? super BrushWork> which) {
        int n = drop(brush, which) + drop(jobs, which);
        for (Shared s : lanes) n += drop(s.lane, which);
        return n;
    }

    /** Drops all work and lets go of every ticket. */
    public void shutdown() {
        drop(work -> true);
        windows.clear();
    }

    private int drop(Lane lane, Predicate<? super BrushWork> which) {
        int n = 0;
        for (Iterator<BrushWork> it = lane.queue.iterator(); it.hasNext();) {
            BrushWork work = it.next();
            if (!which.test(work)) continue;
            it.remove();
            end(work);
            dropped(work);
            n++;
        }
        return n;
    }

    /**
     * Runs the lane's work in turn, a part each, until the deadline or until none can run. A piece
     * that would overrun the deadline waits, unless it is essential and has not run in this call.
     */
    private void run(Lane lane, long deadline) {
        Set<BrushWork> ran = Collections.newSetFromMap(new IdentityHashMap<>());
        int idle = 0;
        while (!lane.queue.isEmpty() && idle < lane.queue.size()) {
            BrushWork work = lane.queue.pollFirst();
            long now = System.nanoTime();
            boolean fits = now < deadline && now + work.nextPieceNanos() <= deadline;
            if (!fits && !(work.essential() && !ran.contains(work))) {
                lane.queue.addLast(work);
                idle++;
                continue;
            }
            if (work instanceof Job<?>) {
                int state = ready(job(work));
                if (state == GONE) continue;
                if (state == WAIT) {
                    lane.queue.addLast(work);
                    idle++;
                    continue;
                }
            }
            idle = 0;
            ran.add(work);
            boolean done;
            try {
                done = work.runPart(deadline);
            } catch (RuntimeException | LinkageError e) {
                LOG.error("Mivovex: edit work in the {} lane failed and was dropped", lane, e);
                end(work);
                dropped(work);
                continue;
            }
            if (done) end(work);
            else lane.queue.addLast(work);
        }
    }

    @SuppressWarnings("unchecked")
    private Job<W> job(BrushWork work) { return (Job<W>) work; }

    private static final int READY = 0, WAIT = 1, GONE = 2;

    /**
     * Whether every chunk the job needs is loaded and held. Missing chunks are ticketed and waited
     * for, or refuse the job under {@link UnloadedPolicy#REFUSE}; a job whose world is gone is dropped.
     */
    private int ready(Job<W> job) {
        W world = job.world();
        if (!host.exists(world)) {
            end(job);
            dropped(job);
            return GONE;
        }
        long[] chunks = job.chunks();
        boolean loaded = true;
        for (long c : chunks) loaded &= host.chunkLoaded(world, ColumnPlan.unpackX(c), ColumnPlan.unpackZ(c));
        if (!loaded && job.unloaded() == UnloadedPolicy.REFUSE) {
            end(job);
            job.refused();
            return GONE;
        }
        TicketWindow window = windows.computeIfAbsent(world, w -> new TicketWindow(host.chunkTickets(w), TicketWindow.CAPACITY));
        LongOpenHashSet mine = held.computeIfAbsent(job, j -> new LongOpenHashSet());
        LongOpenHashSet wanted = new LongOpenHashSet(chunks);
        for (var it = mine.iterator(); it.hasNext();) {
            long c = it.nextLong();
            if (!wanted.contains(c)) {
                window.release(c);
                it.remove();
            }
        }
        int now = host.ticks();
        for (long c : chunks) {
            if (mine.contains(c)) continue;
            if (!window.hold(c, now)) {
                // A window too full for the whole need: let go, so two jobs cannot each hold half.
                release(job);
                return WAIT;
            }
            mine.add(c);
        }
        return loaded ? READY : WAIT;
    }

    /** The work has finished or left the queue: its tickets go. */
    private void end(BrushWork work) {
        if (work instanceof Job<?>) release(job(work));
    }

    private void release(Job<W> job) {
        LongOpenHashSet mine = held.remove(job);
        if (mine == null || mine.isEmpty()) return;
        TicketWindow window = windows.get(job.world());
        if (window == null) return;
        for (long c : mine) window.release(c);
        // An empty window goes, so an unloaded world is not kept reachable.
        if (window.size() == 0) windows.remove(job.world());
    }

    private static void dropped(BrushWork work) {
        try {
            work.dropped();
        } catch (RuntimeException e) {
            LOG.error("Mivovex: dropping edit work failed", e);
        }
    }
}
