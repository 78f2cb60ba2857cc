/*
 * Adapts a running Paper server to the engine's host interfaces. Most methods forward to the
 * server, a level, the player list or the profile cache, or to helpers in the mc world package.
 * The constructor builds one state space, permission service, edit executor and fluid-trail
 * tracker from the config, and shares them across every reader, writer and helper it hands out.
 * Package-level hooks drive the executor and fluid trails each tick. Biome views are cached per
 * level until worldUnloaded drops them, and shutdown and close stop the executor and the fluid
 * trails separately.
 */
package dev.mivovex.paper.engine;

import com.mojang.authlib.GameProfile;

import dev.mivovex.core.Box;
import dev.mivovex.core.buffer.BlockEntityData;
import dev.mivovex.core.scatter.FeatureCatalog;
import dev.mivovex.core.scatter.ScatterPlanner;
import dev.mivovex.mc.engine.impl.BuilderService;
import dev.mivovex.mc.engine.impl.McHost;
import dev.mivovex.mc.engine.impl.NavigateService;
import dev.mivovex.mc.engine.impl.PaperEngineParts;
import dev.mivovex.mc.perm.McPermissionService;
import dev.mivovex.mc.world.BlockWriter;
import dev.mivovex.mc.world.ClientSync;
import dev.mivovex.mc.world.EntityTypeRules;
import dev.mivovex.mc.world.FeatureGrower;
import dev.mivovex.mc.world.FluidTrails;
import dev.mivovex.mc.world.McEntities;
import dev.mivovex.mc.world.McNeighbourShapes;
import dev.mivovex.mc.world.McStateSpace;
import dev.mivovex.mc.world.McTile;
import dev.mivovex.mc.world.McTileMatcher;
import dev.mivovex.mc.world.McWorldBiomes;
import dev.mivovex.mc.world.McWorldEntities;
import dev.mivovex.mc.world.McWorldReader;
import dev.mivovex.mc.world.Relighter;
import dev.mivovex.mc.world.WorldChecks;
import dev.mivovex.paper.perm.PaperPermissions;
import dev.mivovex.paper.perm.Protection;
import dev.mivovex.protocol.v2.C2S;
import dev.mivovex.protocol.v2.S2C;
import dev.mivovex.server.config.MivovexConfig;
import dev.mivovex.server.engine.TinkerService;
import dev.mivovex.server.engine.impl.BuilderMode;
import dev.mivovex.server.engine.impl.EditExecutor;
import dev.mivovex.server.engine.impl.EngineEditService;
import dev.mivovex.server.engine.impl.EngineHost;
import dev.mivovex.server.engine.impl.HistoryService;
import dev.mivovex.server.engine.impl.TicketWindow;
import dev.mivovex.server.platform.BorderBounds;
import dev.mivovex.server.platform.Profile;
import dev.mivovex.server.platform.WorldBiomes;
import dev.mivovex.server.platform.WriteOptions;

import io.papermc.paper.entity.TeleportFlag;

import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.LongSupplier;
import java.util.function.Predicate;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.border.WorldBorder;

import org.bukkit.Location;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The {@link EngineHost} and {@link McHost} backed by a live Paper server: worlds, players,
 * chunk tickets, builders and the edit executor are all reached through it.
 */
public final class PaperEngine implements EngineHost<ServerPlayer, ServerLevel>, McHost {

    /** The one ticket type Mivovex keeps a chunk loaded under; its position is the tickee. */
    public static final TicketType<ChunkPos> EDIT_TICKET = TicketType.create(
            "mivovex:edit", Comparator.comparingLong(ChunkPos::toLong), 600);

    /**
     * Every player, level, profile and thread lookup below goes through this server.
     */
    private final MinecraftServer server;

    /**
     * Declared volatile, so a reference written on one thread is visible to readers on another.
     * Within this class it is only assigned in the constructor.
     */
    private volatile MivovexConfig config;

    /**
     * The same instance is passed to every reader, writer, tile matcher, neighbour-shape view,
     * feature grower and survival check created here.
     */
    private final McStateSpace states;
    private final PaperPermissions permissions;
    /**
     * Receives this engine as its host, so it reaches worlds, tickets and threads through the
     * methods below.
     */
    private final EditExecutor<ServerLevel> executor;
    /**
     * Bound to the server's running thread when the engine is constructed.
     */
    private final FluidTrails fluidTrails;

    /**
     * Keyed by reference identity, so two level objects for the same dimension never share an
     * entry. The map is a plain unsynchronized map, filled by biomes and emptied by worldUnloaded.
     */
    private final Map<ServerLevel, McWorldBiomes> worldBiomes = new IdentityHashMap<>();

    /**
     * Passing a null server or config throws NullPointerException here. Protection is passed
     * through unchecked.
     */
    public PaperEngine(MinecraftServer server, MivovexConfig config, Protection protection) {
        this.server = Objects.requireNonNull(server);
        this.config = Objects.requireNonNull(config);
        // The modded-facing fallback flag is read once, so later config changes do not rebuild the
        // state space.
        this.states = McStateSpace.build(config.transform.moddedFacingFallback);
        this.permissions = new PaperPermissions(new McPermissionService(config), protection);
        // Executor settings depend on both the config and whether this is a dedicated server.
        this.executor = new EditExecutor<>(this, EditExecutor.Settings.from(config, server.isDedicatedServer()));
        this.fluidTrails = new FluidTrails(server.getRunningThread());
    }

    public MinecraftServer server() { return server; }

    /**
     * Drops the cached biome view so the map does not keep an unloaded level reachable.
     */
    void worldUnloaded(ServerLevel world) {
        worldBiomes.remove(world);
    }

    /** Start of the server tick: advances the executor, then the fluid trails. */
    void tickStart() { executor.tick(); fluidTrails.tick(); }

    /** End of the server tick: finishes event-driven fluid changes, then ends the executor's tick. */
    void tickEnd() { FluidTrails.finishEventChanges(); executor.endTick(); }

    /**
     * Stops only the executor. The fluid trails stay open until close is called.
     */
    void shutdown() { executor.shutdown(); }

    void close() { fluidTrails.close(); }

    @Override public MivovexConfig config() { return config; }

    @Override public McStateSpace states() { return states; }

    @Override public PaperPermissions permissions() { return permissions; }

    @Override public FluidTrails fluidTrails() { return fluidTrails; }

    @Override public EditExecutor<ServerLevel> executor() { return executor; }

    /**
     * A new reader is created on every call, and nothing is cached.
     */
    @Override public McWorldReader reader(ServerLevel world) { return new McWorldReader(world, states); }

    @Override public BlockWriter writer(ServerLevel world, WriteOptions options) {
        // The operator-NBT permission is decided once, when the writer is created, from whether
        // the owner is online at that moment.
        return new BlockWriter(world, states, options, operatorNbt(options.owner()));
    }

    /** Whether the player of that id is online and may write operator-only data. */
    private boolean operatorNbt(UUID owner) {
        // A null owner, or an owner who is offline, yields false without consulting permissions.
        ServerPlayer player = owner == null ? null : online(owner);
        return player != null && permissions.mayWriteOperatorNbt(player);
    }

    /**
     * Each ticket is a region ticket of radius 0 on exactly the chunk given, with the chunk
     * position as its value. Removal must repeat the same type, position, level and value to match
     * the ticket that add placed.
     */
    @Override public TicketWindow.Tickets chunkTickets(ServerLevel world) {
        ServerChunkCache chunks = world.getChunkSource();
        return new TicketWindow.Tickets() {
            @Override public void add(int cx, int cz) {
                ChunkPos pos = new ChunkPos(cx, cz);
                chunks.addRegionTicket(EDIT_TICKET, pos, 0, pos);
            }

            @Override public void remove(int cx, int cz) {
                ChunkPos pos = new ChunkPos(cx, cz);
                chunks.removeRegionTicket(EDIT_TICKET, pos, 0, pos);
            }

            // Refreshing just adds the same ticket again. The ticket type was created with a
            // lifespan of 600 ticks.
            @Override public void refresh(int cx, int cz) { add(cx, cz); }
        };
    }

    @Override public BuilderMode<ServerPlayer> builderMode(EngineEditService<ServerPlayer, ServerLevel> edits,
                                                           HistoryService history,
                                                           EditExecutor<ServerLevel> executor,
                                                           LongSupplier clock) {
        // A new PaperBuilderSteps is created per call. getProvidingPlugin throws
        // IllegalArgumentException if this class was not loaded by a plugin class loader.
        return new BuilderService(edits, this, server,
                new PaperBuilderSteps(JavaPlugin.getProvidingPlugin(PaperEngine.class)),
                executor, history, clock);
    }

    @Override public TinkerService<ServerPlayer> tinker(EngineEditService<ServerPlayer, ServerLevel> edits) {
        return PaperEngineParts.tinker(edits, this);
    }

    @Override public S2C.NavigateResult navigate(ServerPlayer player, C2S.Navigate request) {
        return NavigateService.navigate(this, player, request);
    }

    @Override public boolean teleport(ServerPlayer player, double x, double y, double z,
                                      float yaw, float pitch) {
        // The target is built in the player's current world, so this never moves a player between
        // worlds. The result is whatever the Bukkit teleport reports.
        Location to = new Location(player.serverLevel().getWorld(), x, y, z, yaw, pitch);
        // Keeps passengers mounted across the teleport.
        return player.getBukkitEntity().teleport(to, PlayerTeleportEvent.TeleportCause.PLUGIN,
                TeleportFlag.EntityState.RETAIN_PASSENGERS);
    }

    /**
     * True only when called on the server's main thread.
     */
    @Override public boolean isOnThread() { return server.isSameThread(); }

    /**
     * Queues the task onto the server's own executor.
     */
    @Override public void execute(Runnable task) { server.execute(task); }

    @Override public int ticks() { return server.getTickCount(); }

    @Override public UUID id(ServerPlayer player) { return player.getUUID(); }

    @Override public String name(ServerPlayer player) { return player.getGameProfile().getName(); }

    @Override public ServerLevel world(ServerPlayer player) { return player.serverLevel(); }

    /**
     * Returns null when no player with that id is online.
     */
    @Override public ServerPlayer online(UUID id) { return server.getPlayerList().getPlayer(id); }

    @Override public ServerPlayer online(String name) {
        return server.getPlayerList().getPlayerByName(name);
    }

    /**
     * When the server has no profile cache, both lookups return empty instead of failing.
     */
    @Override public Optional<Profile> knownProfile(UUID id) {
        GameProfileCache cache = server.getProfileCache();
        return cache == null ? Optional.empty() : cache.get(id).map(PaperEngine::profile);
    }

    @Override public Optional<Profile> lookUpProfile(String name) {
        GameProfileCache cache = server.getProfileCache();
        return cache == null ? Optional.empty() : cache.get(name).map(PaperEngine::profile);
    }

    /**
     * Only the id and name are copied into the platform profile.
     */
    private static Profile profile(GameProfile profile) {
        return new Profile(profile.getId(), profile.getName());
    }

    /** Acknowledges the client's block changes up to {@code sequence}; negative sequences are ignored. */
    @Override public void acknowledge(ServerPlayer player, int sequence) {
        // A negative sequence means there is nothing to acknowledge. A player without a connection
        // is skipped, so this never throws for them.
        if (sequence < 0 || player.connection == null) return;
        player.connection.ackBlockChangesUpTo(sequence);
    }

    @Override public Iterable<ServerLevel> worlds() { return server.getAllLevels(); }

    /**
     * Gives the dimension's resource location as text, for example minecraft:overworld for the
     * overworld.
     */
    @Override public String worldId(ServerLevel world) {
        return world.dimension().location().toString();
    }

    @Override public Object worldKey(ServerLevel world) { return world.dimension(); }

    /**
     * Compares by identity. A stale level object fails even if a new level with the same dimension
     * key is now loaded.
     */
    @Override public boolean exists(ServerLevel world) {
        return server.getLevel(world.dimension()) == world;
    }

    @Override public int bottomY(ServerLevel world) { return world.getMinBuildHeight(); }

    @Override public int topY(ServerLevel world) { return world.getMaxBuildHeight(); }

    @Override public int bottomSection(ServerLevel world) { return world.getMinSection(); }

    @Override public int topSection(ServerLevel world) { return world.getMaxSection(); }

    @Override public boolean inBuildLimit(ServerLevel world, int x, int y, int z) {
        return WorldChecks.inBuildLimit(world, x, y, z);
    }

    @Override public boolean intersectsBuildLimit(ServerLevel world, Box box) {
        return WorldChecks.intersectsBuildLimit(world, box);
    }

    @Override public boolean chunkLoaded(ServerLevel world, int cx, int cz) {
        return WorldChecks.isChunkLoaded(world, cx, cz);
    }

    @Override public boolean insideBorder(ServerLevel world, int x, int z) {
        return WorldChecks.insideBorder(world.getWorldBorder(), x, z);
    }

    /**
     * Copies the border's current bounds into a snapshot, so later border changes do not affect
     * the returned value.
     */
    @Override public BorderBounds border(ServerLevel world) {
        WorldBorder border = world.getWorldBorder();
        return new BorderBounds(border.getMinX(), border.getMaxX(), border.getMinZ(), border.getMaxZ());
    }

    @Override public ClientSync clientUpdates(ServerLevel world, Predicate<UUID> predicting) {
        // Failing here catches a null predicate at once, instead of later inside the per-player
        // callback.
        Objects.requireNonNull(predicting);
        return new ClientSync(world, player -> predicting.test(player.getUUID()));
    }

    @Override public int relightSection(ServerLevel world, int sx, int sy, int sz) {
        return Relighter.relightSection(world, sx, sy, sz);
    }

    @Override public McTileMatcher tileMatcher(ServerLevel world) {
        return new McTileMatcher(world.registryAccess(), states);
    }

    @Override public McNeighbourShapes neighbourShapes(ServerLevel world) {
        return new McNeighbourShapes(world, states);
    }

    /**
     * Passes the permission check as a method reference, so operator-NBT access is decided per
     * owner at the time each entity is written.
     */
    @Override public McWorldEntities entities(ServerLevel world) { return new McWorldEntities(world, this::operatorNbt); }

    @Override public WorldBiomes biomes(ServerLevel world) {
        // Creates one biome view per level on first use and returns the same view afterwards.
        return worldBiomes.computeIfAbsent(world, McWorldBiomes::new);
    }

    /**
     * Scans the given level, whereas the overload without arguments returns
     * EntityTypeRules.current().
     */
    @Override public EntityTypeRules entityRules(ServerLevel world) { return EntityTypeRules.scan(world); }

    @Override public EntityTypeRules entityRules() { return EntityTypeRules.current(); }

    @Override public boolean knownEntityType(String typeId) { return McEntities.knownType(typeId); }

    @Override public float[] entitySize(String typeId) { return McEntities.size(typeId); }

    @Override public boolean serverCaptured(BlockEntityData tile) { return McTile.isServerCaptured(tile); }

    @Override public BlockEntityData untrusted(BlockEntityData tile) {
        // A server-captured tile is rebuilt through McTile.of from its type id and a copy of its
        // NBT. Any other tile is returned unchanged.
        return tile instanceof McTile captured && captured.serverCaptured()
                ? McTile.of(captured.typeId(), captured.copyNbt()) : tile;
    }

    @Override public FeatureGrower featureGrower(ServerLevel world,
                                                 List<FeatureCatalog.FeatureDef> features,
                                                 boolean survive) {
        return new FeatureGrower(world, states, features, survive);
    }

    @Override public int featureReach(FeatureCatalog.FeatureDef feature) {
        return FeatureGrower.reach(feature);
    }

    @Override public int featureAbove(FeatureCatalog.FeatureDef feature) {
        return FeatureGrower.above(feature);
    }

    /**
     * A fixed depth of 16, whatever the feature.
     */
    @Override public int featureBelow() { return 16; }

    @Override public ScatterPlanner.SurvivalCheck survivalCheck(ServerLevel world, int[] blockStates) {
        // Shares this engine's state space with the check.
        return PaperEngineParts.survivalCheck(states, world, blockStates);
    }
}
