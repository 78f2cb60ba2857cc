/*
 * Paints one brush stroke across many runs on the brush lane. add queues dabs tagged with their
 * batch and whether each ends it, and runPart takes them one at a time. Each dab is expanded into
 * its symmetry images, then either stamps biomes directly or is planned and written section by
 * section until the deadline; the planner and plan are kept between calls. Finished batches are
 * reported through the sink and refused ones are corrected on clients. end or dropped leads to
 * close, which sweeps unsupported decorations, finishes the writer and closes the undo step.
 */
package dev.mivovex.server.engine.impl;

import dev.mivovex.core.BlockPos;
import dev.mivovex.core.Box;
import dev.mivovex.core.brush.BrushKernel;
import dev.mivovex.core.brush.BrushKernels;
import dev.mivovex.core.brush.BrushSpec;
import dev.mivovex.core.brush.BrushTool;
import dev.mivovex.core.brush.CellSink;
import dev.mivovex.core.brush.Dab;
import dev.mivovex.core.brush.PlannedStep;
import dev.mivovex.core.brush.StepTooLargeException;
import dev.mivovex.core.brush.StrokeState;
import dev.mivovex.core.brush.SymmetricStep;
import dev.mivovex.core.buffer.BlockBuffer;
import dev.mivovex.core.buffer.BlockEntityData;
import dev.mivovex.core.buffer.SectionBuffer;
import dev.mivovex.core.world.WorldReader;
import dev.mivovex.protocol.v2.RejectReason;
import dev.mivovex.server.platform.ClientUpdates;
import dev.mivovex.server.platform.WorldEntities;
import dev.mivovex.server.platform.WorldWriter;
import dev.mivovex.server.platform.WriteOptions;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayDeque;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * One brush stroke: its dabs are stepped in order (a dab and its symmetry images per step), each
 * step planned and painted a part at a time on the brush lane, all of it one undo step.
 */
final class StrokeWork<W> implements BrushWork {

    /** What the stroke tells the service. */
    interface Sink {
        /** Every dab of batch {@code seq} is painted. */
        void applied(int seq);

        /**
         * Batch seq was refused for the given reason; runPart sends TOO_LARGE when a step throws
         * StepTooLargeException.
         */
        void refused(int seq, RejectReason reason);

        /** The stroke ended and its undo step is closed. */
        void closed();
    }

    /**
     * last marks the final dab of its batch, the point at which the batch is reported applied.
     */
    private record Pending(int seq, Dab dab, boolean last) { }

    /**
     * id is this work's own random id, returned as its owner; player is the stroking player's id,
     * used in the write options.
     */
    final UUID id = UUID.randomUUID(), player;
    final int strokeId;
    final W world;
    private final BrushSpec spec;
    private final EngineHost<?, W> host;
    private final Function<Box, PermitSource> permits;
    private final HistoryService.Open step;
    private final Sink sink;
    private final ClientUpdates clients;
    private final BrushKernel kernel;
    /**
     * Carried through every step of the stroke, handed to the planner and the kernel.
     */
    private final StrokeState state = new StrokeState();
    private final ArrayDeque<Pending> pending = new ArrayDeque<>();
    private final EntityWork.InWorld inWorld;
    /**
     * Cell cap from the host's configured limits, passed to every step's planner.
     */
    private final long maxCells;
    final Recorder rec = new Recorder();
    /** The sections the batch being painted wrote; if it is refused or dropped they go out again as a correction. */
    private final LongOpenHashSet batch = new LongOpenHashSet();
    private WorldWriter writer;
    private WorldReader reader;
    private Pending current;
    /**
     * planner and planned hold the current step between runPart calls, so a deadline can stop it
     * midway and the next call resumes where it stopped.
     */
    private PlannedStep.Planner planner;
    private PlannedStep planned;
    /**
     * queued is true while the work sits with the executor; ending means no more dabs will come;
     * closed makes close run only once.
     */
    private boolean queued, ending, closed;

    StrokeWork(EngineHost<?, W> host, UUID player, int strokeId, BrushSpec spec, W world,
            Function<Box, PermitSource> permits, HistoryService.Open step, ClientUpdates clients, Sink sink) {
        this.host = host;
        this.player = player;
        this.strokeId = strokeId;
        this.spec = spec;
        this.world = world;
        this.permits = permits;
        this.step = step;
        this.clients = clients;
        this.sink = sink;
        this.kernel = BrushKernels.forTool(spec.tool());
        this.maxCells = host.config().limits.maxCells;
        Box clip = spec.clip();
        // A cell is in the world when it lies within build height, inside the world border and, if
        // the spec has a clip box, inside that box.
        this.inWorld = (x, y, z) -> host.inBuildLimit(world, x, y, z) && host.insideBorder(world, x, z)
                && (clip == null || clip.contains(x, y, z));
    }

    /**
     * Lower-cases the tool name and raises its first letter, so BIOME becomes "Biome brush".
     */
    static String label(BrushTool tool) {
        String name = tool.name().toLowerCase();
        return Character.toUpperCase(name.charAt(0)) + name.substring(1) + " brush";
    }

    /** Queues a batch of dabs; returns whether the stroke must be (re)submitted to the executor. */
    boolean add(int seq, List<Dab> dabs) {
        // Dabs are queued even when the stroke is already queued; only an idle stroke that got new
        // dabs needs to be submitted again. An empty batch queues nothing and so is never reported
        // applied.
        for (int i = 0; i < dabs.size(); i++) pending.add(new Pending(seq, dabs.get(i), i == dabs.size() - 1));
        if (queued || dabs.isEmpty()) return false;
        queued = true;
        return true;
    }

    /** No more dabs: the stroke closes once what is queued is painted. */
    void end() {
        // If the work is queued, runPart closes the stroke when it drains the queue; otherwise it
        // closes now.
        ending = true;
        if (!queued) close();
    }

    @Override public UUID owner() { return id; }

    @Override public void run() {
        // Repeats runPart with no deadline until it reports the queue drained.
        while (!runPart(Long.MAX_VALUE)) {
            // until done
        }
    }

    @Override
    public boolean runPart(long deadline) {
        while (true) {
            if (current == null) {
                // With the queue empty, the work is no longer queued and, if end was called, the
                // stroke closes.
                current = pending.poll();
                if (current == null) {
                    queued = false;
                    if (ending) close();
                    return true;
                }
                start(current);
            }
            try {
                // false means the deadline came mid-step; current, planner and planned stay as
                // they are for the next call.
                if (!advance(deadline)) return false;
                if (current.last) {
                    // Only the last dab of a batch reports it, and from then on its sections no
                    // longer need correction.
                    sink.applied(current.seq);
                    batch.clear();
                }
            } catch (StepTooLargeException e) {
                // The batch is refused at this dab, and the sections its earlier dabs wrote go out
                // again as corrections.
                sink.refused(current.seq, RejectReason.TOO_LARGE);
                correct();
            }
            current = null;
            planner = null;
            planned = null;
            // The deadline is checked between steps. With dabs still waiting, false is returned so
            // the work runs again; otherwise it finishes idle and closes if ending.
            if (System.nanoTime() >= deadline) return pending.isEmpty() && finishIdle();
        }
    }

    private boolean finishIdle() {
        queued = false;
        if (ending) close();
        return true;
    }

    @Override
    public void dropped() {
        // The batch in progress is corrected, queued dabs are discarded, and the stroke closes
        // keeping what it already wrote.
        correct();
        pending.clear();
        queued = false;
        close();
    }

    private void start(Pending p) {
        // Symmetry images are computed with the world reader, and all of them are painted as one
        // step.
        List<Dab> dabs = SymmetricStep.of(spec, p.dab, reader()).dabs();
        if (spec.tool() == BrushTool.BIOME) {
            biomes(dabs);
            return;
        }
        // Only builds the planner; planning happens over later advance calls.
        planner = PlannedStep.planner(kernel, spec, dabs, state, reader(), null, maxCells);
    }

    /** Biome steps are written as the kernel stamps them. */
    private void biomes(List<Dab> dabs) {
        // Each dab is widened by the radius plus 4 blocks to bound the biome box; radius 5 at x
        // 100 covers x 91 to 109.
        int r = spec.radius() + 4;
        int x1 = Integer.MAX_VALUE, z1 = Integer.MAX_VALUE, x2 = Integer.MIN_VALUE, z2 = Integer.MIN_VALUE;
        for (Dab d : dabs) {
            x1 = Math.min(x1, d.blockX() - r);
            z1 = Math.min(z1, d.blockZ() - r);
            x2 = Math.max(x2, d.blockX() + r);
            z2 = Math.max(z2, d.blockZ() + r);
        }
        int bottom = host.bottomY(world), top = host.topY(world);
        // The box spans the full world height, bottom to top minus 1, before BiomeWork.quarts
        // converts it.
        Box box = BiomeWork.quarts(new Box(new BlockPos(x1, bottom, z1), new BlockPos(x2, top - 1, z2)), bottom, top);
        BiomeWork.Context ctx = new BiomeWork.Context(host.biomes(world), permits.apply(box), rec, inWorld, box);
        // Block cells the kernel emits are ignored; only biome writes are passed to ctx, which was
        // built with the permits and the in-world test.
        kernel.applyStep(spec, dabs, state, reader(), new CellSink() {
            @Override public void set(int x, int y, int z, int handle) { }
            @Override public void biome(int qx, int qy, int qz, String biomeId) { ctx.write(qx, qy, qz, biomeId); }
        });
        ctx.biomes.flush();
        // Biome counts join the stroke's record, with protected quarts counted as protected cells.
        rec.changed += ctx.changed;
        rec.protectedCells += ctx.protectedQuarts;
        step.update(rec.record());
    }

    /** Plans and paints the current step until the deadline; true once it is done. */
    private boolean advance(long deadline) {
        // A biome step sets no planner, so it is already done.
        if (planner == null) return true;
        if (planned == null) {
            // Planning may span several runs; the step is taken only once the planner finishes.
            if (!planner.advance(deadline)) return false;
            planned = planner.step();
        }
        while (!planned.done()) {
            if (System.nanoTime() >= deadline) return false;
            // Permits are fetched for each part's own area.
            PermitSource allowed = permits.apply(planned.nextArea());
            BlockBuffer cells = new BlockBuffer();
            planned.runNext(reader(), new CellSink() {
                @Override public void set(int x, int y, int z, int handle) { cells.set(x, y, z, handle); }
                @Override public void set(int x, int y, int z, int handle, BlockEntityData tile) {
                    cells.set(x, y, z, handle);
                    cells.setTile(x, y, z, tile);
                }
            });
            for (Long2ObjectMap.Entry<SectionBuffer> e : cells.sections().long2ObjectEntrySet()) {
                long key = e.getLongKey();
                int cx = BlockBuffer.keyX(key), cz = BlockBuffer.keyZ(key);
                // Protected count before this section, used to tell whether this write refused any
                // cell.
                long refused = rec.protectedCells;
                // Writes one section under its chunk's permit and the in-world test. A positive
                // count means cells changed, so the section is relit and kept for possible
                // correction.
                boolean wrote = rec.write(writer(), key, e.getValue(), allowed.chunk(cx, cz), inWorld) > 0;
                if (wrote) {
                    host.relightSection(world, cx, BlockBuffer.keyY(key), cz);
                    batch.add(key);
                }
                // Cells the drawer predicted and the server refused make the section a correction.
                if (clients != null && (wrote || rec.protectedCells > refused)) clients.flush(key, rec.protectedCells > refused);
            }
            // The undo record is updated after every part, so it is current whenever a deadline
            // stops the work.
            step.update(rec.record());
        }
        return true;
    }

    /** The drawer takes back a refused or dropped batch, so what it wrote goes out again to all. */
    private void correct() {
        // With no client updates there is nothing to resend, but the batch is still cleared.
        if (clients != null) for (long key : batch) clients.flush(key, true);
        batch.clear();
    }

    private void close() {
        if (closed) return;
        closed = true;
        // finally makes sure the undo step is closed and the sink told even if the sweep or
        // finishing the writer throws.
        try {
            sweep(host.entities(world));
            // writer is null when nothing was ever written, since it is created on first use.
            if (writer != null) writer.finish();
        } finally {
            step.update(rec.record());
            step.close();
            sink.closed();
        }
    }

    /** Decorations whose support the stroke took away go, recorded in its step. */
    private <E> void sweep(WorldEntities<E> entities) {
        // Nothing to sweep when the world has no entity access or the stroke wrote no cells.
        if (entities == null || rec.written.isEmpty()) return;
        // Permits cover the bounds HangingSupport derives from the written cells.
        HangingSupport.sweep(entities, new WriteOptions(false, player),
                permits.apply(HangingSupport.permitBounds(rec.written)), inWorld, rec, rec.written);
    }

    boolean closed() { return closed; }

    /** How many dabs one dab counts as against the rate limit: a Heightmap stamp counts as several. */
    int dabWeight() { return spec.heightmap() != null ? spec.heightmap().dabWeight() : 1; }

    private WorldReader reader() {
        // The reader and writer are created on first use and kept for the rest of the stroke.
        if (reader == null) reader = host.reader(world);
        return reader;
    }

    private WorldWriter writer() {
        if (writer == null) writer = host.writer(world, new WriteOptions(false, player));
        return writer;
    }
}
