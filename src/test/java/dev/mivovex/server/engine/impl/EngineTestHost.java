package dev.mivovex.server.engine.impl;

import dev.mivovex.core.Box;
import dev.mivovex.core.brush.FakeWorld;
import dev.mivovex.core.buffer.BlockBuffer;
import dev.mivovex.core.buffer.BlockEntityData;
import dev.mivovex.core.buffer.SectionBuffer;
import dev.mivovex.core.edit.NeighbourShapes;
import dev.mivovex.core.scatter.FeatureCatalog;
import dev.mivovex.core.scatter.ScatterPlanner;
import dev.mivovex.core.state.StateSpace;
import dev.mivovex.protocol.v2.C2S;
import dev.mivovex.protocol.v2.Phase;
import dev.mivovex.protocol.v2.RejectReason;
import dev.mivovex.protocol.v2.S2C;
import dev.mivovex.server.config.MivovexConfig;
import dev.mivovex.server.engine.ChunkPermit;
import dev.mivovex.server.engine.JobListener;
import dev.mivovex.server.engine.JobResult;
import dev.mivovex.server.engine.Perm;
import dev.mivovex.server.engine.TinkerService;
import dev.mivovex.server.platform.BorderBounds;
import dev.mivovex.server.platform.ClientUpdates;
import dev.mivovex.server.platform.EntityRules;
import dev.mivovex.server.platform.FeatureGrowth;
import dev.mivovex.server.platform.FluidTrailHook;
import dev.mivovex.server.platform.LiveReader;
import dev.mivovex.server.platform.PlatformPermissions;
import dev.mivovex.server.platform.Profile;
import dev.mivovex.server.platform.TileMatcher;
import dev.mivovex.server.platform.WorldBiomes;
import dev.mivovex.server.platform.WorldEntities;
import dev.mivovex.server.platform.WorldWriter;
import dev.mivovex.server.platform.WriteOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.LongSupplier;
import java.util.function.Predicate;

/**
 * An in-memory engine host: one {@link FakeWorld} (ground at y 10), one player, permissions that
 * deny chunk x {@link #deniedChunkX}, and an executor pumped by {@link #pump}.
 */
final class EngineTestHost implements EngineHost<EngineTestHost.Player, FakeWorld> {

    record Player(UUID id, String name) { }

    /** Records what a job reports. */
    static final class Listener implements JobListener {
        final List<Phase> phases = new ArrayList<>();
        JobResult result;

        @Override public void finished(JobResult result) { this.result = result; }

        @Override public void progress(UUID job, long done, long total, Phase phase) { phases.add(phase); }
    }

    final FakeWorld world = new FakeWorld(10);
    final Player player = new Player(UUID.randomUUID(), "tester");
    final MivovexConfig config = new MivovexConfig();
    final EditExecutor<FakeWorld> executor = new EditExecutor<>(this, new EditExecutor.Settings(1_000_000_000L));
    final List<Integer> acks = new ArrayList<>();
    final List<RejectReason> pushed = new ArrayList<>();
    int deniedChunkX = Integer.MIN_VALUE;
    boolean permitted = true;
    final EngineEditService<Player, FakeWorld> service;

    EngineTestHost() {
        config.history.persist = false;
        service = new EngineEditService<>(this, p -> new Listener(), (p, seq) -> acks.add(seq),
                new EngineEditService.Events<>() {
                    @Override public void historyChanged(Player p, HistoryService.State state) { }
                    @Override public void dabRefused(Player p, int strokeId, int seq, RejectReason reason) { pushed.add(reason); }
                    @Override public void strokeEnded(Player p, int strokeId, RejectReason reason) { pushed.add(reason); }
                }, null);
    }

    /** Runs executor ticks until no work is left. */
    void pump() {
        for (int i = 0; i < 1000 && executor.pending() > 0; i++) executor.endTick();
    }

    @Override public MivovexConfig config() { return config; }
    @Override public EditExecutor<FakeWorld> executor() { return executor; }
    @Override public TicketWindow.Tickets chunkTickets(FakeWorld w) {
        return new TicketWindow.Tickets() {
            @Override public void add(int cx, int cz) { }
            @Override public void remove(int cx, int cz) { }
            @Override public void refresh(int cx, int cz) { }
        };
    }
    @Override public BuilderMode<Player> builderMode(EngineEditService<Player, FakeWorld> edits, HistoryService history,
            EditExecutor<FakeWorld> executor, LongSupplier clock) { return null; }
    @Override public TinkerService<Player> tinker(EngineEditService<Player, FakeWorld> edits) { return TinkerService.disabled(); }
    @Override public S2C.NavigateResult navigate(Player p, C2S.Navigate request) { return new S2C.NavigateResult(false, 0, 0, 0); }

    @Override public StateSpace states() { return world; }
    @Override public PlatformPermissions<Player, FakeWorld> permissions() {
        return new PlatformPermissions<>() {
            @Override public boolean has(Player p, Perm perm) { return permitted; }
            @Override public ChunkPermit chunk(Player p, FakeWorld w, int cx, int cz, Box region) {
                return cx == deniedChunkX ? ChunkPermit.DENY : ChunkPermit.ALLOW;
            }
            @Override public boolean denied(Player p, Perm perm) { return !permitted; }
            @Override public boolean mayWriteOperatorNbt(Player p) { return false; }
            @Override public boolean operatorNbtDenied(Player p) { return true; }
        };
    }
    @Override public FluidTrailHook<FakeWorld> fluidTrails() {
        return new FluidTrailHook<>() {
            @Override public void trail(Trail<FakeWorld> trail) { }
            @Override public void holdStill(UUID owner, boolean still) { }
            @Override public void forget(UUID owner) { }
        };
    }
    @Override public void execute(Runnable task) { task.run(); }
    @Override public boolean isOnThread() { return true; }
    @Override public int ticks() { return 0; }
    @Override public UUID id(Player p) { return p.id(); }
    @Override public String name(Player p) { return p.name(); }
    @Override public FakeWorld world(Player p) { return world; }
    @Override public Player online(UUID id) { return player.id().equals(id) ? player : null; }
    @Override public Player online(String name) { return null; }
    @Override public Optional<Profile> knownProfile(UUID id) { return Optional.empty(); }
    @Override public Optional<Profile> lookUpProfile(String name) { return Optional.empty(); }
    @Override public void acknowledge(Player p, int sequence) { }
    @Override public boolean teleport(Player p, double x, double y, double z, float yaw, float pitch) { return false; }
    @Override public Iterable<FakeWorld> worlds() { return List.of(world); }
    @Override public String worldId(FakeWorld w) { return "test:world"; }
    @Override public Object worldKey(FakeWorld w) { return w; }
    @Override public boolean exists(FakeWorld w) { return true; }
    @Override public int bottomY(FakeWorld w) { return w.bottomY(); }
    @Override public int topY(FakeWorld w) { return w.topYExclusive(); }
    @Override public int bottomSection(FakeWorld w) { return w.bottomY() >> 4; }
    @Override public int topSection(FakeWorld w) { return w.topYExclusive() >> 4; }
    @Override public boolean inBuildLimit(FakeWorld w, int x, int y, int z) { return y >= w.bottomY() && y < w.topYExclusive(); }
    @Override public boolean intersectsBuildLimit(FakeWorld w, Box box) { return true; }
    @Override public boolean chunkLoaded(FakeWorld w, int cx, int cz) { return true; }
    @Override public boolean insideBorder(FakeWorld w, int x, int z) { return true; }
    @Override public BorderBounds border(FakeWorld w) { return new BorderBounds(-3e7, 3e7, -3e7, 3e7); }
    @Override public LiveReader reader(FakeWorld w) {
        return new LiveReader() {
            @Override public int get(int x, int y, int z) { return w.get(x, y, z); }
            @Override public StateSpace states() { return w; }
            @Override public int bottomY() { return w.bottomY(); }
            @Override public int topYExclusive() { return w.topYExclusive(); }
            @Override public boolean isLoaded(int cx, int cz) { return true; }
            @Override public int heightHint(int x, int z) { return w.heightHint(x, z); }
            @Override public void invalidate() { }
        };
    }
    @Override public WorldWriter writer(FakeWorld w, WriteOptions options) {
        return new WorldWriter() {
            @Override public int write(long key, SectionBuffer cells, SectionBuffer replaced) {
                int n = 0, bx = BlockBuffer.keyX(key) << 4, by = BlockBuffer.keyY(key) << 4, bz = BlockBuffer.keyZ(key) << 4;
                for (int i = 0; i < SectionBuffer.CELLS; i++) {
                    int x = bx + (i & 15), y = by + (i >> 8), z = bz + (i >> 4 & 15), was = w.get(x, y, z);
                    if (cells.get(i) < 0 || cells.get(i) == was) continue;
                    w.set(x, y, z, cells.get(i));
                    if (replaced != null) replaced.set(i, was);
                    n++;
                }
                return n;
            }
            @Override public BlockEntityData tile(int x, int y, int z) { return null; }
            @Override public void finish() { }
        };
    }
    @Override public ClientUpdates clientUpdates(FakeWorld w, Predicate<UUID> predicting) { return null; }
    @Override public int relightSection(FakeWorld w, int sx, int sy, int sz) { return 0; }
    @Override public TileMatcher tileMatcher(FakeWorld w) { return Objects::equals; }
    @Override public NeighbourShapes neighbourShapes(FakeWorld w) { return null; }
    @Override public WorldEntities<?> entities(FakeWorld w) { return null; }
    @Override public WorldBiomes biomes(FakeWorld w) { return null; }
    @Override public EntityRules entityRules(FakeWorld w) { return null; }
    @Override public EntityRules entityRules() { return null; }
    @Override public boolean knownEntityType(String typeId) { return false; }
    @Override public float[] entitySize(String typeId) { return null; }
    @Override public boolean serverCaptured(BlockEntityData tile) { return false; }
    @Override public BlockEntityData untrusted(BlockEntityData tile) { return tile; }
    /** Every feature grows as a column of three dirt cells. */
    @Override public FeatureGrowth featureGrower(FakeWorld w, List<FeatureCatalog.FeatureDef> features, boolean survive) {
        return (feature, x, y, z, seed, out) -> {
            for (int dy = 0; dy < 3; dy++) out.set(x, y + dy, z, FakeWorld.DIRT);
            return true;
        };
    }
    @Override public int featureReach(FeatureCatalog.FeatureDef feature) { return 0; }
    @Override public int featureAbove(FeatureCatalog.FeatureDef feature) { return 0; }
    @Override public int featureBelow() { return 0; }
    @Override public ScatterPlanner.SurvivalCheck survivalCheck(FakeWorld w, int[] blockStates) { return null; }
}
