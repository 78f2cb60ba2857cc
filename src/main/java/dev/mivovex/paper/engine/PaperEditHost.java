/*
 * starts the editing engine on a running Paper server and ties it to the server's lifecycle. start
 * reads the admin policy from the plugin data folder and builds the engine, its edit service, the
 * clipboards and the scatter planner. It then registers loader callbacks for ticks, world unloads,
 * joins, leaves and shutdown, and registers the Bukkit listeners. Finally it hands the network
 * layer a facade that forwards every call to the edit service. At the end of each tick the engine,
 * fluid trails, builder entities, service and scatter run in a fixed order. Shutdown runs as a
 * chain of finally blocks, so later steps still run when an earlier one throws. Undo history goes
 * to disk when configured and stays in memory otherwise.
 */
package dev.mivovex.paper.engine;

import dev.mivovex.core.brush.BrushSpec;
import dev.mivovex.core.brush.Dab;
import dev.mivovex.core.edit.OpSpec;
import dev.mivovex.core.history.ConflictPolicy;
import dev.mivovex.core.history.store.HistoryStore;
import dev.mivovex.core.history.store.StorageIo;
import dev.mivovex.mc.config.FolderMigration;
import dev.mivovex.mc.engine.impl.McHistoryCodec;
import dev.mivovex.mc.loader.ServerLoader;
import dev.mivovex.mc.net.NetEditEvents;
import dev.mivovex.mc.net.ServerNet;
import dev.mivovex.mc.schem.McDataFixHook;
import dev.mivovex.mc.world.EntityTypeRules;
import dev.mivovex.paper.perm.PermissionWatch;
import dev.mivovex.paper.perm.Protection;
import dev.mivovex.protocol.v2.C2S;
import dev.mivovex.protocol.v2.S2C;
import dev.mivovex.server.config.MivovexConfig;
import dev.mivovex.server.engine.BuilderOutcome;
import dev.mivovex.server.engine.DabOutcome;
import dev.mivovex.server.engine.EditRejected;
import dev.mivovex.server.engine.EditService;
import dev.mivovex.server.engine.JobListener;
import dev.mivovex.server.engine.JobTicket;
import dev.mivovex.server.engine.RunOptions;
import dev.mivovex.server.engine.impl.EngineEditService;
import dev.mivovex.server.engine.impl.HistoryService;
import dev.mivovex.server.engine.impl.ServerClipboards;
import dev.mivovex.server.engine.impl.ServerScatter;
import dev.mivovex.server.library.Library;
import dev.mivovex.server.net.HistoryView;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * wires the engine stack inside a live Paper server: one {@link PaperEngine} per server lifetime,
 * its edit service, clipboards and scatter planning, the tick hooks and the bukkit listeners, and
 * the network facade. the engine is closed when the server stops.
 */
public final class PaperEditHost {

    private static final Logger LOG = LoggerFactory.getLogger("mivovex");

    /** ticks between flushes of the clipboard index. */
    private static final int INDEX_FLUSH_TICKS = 40;

    /** longest the server thread waits on the history store when the server stops. */
    private static final long HISTORY_CLOSE_MILLIS = 30_000L;

    /** routes the history store's messages into this mod's log. */
    private static final HistoryStore.Log STORE_LOG = new HistoryStore.Log() {
        @Override public void info(String message) { LOG.info(message); }

        @Override public void warn(String message, Throwable cause) {
            // a null cause is logged as a plain warning; a non-null cause is passed to the logger
            // so its stack trace is printed.
            if (cause == null) { LOG.warn(message); } else { LOG.warn(message, cause); }
        }
    };

    private final PaperEngine engine;
    private final EngineEditService<ServerPlayer, ServerLevel> service;
    private final ServerClipboards<ServerPlayer, ServerLevel> clipboards;
    private final ServerScatter<ServerPlayer, ServerLevel> scatter;
    /**
     * these three are assigned in start only after registerHooks has run, so they are null until
     * then; the tick hook checks for null before using two of them.
     */
    private HistorySaveHooks saveHooks;
    private PaperFluidTrails fluidTrails;
    private BuilderEntityListener builderEntities;

    /**
     * private, so start is the only way to build a host.
     */
    private PaperEditHost(PaperEngine engine, EngineEditService<ServerPlayer, ServerLevel> service,
                          ServerClipboards<ServerPlayer, ServerLevel> clipboards,
                          ServerScatter<ServerPlayer, ServerLevel> scatter) {
        this.engine = engine;
        this.service = service;
        this.clipboards = clipboards;
        this.scatter = scatter;
    }

    /**
     * {@code server.json} in the plugin's data folder: the admin policy file.
     */
    public static Path configFile(Path dataFolder) {
        // resolved against the given folder, so the result is absolute whenever dataFolder is.
        return dataFolder.resolve("server.json");
    }

    /**
     * builds the engine stack and registers every tick hook and platform event.
     */
    public static PaperEditHost start(Plugin plugin, MinecraftServer server, ServerLoader loader,
                                      Protection protection) {
        // made absolute so the library folder derived from it below is an absolute path too.
        Path dataFolder = plugin.getDataFolder().toPath().toAbsolutePath();
        // the config is read once here; later code reads it through engine.config() instead of
        // this local.
        MivovexConfig config = MivovexConfig.load(configFile(dataFolder));

        PaperEngine engine = new PaperEngine(server, config, protection);

        // fluid trail tracking is installed first; entity type rules are scanned once.
        engine.fluidTrails().install();
        EntityTypeRules.scan(server.overworld());

        // openHistory may return null, which leaves the service with in-memory history only.
        EngineEditService<ServerPlayer, ServerLevel> service = new EngineEditService<>(
                engine, ServerNet::jobListener, ServerNet::predictionApplied,
                new NetEditEvents(), openHistory(server, engine));
        // the clipboard library lives in a "library" folder next to server.json, with settings
        // taken from the same config.
        ServerClipboards<ServerPlayer, ServerLevel> clipboards = new ServerClipboards<>(
                service, new Library(dataFolder.resolve("library"), config.toLibrarySettings()),
                ServerClipboards.newExecutor(), McDataFixHook.get());
        clipboards.start();

        // the scatter lane shares the engine's tick executor
        ServerScatter<ServerPlayer, ServerLevel> scatter = new ServerScatter<>(service);
        // the scatter lane's share of the tick executor comes from config.scatter.tickShare.
        engine.executor().addLane(scatter.lane(), config.scatter.tickShare);

        PaperEditHost host = new PaperEditHost(engine, service, clipboards, scatter);
        // hooks are registered before saveHooks, fluidTrails and builderEntities are assigned,
        // which is why the end-of-tick hook guards those fields against null.
        host.registerHooks(loader);
        host.saveHooks = HistorySaveHooks.register(plugin, service);
        host.fluidTrails = PaperFluidTrails.register(plugin, engine.fluidTrails());
        // WorldUnloads receives both the Paper-side fluid trail listener and the engine's own
        // fluid trail tracker.
        Bukkit.getPluginManager().registerEvents(
                new WorldUnloads(service, scatter, host.fluidTrails, engine.fluidTrails()), plugin);
        PermissionWatch.register(plugin, service, scatter);
        Bukkit.getPluginManager().registerEvents(new BuilderModeListener(service), plugin);
        host.builderEntities = new BuilderEntityListener(service);
        Bukkit.getPluginManager().registerEvents(host.builderEntities, plugin);
        // limits are passed as a supplier, so each call rebuilds them from engine.config() rather
        // than using a value fixed at start.
        ServerNet.install(new NetFacade(service), clipboards, scatter, service, engine.permissions(),
                () -> engine.config().toLimits(), engine::states);

        // the protection name and the block state count are logged once, after everything above
        // has registered without throwing.
        LOG.info("Mivovex engine started on Paper ({} block states, editing {}, protection: {})",
                engine.states().size(),
                config.editingEnabled ? "enabled" : "disabled",
                protection.name());
        return host;
    }

    public PaperEngine engine() {
        return engine;
    }

    /** the engine's edit service. */
    public EngineEditService<ServerPlayer, ServerLevel> service() {
        return service;
    }

    /** the history save hooks' counters (zeros when the hooks are not registered). */
    public long[] historySaveHookCounts() {
        // when the hooks are absent this returns a new three-element array of zeros, so callers
        // always receive an array.
        return saveHooks == null ? new long[3] : saveHooks.counts();
    }

    private void registerHooks(ServerLoader loader) {
        loader.onStartServerTick(server -> engine.tickStart());
        // order within a tick: engine.tickEnd, fluid trails, builder entities, service.tick,
        // scatter housekeeping, then the periodic index flush.
        loader.onEndServerTick(server -> {
            try {
                // if tickEnd throws, the finally still ends the fluid trail tick, but the
                // exception then skips every later step for that tick.
                engine.tickEnd();
            } finally {
                // the fluid trails end their tick even if tickEnd throws
                if (fluidTrails != null) {
                    fluidTrails.tickEnded();
                }
            }
            if (builderEntities != null) {
                builderEntities.tickEnded();
            }
            service.tick();
            scatter.housekeeping();
            // the flush is requested only on ticks divisible by 40; for example, tick 80 flushes
            // and tick 81 does not.
            if (server.getTickCount() % INDEX_FLUSH_TICKS == 0) {
                clipboards.flushSoon();
            }
        });
        // the engine is told about every unloaded world so it can drop its per-world state.
        loader.onWorldUnload((server, world) -> engine.worldUnloaded(world));
        loader.onPlayerJoin(player -> {
            // a failed history load is logged and must not stop the rest of the join
            try {
                service.playerJoined(player.getUUID());
            } catch (RuntimeException | LinkageError e) {
                LOG.error("Mivovex: loading {}'s undo history failed", player.getGameProfile().getName(), e);
            }
        });
        loader.onPlayerDisconnect(this::playerLeft);
        // stopping runs stop(), and the engine is closed only later, when the server reports it
        // has fully stopped.
        loader.onServerStopping(server -> stop());
        loader.onServerStopped(server -> engine.close());
    }

    /**
     * retracts everything one player left running on the server, independent steps each so one bad
     * one cannot strand the rest.
     */
    private void playerLeft(ServerPlayer player) {
        // the name is read once up front so every failure message below can use it.
        String name = player.getGameProfile().getName();
        try {
            // permissions are re-checked first, before the scatter and service state for this
            // player is released.
            service.revalidate(player, false);
        } catch (RuntimeException | LinkageError e) {
            LOG.error("Mivovex: re-checking {}'s permissions on leaving failed", name, e);
        }
        try {
            // each step has its own try, so a failure here still lets service.playerLeft run.
            scatter.playerLeft(player.getUUID());
        } catch (RuntimeException | LinkageError e) {
            LOG.error("Mivovex: ending {}'s scatter preview on leaving failed", name, e);
        }
        try {
            service.playerLeft(player.getUUID());
        } catch (RuntimeException | LinkageError e) {
            LOG.error("Mivovex: letting go of {} on leaving failed", name, e);
        }
    }

    private void stop() {
        try {
            // if engine.shutdown throws, scatter and service shutdown are skipped, but the finally
            // blocks below still run.
            engine.shutdown();
            scatter.shutdown();
            service.shutdown();
        } finally {
            // the fluid marks are written, the history store closed and the clipboards shut down
            // even if a shutdown step above throws
            try {
                // fluid marks are written before the history store closes, and the clipboards shut
                // down last.
                int columns = flushFluidMarks();
                if (columns > 0) {
                    LOG.info("Mivovex: wrote the fluid marks of {} chunk columns for the final save", columns);
                }
            } catch (RuntimeException | LinkageError e) {
                LOG.error("Mivovex: writing the fluid marks for the final save failed; fluid written in"
                        + " the last seconds is not followed after the restart", e);
            } finally {
                try {
                    // closeStore returns false when the store has not closed within 30000 ms; the
                    // warning divides by 1000 and reports 30 s.
                    if (!service.historyService().closeStore(HISTORY_CLOSE_MILLIS)) {
                        LOG.warn("Mivovex: saving the undo history did not finish within {} s; the last"
                                + " steps may be missing after the restart", HISTORY_CLOSE_MILLIS / 1000);
                    }
                } finally {
                    // the innermost finally ensures the clipboards shut down even if closing the
                    // history store throws.
                    clipboards.shutdown();
                }
            }
        }
    }

    /**
     * writes the fluid marks of the tracked chunk columns and returns how many columns were written
     * (zero when fluid trails are not registered).
     */
    public int flushFluidMarks() {
        // returns 0 when fluid trails were never registered, for example if start failed before
        // that step.
        return fluidTrails == null ? 0 : fluidTrails.flushAll();
    }

    /**
     * returns null when history should stay in memory, either because persistence is off or
     * because the store could not be opened.
     */
    private static HistoryService.Persistence openHistory(MinecraftServer server, PaperEngine engine) {
        MivovexConfig config = engine.config();
        if (!config.history.persist) {
            LOG.info("Mivovex: undo history is kept in memory only (history.persist is off)");
            return null;
        }
        // the world root is made absolute and normalized before the history folder is derived from
        // it.
        Path world = server.getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize();
        // the history folder is the "history" subfolder of the directory that
        // FolderMigration.worldDir returns for this world.
        Path dir = FolderMigration.worldDir(world).resolve("history").normalize();
        try {
            // the codec encodes edits using the engine's block state table and the current data
            // version.
            HistoryStore store = HistoryStore.open(
                    dir,
                    new McHistoryCodec(engine.states(), McDataFixHook.currentDataVersion()),
                    HistoryStore.Settings.DEFAULTS,
                    StorageIo.SYSTEM,
                    STORE_LOG);
            LOG.info("Mivovex: undo history is saved in {}", dir);
            // persistence caps disk use at history.maxDiskBytes and drops entries older than
            // historyMaxAgeMillis, measured against the system clock.
            return new HistoryService.Persistence(store, config.history.maxDiskBytes,
                    config.historyMaxAgeMillis(), System::currentTimeMillis);
        } catch (IOException | RuntimeException e) {
            // an unusable history folder falls back to in-memory history
            LOG.error("Mivovex: the undo history folder {} cannot be used ({}); history is kept"
                    + " in memory only", dir, e.toString());
            // both IOException and RuntimeException from opening the store lead to in-memory
            // history and are not rethrown.
            return null;
        }
    }

    /**
     * the network's edit and history facade over the engine edit service.
     *
     * @param service the engine edit service the calls route through
     */
    private record NetFacade(EngineEditService<ServerPlayer, ServerLevel> service)
            implements EditService<ServerPlayer>, HistoryView<ServerPlayer> {
        /**
         * a null service is rejected at construction, so the forwarding methods below never see
         * one.
         */
        NetFacade {
            Objects.requireNonNull(service);
        }

        @Override
        public JobTicket run(ServerPlayer p, OpSpec s, RunOptions o, JobListener l) throws EditRejected {
            // each method forwards its arguments unchanged, and any EditRejected reaches the
            // network layer as thrown.
            return service.run(p, s, o, l);
        }

        @Override
        public void beginStroke(ServerPlayer p, int strokeId, BrushSpec spec) throws EditRejected {
            service.beginStroke(p, strokeId, spec);
        }

        @Override
        public DabOutcome dabs(ServerPlayer p, int strokeId, int seq, List<Dab> dabs) {
            return service.dabs(p, strokeId, seq, dabs);
        }

        @Override
        public void predicted(ServerPlayer p) {
            service.predicted(p);
        }

        @Override
        public void endStroke(ServerPlayer p, int strokeId) {
            service.endStroke(p, strokeId);
        }

        @Override
        public JobTicket undo(ServerPlayer p, ConflictPolicy c) throws EditRejected {
            return service.undo(p, c);
        }

        @Override
        public JobTicket redo(ServerPlayer p, ConflictPolicy c) throws EditRejected {
            return service.redo(p, c);
        }

        @Override
        public JobTicket historyOverwrite(ServerPlayer p, boolean redo, int steps) throws EditRejected {
            return service.historyOverwrite(p, redo, steps);
        }

        @Override
        public boolean editingEnabled(ServerPlayer p) {
            return service.editingEnabled(p);
        }

        @Override
        public void builderPowers(ServerPlayer p, int powers) {
            service.builderPowers(p, powers);
        }

        @Override
        public BuilderOutcome builderPlace(ServerPlayer p, C2S.BuilderPlace place) {
            return service.builderPlace(p, place);
        }

        @Override
        public BuilderOutcome builderBreak(ServerPlayer p, C2S.BuilderBreak breaks) {
            return service.builderBreak(p, breaks);
        }

        @Override
        public void builderDragEnd(ServerPlayer p, int dragId) {
            service.builderDragEnd(p, dragId);
        }

        @Override
        public S2C.NavigateResult navigate(ServerPlayer p, C2S.Navigate m) {
            return service.navigate(p, m);
        }

        @Override
        public boolean cancel(ServerPlayer p, UUID jobId) {
            return service.cancel(p, jobId);
        }

        @Override
        public S2C.HistoryState historyState(ServerPlayer player) {
            // the history snapshot for the player is converted into the protocol's history state
            // message here.
            return service.history(player).toMessage();
        }
    }
}
