package dev.mivovex.server.engine.impl;

import dev.mivovex.core.BlockPos;
import dev.mivovex.core.Box;
import dev.mivovex.core.brush.Symmetry;
import dev.mivovex.core.buffer.BlockBuffer;
import dev.mivovex.core.buffer.SectionBuffer;
import dev.mivovex.core.edit.BiomeFillProgram;
import dev.mivovex.core.edit.ComputeContext;
import dev.mivovex.core.edit.EditProgram;
import dev.mivovex.core.edit.OpSpec;
import dev.mivovex.core.edit.PasteGeometry;
import dev.mivovex.core.edit.SourceBlocks;
import dev.mivovex.core.entity.EntityPlacement;
import dev.mivovex.core.entity.EntitySnapshot;
import dev.mivovex.core.history.BiomeHistory;
import dev.mivovex.core.history.ConflictPolicy;
import dev.mivovex.core.history.EntityChange;
import dev.mivovex.core.history.EntityMatcher;
import dev.mivovex.core.history.EntityState;
import dev.mivovex.core.history.HistoryEntry;
import dev.mivovex.core.state.StateSpace;
import dev.mivovex.core.world.WorldReader;
import dev.mivovex.protocol.v2.JobOutcome;
import dev.mivovex.protocol.v2.Phase;
import dev.mivovex.server.config.UnloadedPolicy;
import dev.mivovex.server.engine.JobListener;
import dev.mivovex.server.engine.JobResult;
import dev.mivovex.server.platform.ClientUpdates;
import dev.mivovex.server.platform.EntityPlacer;
import dev.mivovex.server.platform.TileMatcher;
import dev.mivovex.server.platform.WorldEntities;
import dev.mivovex.server.platform.WorldWriter;
import dev.mivovex.server.platform.WriteOptions;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One queued job: a list of parts (a source snapshot, a section, a biome column, the last pass),
 * one run per executor turn, each on the chunks it names.
 */
final class EditJob<W> implements EditExecutor.Job<W> {

    private static final Logger LOG = LoggerFactory.getLogger("mivovex");
    private static final long[] NO_CHUNKS = new long[0];
    private static final long REPORT_NANOS = 250_000_000L;

    private record Part(long[] chunks, Phase phase, Runnable run) { }

    final UUID id, owner;
    final String label;
    private final W world;
    private final EngineHost<?, W> host;
    private final JobListener listener;
    private final UnloadedPolicy unloaded;
    private final WriteOptions options;
    private final Function<Box, PermitSource> permitsFor;
    private final PermitSource permits;
    private final HistoryService.Open step;
    private final BiConsumer<EditJob<W>, JobOutcome> ended;
    private final EntityWork.InWorld inWorld;
    /** Sends what the job writes to every player tracking it; nobody predicts a job. */
    private final ClientUpdates clients;
    private final List<Part> parts = new ArrayList<>();
    final Recorder rec = new Recorder();
    private final long estimated;
    private WorldWriter writer;
    private WorldReader reader;
    private long conflicts, lastReport;
    private int next;
    private Phase reported;
    private boolean over;

    /**
     * @param bounds what the job may write; the permits are asked about no more
     * @param step  the undo step the job records into, or null (undo and redo record nothing)
     * @param ended told once, when the job ends
     */
    EditJob(EngineHost<?, W> host, UUID id, UUID owner, W world, String label, long estimated, JobListener listener,
            UnloadedPolicy unloaded, boolean physics, Function<Box, PermitSource> permitsFor, Box bounds, HistoryService.Open step,
            BiConsumer<EditJob<W>, JobOutcome> ended) {
        this.host = host;
        this.id = id;
        this.owner = owner;
        this.world = world;
        this.label = label;
        this.estimated = estimated;
        this.listener = listener;
        this.unloaded = unloaded;
        this.options = new WriteOptions(physics, owner);
        this.permitsFor = permitsFor;
        this.permits = permitsFor.apply(bounds);
        this.step = step;
        this.ended = ended;
        this.inWorld = (x, y, z) -> host.inBuildLimit(world, x, y, z) && host.insideBorder(world, x, z);
        this.clients = host.clientUpdates(world, viewer -> false);
    }

    /**
     * Adds the parts of a compiled program: its source snapshots, sections, biome columns, what a
     * paste carries from {@code source} and the entity sweep.
     */
    void program(EditProgram program, long seed, OpSpec spec, SourceBlocks source) {
        Long2ObjectOpenHashMap<SectionBuffer> sources = new Long2ObjectOpenHashMap<>();
        for (long key : program.sourceSections()) {
            parts.add(new Part(chunk(key), Phase.SNAPSHOT_SOURCES, () -> sources.put(key, read(key))));
        }
        StateSpace states = host.states();
        ComputeContext ctx = new ComputeContext() {
            @Override public StateSpace states() { return states; }
            @Override public WorldReader world() { return reader(); }
            @Override public long seed() { return seed; }
            @Override public SectionBuffer source(long key) { return sources.get(key); }
            @Override public void conflicts(int count) { conflicts += count; }
        };
        for (long key : program.sectionOrder()) {
            long[] reads = program.readColumns(key);
            long[] chunks = new long[reads.length + 1];
            chunks[0] = chunk(key)[0];
            System.arraycopy(reads, 0, chunks, 1, reads.length);
            parts.add(new Part(chunks, Phase.APPLY, () -> {
                SectionBuffer out = new SectionBuffer();
                program.compute(key, read(key), out, ctx);
                write(key, out);
            }));
        }
        if (program instanceof BiomeFillProgram fill) {
            biomes(BiomeJobs.fill(fill.quarts(), fill.biomeId()), program.bounds());
        }
        if (spec instanceof OpSpec.PasteMany paste) carry(paste, source, program.bounds());
        parts.add(new Part(NO_CHUNKS, Phase.FINALIZE, () -> sweep(host.entities(world))));
    }

    /** A paste's biomes and entities, each turned with the placement it lands under. */
    private void carry(OpSpec.PasteMany paste, SourceBlocks source, Box bounds) {
        if (paste.options().biomes() && source.biomes() != null) {
            BiomeJobs.Plan plan = new BiomeJobs.Plan();
            for (OpSpec.PasteMany.Placement p : paste.placements()) {
                Box target = PasteGeometry.pasteTarget(source.size(), source.anchor(), p.orientation(), p.origin());
                for (Symmetry.Image image : paste.symmetry().images()) {
                    BiomeJobs.mapImage(plan, source.biomes(), source.size(), p.orientation(), target, paste.symmetry(), image,
                            host.bottomY(world), host.topY(world));
                }
            }
            biomes(plan.work(), bounds);
        }
        if (paste.options().entities() && !source.entities().isEmpty()) {
            parts.add(new Part(NO_CHUNKS, Phase.FINALIZE, () -> place(host.entities(world), paste, source)));
        }
    }

    /** Places the source's entities at each landed placement; each one placed is recorded. */
    private <E> void place(WorldEntities<E> entities, OpSpec.PasteMany paste, SourceBlocks source) {
        if (entities == null) return;
        EntityPlacer<E> placer = entities.placer(options);
        for (OpSpec.PasteMany.Placement p : PasteGeometry.landed(paste)) {
            BlockPos min = PasteGeometry.pasteTarget(source.size(), source.anchor(), p.orientation(), p.origin()).min();
            for (EntitySnapshot snapshot : source.entities()) {
                var spawn = placer.place(snapshot, EntityPlacement.place(snapshot, p.orientation(), source.size(), min),
                        p.orientation(), e -> {
                            BlockPos cell = entities.cell(e);
                            return inWorld.contains(cell.x(), cell.y(), cell.z()) && permits.mayChange(cell.x(), cell.y(), cell.z());
                        });
                EntityState now = spawn.entity() == null ? null : entities.live(spawn.entity());
                if (now != null) rec.placed(entities.id(spawn.entity()), now);
                else if (spawn.refused()) conflicts++;
            }
        }
    }

    /** Adds the parts that walk history steps back ({@code redo} false) or forward again. */
    void history(List<HistoryEntry> entries, boolean redo, ConflictPolicy policy) {
        TileMatcher tiles = host.tileMatcher(world);
        for (HistoryEntry entry : entries) {
            BlockBuffer target = redo ? entry.record().after() : entry.record().before();
            BlockBuffer expected = redo ? entry.record().before() : entry.record().after();
            for (long key : target.sections().keySet().toLongArray()) {
                parts.add(new Part(chunk(key), Phase.APPLY, () -> {
                    SectionBuffer out = new SectionBuffer();
                    conflicts += HistoryService.plan(key, expected.section(key, false), target.section(key, false),
                            reader(), writer(), tiles, policy, out);
                    write(key, out);
                }));
            }
            if (!entry.record().biomes().isEmpty()) {
                biomes(BiomeJobs.history(BiomeHistory.steps(entry, redo), policy), entry.record().bounds());
            }
            if (!entry.record().entities().isEmpty()) {
                parts.add(new Part(NO_CHUNKS, Phase.FINALIZE, () -> restore(host.entities(world), entry.record().entities(), redo, policy)));
            }
        }
    }

    private void biomes(BiomeWork work, Box bounds) {
        BiomeWork.Context ctx = new BiomeWork.Context(host.biomes(world), permits, rec, inWorld,
                BiomeWork.quarts(bounds, host.bottomY(world), host.topY(world)));
        for (long column : work.columns()) {
            parts.add(new Part(new long[] {column}, Phase.APPLY, () -> work.apply(column, ctx)));
        }
        parts.add(new Part(NO_CHUNKS, Phase.FINALIZE, () -> {
            ctx.biomes.flush();
            rec.changed += ctx.changed;
            rec.protectedCells += ctx.protectedQuarts;
            conflicts += ctx.conflicts;
        }));
    }

    private <E> void sweep(WorldEntities<E> entities) {
        if (entities == null || rec.written.isEmpty()) return;
        conflicts += HangingSupport.sweep(entities, options, permitsFor.apply(HangingSupport.permitBounds(rec.written)),
                inWorld, rec, rec.written).conflicts();
    }

    /**
     * Walks each entity change to its target, finding the entity by its id: one whose target is absent
     * is removed, another put back as its target; one already there is left, one neither there nor as
     * the step left it is a conflict unless the policy overwrites.
     */
    private <E> void restore(WorldEntities<E> entities, List<EntityChange> changes, boolean redo, ConflictPolicy policy) {
        if (entities == null) return;
        var placer = entities.placer(options);
        for (EntityChange change : changes) {
            EntityState target = change.target(redo);
            E live = entities.find(change.id());
            EntityState now = live == null ? null : entities.live(live);
            if (same(now, target)) continue;
            if (policy != ConflictPolicy.OVERWRITE && !same(now, change.expected(redo))) {
                conflicts++;
                continue;
            }
            if (live != null) placer.remove(live, now);
            if (target != null && placer.putBack(target, e -> true).refused()) conflicts++;
            else rec.changed++;
        }
    }

    private static boolean same(EntityState a, EntityState b) {
        return a == null ? b == null : b != null && EntityMatcher.ignoringVolatile().matches(a, b);
    }

    private void write(long key, SectionBuffer out) {
        if (out.isEmpty()) return;
        int cx = BlockBuffer.keyX(key), cz = BlockBuffer.keyZ(key);
        if (rec.write(writer(), key, out, permits.chunk(cx, cz), inWorld) > 0) {
            host.relightSection(world, cx, BlockBuffer.keyY(key), cz);
            clients.flush(key, false);
        }
    }

    /** The section as the world holds it now. */
    private SectionBuffer read(long key) {
        WorldReader live = reader();
        SectionBuffer section = new SectionBuffer();
        int bx = BlockBuffer.keyX(key) << 4, by = BlockBuffer.keyY(key) << 4, bz = BlockBuffer.keyZ(key) << 4;
        for (int i = 0; i < SectionBuffer.CELLS; i++) section.set(i, live.get(bx + (i & 15), by + (i >> 8), bz + (i >> 4 & 15)));
        return section;
    }

    private static long[] chunk(long key) {
        return new long[] {ColumnPlan.pack(BlockBuffer.keyX(key), BlockBuffer.keyZ(key))};
    }

    private WorldReader reader() {
        if (reader == null) reader = host.reader(world);
        return reader;
    }

    private WorldWriter writer() {
        if (writer == null) writer = host.writer(world, options);
        return writer;
    }

    @Override public W world() { return world; }

    @Override public long[] chunks() { return next < parts.size() ? parts.get(next).chunks : NO_CHUNKS; }

    @Override public UnloadedPolicy unloaded() { return unloaded; }

    @Override public void refused() { end(JobOutcome.FAILED); }

    @Override public void dropped() { end(JobOutcome.CANCELLED); }

    /** An undo or redo, which records no step of its own. */
    boolean walk() { return step == null; }

    /** Cells the job is expected to visit. */
    long estimated() { return estimated; }

    @Override
    public boolean runPart(long deadline) {
        if (over) return true;
        try {
            if (next < parts.size()) {
                Part part = parts.get(next++);
                part.run.run();
                if (step != null) step.update(rec.record());
                long now = System.nanoTime();
                if (part.phase != reported || now - lastReport > REPORT_NANOS) {
                    reported = part.phase;
                    lastReport = now;
                    listener.progress(id, parts.isEmpty() ? 0 : estimated * next / parts.size(), estimated, part.phase);
                }
            }
            if (next < parts.size()) return false;
            end(JobOutcome.COMPLETED);
        } catch (RuntimeException e) {
            LOG.error("Mivovex: the {} job {} failed", label, id, e);
            end(JobOutcome.FAILED);
        }
        return true;
    }

    /** Ends the job once: the writes are finished, the undo step kept and the listener told. */
    void end(JobOutcome outcome) {
        if (over) return;
        over = true;
        try {
            if (writer != null) writer.finish();
        } finally {
            if (step != null) {
                step.update(rec.record());
                step.close();
            }
            ended.accept(this, outcome);
            listener.finished(new JobResult(id, outcome, rec.changed, rec.protectedCells, conflicts));
        }
    }
}
