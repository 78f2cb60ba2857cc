package dev.mivovex.paper;

import com.destroystokyo.paper.event.server.ServerTickEndEvent;
import com.destroystokyo.paper.event.server.ServerTickStartEvent;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;

import dev.mivovex.mc.Mivovex;
import dev.mivovex.mc.loader.Loaders;
import dev.mivovex.mc.loader.ServerLoader;
import dev.mivovex.protocol.v2.Codec;

import io.netty.buffer.Unpooled;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.DiscardedPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.bukkit.Bukkit;
import org.bukkit.craftbukkit.CraftWorld;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRegisterChannelEvent;
import org.bukkit.event.player.PlayerUnregisterChannelEvent;
import org.bukkit.event.world.WorldSaveEvent;
import org.bukkit.event.world.WorldUnloadEvent;
import org.bukkit.plugin.messaging.Messenger;

/**
 * Adapts the Bukkit/Paper event model to {@code ServerLoader}, and carries Mivovex's messages
 * on the {@code mivovex:c2s} and {@code mivovex:s2c} plugin channels.
 *
 * <p>Lifecycle, ticks, command wiring and player events are fanned out from Bukkit events to the
 * hooks registered through {@code ServerLoader}.
 *
 * <p>Clientbound frames normally go through the Bukkit messenger. A raw custom payload packet is
 * used instead when the {@code mivovex.paper.s2c=nms} system property is set, when the plugin
 * is not enabled, or for a player who has not registered the channel but has already spoken on
 * {@code c2s}.
 */
public final class PaperServerLoader implements ServerLoader, Listener {

  /** Clientbound, server to client ({@code mivovex:s2c}), carrying the edit responses. */
  public static final String S2C_CHANNEL = "mivovex:s2c";

  /** Serverbound, client to server ({@code mivovex:c2s}), carrying the edit requests. */
  public static final String C2S_CHANNEL = "mivovex:c2s";

  /** The payload id for the raw packet send. */
  private static final ResourceLocation S2C_ID =
      ResourceLocation.fromNamespaceAndPath("mivovex", "s2c");

  private final MivovexPlugin plugin;
  /** Whether frames are sent as raw packets instead of through the messenger. */
  private final boolean nmsSend;

  /**
   * Copy-on-write lets hooks be added from any thread while a fan-out iterates. The iteration sees
   * a snapshot, so a hook added mid-fan-out first runs on the next event.
   */
  private final List<Consumer<MinecraftServer>> starting = new CopyOnWriteArrayList<>();
  private final List<Consumer<MinecraftServer>> started = new CopyOnWriteArrayList<>();
  private final List<Consumer<MinecraftServer>> stopping = new CopyOnWriteArrayList<>();
  private final List<Consumer<MinecraftServer>> stopped = new CopyOnWriteArrayList<>();
  private final List<Consumer<MinecraftServer>> afterSave = new CopyOnWriteArrayList<>();
  private final List<Consumer<MinecraftServer>> startTick = new CopyOnWriteArrayList<>();
  private final List<Consumer<ServerLevel>> startWorldTick = new CopyOnWriteArrayList<>();
  private final List<Consumer<MinecraftServer>> endTick = new CopyOnWriteArrayList<>();
  private final List<BiConsumer<MinecraftServer, ServerLevel>> worldUnload = new CopyOnWriteArrayList<>();
  private final List<Consumer<ServerPlayer>> join = new CopyOnWriteArrayList<>();
  private final List<Consumer<ServerPlayer>> disconnect = new CopyOnWriteArrayList<>();
  private final List<BiConsumer<CommandDispatcher<CommandSourceStack>, CommandBuildContext>> commands =
      new CopyOnWriteArrayList<>();
  /** Payload handlers for serverbound c2s. */
  private final List<BiConsumer<ServerPlayer, byte[]>> receivers = new CopyOnWriteArrayList<>();
  /**
   * Volatile because it is written on the thread running Paper's command build and read by
   * commandBuilds() from any thread.
   */
  private volatile int commandBuilds;

  /**
   * Every connection a message of ours has arrived on, held weakly so a closed one drops out.
   *
   * <p>A connection that has spoken on {@code c2s} can be answered by raw packet even before its
   * player registers {@code s2c}.
   */
  private final Set<ServerGamePacketListenerImpl> spokeC2S =
      Collections.synchronizedSet(
          Collections.newSetFromMap(new WeakHashMap<ServerGamePacketListenerImpl, Boolean>()));

  /** Raw packet sends to players not registered on {@code s2c}, counted by connection. */
  private final Map<ServerGamePacketListenerImpl, Integer> unregisteredSends =
      Collections.synchronizedMap(
          new WeakHashMap<ServerGamePacketListenerImpl, Integer>());

  /**
   * Players known to listen on {@code s2c}. Kept from Paper's channel registration events;
   * {@code enable()} also reads the players already online, and a quit clears the entry.
   */
  private final Set<UUID> registeredS2C = ConcurrentHashMap.newKeySet();

  /**
   * Connections that were already present when this enabling started, as after a reload. Their
   * frames are dropped until they send a {@code HELLO}.
   */
  private final ReloadedConnections<ServerGamePacketListenerImpl> reloaded =
      new ReloadedConnections<>();

  /**
   * Not volatile. Only the save handler, the task it schedules and disable() touch it.
   */
  private boolean afterSaveScheduled;

  PaperServerLoader(MivovexPlugin plugin) {
    this.plugin = Objects.requireNonNull(plugin);
    // The property is read once, at construction, so changing it later has no effect on this
    // instance.
    this.nmsSend = "nms".equals(System.getProperty("mivovex.paper.s2c"));
  }

  /** Installs this as the platform-wide server loader. */
  void install() {
    Loaders.installServer(this);
  }

  /**
   * Registers the Bukkit {@link Listener} and the plugin channels, and records the players who
   * are already online.
   */
  void enable() {
    Bukkit.getPluginManager().registerEvents(this, plugin);
    Messenger messenger = Bukkit.getMessenger();
    messenger.registerIncomingPluginChannel(plugin, C2S_CHANNEL, (channel, player, message) -> {
      // getHandle() is the ServerPlayer underneath Paper's Player.
      ServerPlayer handle = ((CraftPlayer) player).getHandle();
      // Only a player with a connection can be from before a reload; one without is always
      // delivered.
      if (handle.connection != null && !admitted(handle, message)) {
        return;
      }
      // Remember the speaker, so raw packets can reach it before it registers s2c.
      if (handle.connection != null) {
        spokeC2S.add(handle.connection);
      }
      // Every receiver gets the same array, so a receiver that changes it changes what later
      // receivers see.
      for (BiConsumer<ServerPlayer, byte[]> receiver : receivers) {
        receiver.accept(handle, message);
      }
    });
    messenger.registerOutgoingPluginChannel(plugin, S2C_CHANNEL);
    // Players already online announced their channels before this listener was registered, so
    // their registration is read here directly.
    for (Player online : Bukkit.getOnlinePlayers()) {
      if (online.getListeningPluginChannels().contains(S2C_CHANNEL)) {
        registeredS2C.add(online.getUniqueId());
      }
      // Anyone already here when this starts arrived under a previous enabling.
      ServerPlayer handle = ((CraftPlayer) online).getHandle();
      if (handle.connection != null) {
        reloaded.joinedBefore(handle.connection);
      }
    }
  }

  /**
   * Whether this frame belongs to a connection this enabling still trusts. The first frame
   * dropped from a connection is logged and the player is told.
   */
  private boolean admitted(ServerPlayer player, byte[] frame) {
    // Untracked connections skip Codec.peekType, so only frames from connections that predate this
    // enabling are inspected here.
    if (!reloaded.tracks(player.connection)) {
      return true;
    }
    // receive() both decides and counts, so it must be called exactly once per frame.
    switch (reloaded.receive(player.connection, Codec.peekType(frame))) {
      case FORWARD:
        return true;

      case DROP_AND_TELL:
        Mivovex.LOG.info("Mivovex: {}'s editor connected before Mivovex was enabled again"
            + " (a reload); what it sends is ignored until they rejoin",
            player.getGameProfile().getName());
        player.sendSystemMessage(Component.literal("Mivovex was reloaded on this server, so"
            + " your editor lost its connection to it. Rejoin the server to edit again.")
            .withStyle(ChatFormatting.YELLOW));
        return false;

      // DROP: later frames are dropped silently, so each player is told only once.
      default:
        return false;
    }
  }

  /** Frames dropped from this connection since the enabling, or -1 where none was tracked. */
  public int droppedSinceReload(ServerPlayer player) {
    // A player without a connection also yields -1, the same as an untracked one.
    return player.connection == null ? -1 : reloaded.dropped(player.connection);
  }

  /**
   * Marks a player's connection as having arrived before this enabling, or stops tracking it.
   * Does nothing for a player without a connection.
   */
  public void treatAsConnectedBeforeEnable(ServerPlayer player, boolean before) {
    if (player.connection == null) {
      return;
    }
    if (before) {
      reloaded.joinedBefore(player.connection);
    } else {
      reloaded.forget(player.connection);
    }
  }

  /** Unregisters the channels and drops the hooks and all per-player state. */
  void disable() {
    Messenger messenger = Bukkit.getMessenger();
    messenger.unregisterIncomingPluginChannel(plugin);
    messenger.unregisterOutgoingPluginChannel(plugin);
    // Every hook list in one place.
    for (List<?> hooks : List.of(starting, started, stopping, stopped, afterSave, startTick,
        startWorldTick, endTick, worldUnload, join, disconnect, commands, receivers)) {
      // Hooks are cleared and not restored, so they must be registered again after a re-enable.
      hooks.clear();
    }
    // With this cleared, a connection must speak on c2s again after a re-enable before it can be
    // answered by raw packet.
    spokeC2S.clear();
    unregisteredSends.clear();
    registeredS2C.clear();
    reloaded.clear();
    // Reset so the first save after a re-enable can schedule again, even if a task scheduled
    // before the disable never ran.
    afterSaveScheduled = false;
  }

  /** Whether sends always use the raw packet rather than the messenger. */
  public boolean sendsThroughNms() {
    return nmsSend;
  }

  // ---- fan-out entry points --------------------------------------------------------------

  void fireStarting(MinecraftServer server) {
    // Hooks run in registration order. An exception from one propagates and stops the rest, here
    // and in every fan-out below.
    starting.forEach(h -> h.accept(server));
  }

  void fireStarted(MinecraftServer server) {
    started.forEach(h -> h.accept(server));
  }

  void fireStopping(MinecraftServer server) {
    stopping.forEach(h -> h.accept(server));
  }

  void fireStopped(MinecraftServer server) {
    stopped.forEach(h -> h.accept(server));
  }

  /**
   * Registers the command tree through Paper's {@code COMMANDS} lifecycle event, so it is added
   * on every command build.
   *
   * <p>If the lifecycle manager refuses the handler, as when the plugin is enabled after the
   * server has started, the commands go straight onto the live dispatcher instead.
   */
  void registerCommandsOnEveryBuild() {
    try {
      registerLifecycleCommands();
    } catch (IllegalStateException refused) {
      // This writes into the live dispatcher, so the commands appear at once, but a later rebuild
      // of that dispatcher does not include them.
      MinecraftServer server = MinecraftServer.getServer();
      CommandBuildContext context = CommandBuildContext.simple(server.registryAccess(),
          server.getWorldData().enabledFeatures());
      commands.forEach(h -> h.accept(server.getCommands().getDispatcher(), context));
      Mivovex.LOG.warn(
          "Mivovex: enabled after start, so its commands are registered directly ({}); a"
              + " /minecraft:reload removes them until the server restarts", refused.getMessage());
    }
  }

  private void registerLifecycleCommands() {
    plugin.getLifecycleManager().registerEventHandler(LifecycleEvents.COMMANDS, event -> {
      MinecraftServer server = MinecraftServer.getServer();
      // A fresh scratch dispatcher for each build, so a rebuild never carries nodes over from the
      // previous one.
      CommandDispatcher<CommandSourceStack> scratch = new CommandDispatcher<>();
      CommandBuildContext context = CommandBuildContext.simple(server.registryAccess(),
          server.getWorldData().enabledFeatures());
      // Build into a scratch dispatcher, then hand each top-level literal to Paper's registrar.
      commands.forEach(h -> h.accept(scratch, context));
      for (CommandNode<CommandSourceStack> node : scratch.getRoot().getChildren()) {
        // Only literal nodes are handed to Paper; a root child of any other kind is skipped.
        if (node instanceof LiteralCommandNode<CommandSourceStack> literal) {
          // Generics are erased, so this cast checks nothing at runtime; the node is handed to
          // Paper's registrar unchanged.
          @SuppressWarnings("unchecked")
          LiteralCommandNode<io.papermc.paper.command.brigadier.CommandSourceStack> paperTyped =
              (LiteralCommandNode<io.papermc.paper.command.brigadier.CommandSourceStack>) (Object) literal;
          // "Mivovex" is the description argument, and the empty list means no aliases.
          event.registrar().register(paperTyped, "Mivovex", List.of());
        }
      }
      // Counted only after every node is registered, so a build whose hooks throw is not counted.
      commandBuilds++;
    });
  }

  /** How many times Paper has built the commands through the lifecycle event. */
  public int commandBuilds() {
    return commandBuilds;
  }

  // ---- ServerLoader fan-outs: each is fired by the Bukkit Listener below -----------------

  @EventHandler(priority = EventPriority.MONITOR)
  public void onTickStart(ServerTickStartEvent event) {
    MinecraftServer server = MinecraftServer.getServer();
    startTick.forEach(h -> h.accept(server));
    // Skips walking the levels when there is no per-world hook. Server hooks run before any world
    // hook, and each world runs all of its hooks before the next world starts.
    if (!startWorldTick.isEmpty()) {
      for (ServerLevel world : server.getAllLevels()) {
        startWorldTick.forEach(h -> h.accept(world));
      }
    }
  }

  /**
   * MONITOR, like every handler in this class: Bukkit calls these after the handlers that may
   * still change the event.
   */
  @EventHandler(priority = EventPriority.MONITOR)
  public void onTickEnd(ServerTickEndEvent event) {
    MinecraftServer server = MinecraftServer.getServer();
    endTick.forEach(h -> h.accept(server));
  }

  @EventHandler(priority = EventPriority.MONITOR)
  public void onJoin(PlayerJoinEvent event) {
    ServerPlayer player = ((CraftPlayer) event.getPlayer()).getHandle();
    join.forEach(h -> h.accept(player));
  }

  @EventHandler(priority = EventPriority.MONITOR)
  public void onQuit(PlayerQuitEvent event) {
    ServerPlayer player = ((CraftPlayer) event.getPlayer()).getHandle();
    try {
      disconnect.forEach(h -> h.accept(player));
    } finally {
      // Clear here as well as on Paper's unregistration event, even if a hook throws.
      registeredS2C.remove(event.getPlayer().getUniqueId());
    }
  }

  @EventHandler(priority = EventPriority.MONITOR)
  public void onRegisterChannel(PlayerRegisterChannelEvent event) {
    // Only s2c counts. Registering c2s alone does not make a player reachable through the
    // messenger.
    if (S2C_CHANNEL.equals(event.getChannel())) {
      registeredS2C.add(event.getPlayer().getUniqueId());
    }
  }

  @EventHandler(priority = EventPriority.MONITOR)
  public void onUnregisterChannel(PlayerUnregisterChannelEvent event) {
    if (S2C_CHANNEL.equals(event.getChannel())) {
      registeredS2C.remove(event.getPlayer().getUniqueId());
    }
  }

  /**
   * Defers the after-save fan-out to a Bukkit task, scheduling at most one until it has run, so
   * saving several worlds fires the hooks once.
   */
  @EventHandler(priority = EventPriority.MONITOR)
  public void onWorldSaveStarting(WorldSaveEvent event) {
    // Nothing is scheduled while there is no after-save hook, so a hook added later first fires on
    // the next save.
    if (afterSaveScheduled || afterSave.isEmpty()) {
      return;
    }
    afterSaveScheduled = true;
    Bukkit.getScheduler().runTask(plugin, () -> {
      // Cleared before the hooks run, so a save triggered from inside a hook can schedule another
      // task.
      afterSaveScheduled = false;
      MinecraftServer server = MinecraftServer.getServer();
      afterSave.forEach(h -> h.accept(server));
    });
  }

  /** Runs the world-unload hooks unless the unload was cancelled. */
  @EventHandler(priority = EventPriority.MONITOR)
  public void onWorldUnload(WorldUnloadEvent event) {
    // MONITOR handlers still receive cancelled events by default, so a cancelled unload has to be
    // filtered out here.
    if (event.isCancelled()) {
      return;
    }
    MinecraftServer server = MinecraftServer.getServer();
    ServerLevel world = ((CraftWorld) event.getWorld()).getHandle();
    worldUnload.forEach(h -> h.accept(server, world));
  }

  // ---- ServerLoader: environment ---------------------------------------------------------

  /**
   * Bukkit and Paper have no separate configuration and game directories, so both are the
   * plugin's data folder.
   */
  @Override
  public Path configDir() {
    // Absolute, so paths resolved against it do not depend on the process working directory.
    return plugin.getDataFolder().toPath().toAbsolutePath();
  }

  @Override
  public Path gameDir() {
    return configDir();
  }

  @Override
  public String modVersion() {
    // The version from the plugin metadata.
    return plugin.getPluginMeta().getVersion();
  }

  @Override
  public boolean isModLoaded(String modId) {
    // A mod id is looked up as a plugin name. A plugin with that name counts whether or not it is
    // enabled.
    return Bukkit.getPluginManager().getPlugin(modId) != null;
  }

  @Override
  public boolean isDevelopment() {
    // True only when the property is set to "true", in any letter case.
    return Boolean.getBoolean("mivovex.dev");
  }

  // ---- ServerLoader: lifecycle and ticks -------------------------------------------------

  @Override
  public void onServerStarting(Consumer<MinecraftServer> hook) {
    // Null hooks are rejected at registration, so they cannot fail later inside a fan-out.
    starting.add(Objects.requireNonNull(hook));
  }

  @Override
  public void onServerStarted(Consumer<MinecraftServer> hook) {
    started.add(Objects.requireNonNull(hook));
  }

  @Override
  public void onServerStopping(Consumer<MinecraftServer> hook) {
    stopping.add(Objects.requireNonNull(hook));
  }

  @Override
  public void onServerStopped(Consumer<MinecraftServer> hook) {
    stopped.add(Objects.requireNonNull(hook));
  }

  @Override
  public void onAfterSave(Consumer<MinecraftServer> hook) {
    afterSave.add(Objects.requireNonNull(hook));
  }

  @Override
  public void onStartServerTick(Consumer<MinecraftServer> hook) {
    startTick.add(Objects.requireNonNull(hook));
  }

  @Override
  public void onStartWorldTick(Consumer<ServerLevel> hook) {
    startWorldTick.add(Objects.requireNonNull(hook));
  }

  @Override
  public void onEndServerTick(Consumer<MinecraftServer> hook) {
    endTick.add(Objects.requireNonNull(hook));
  }

  @Override
  public void onWorldUnload(BiConsumer<MinecraftServer, ServerLevel> hook) {
    worldUnload.add(Objects.requireNonNull(hook));
  }

  // ---- ServerLoader: players -------------------------------------------------------------

  @Override
  public void onPlayerJoin(Consumer<ServerPlayer> hook) {
    join.add(Objects.requireNonNull(hook));
  }

  @Override
  public void onPlayerDisconnect(Consumer<ServerPlayer> hook) {
    disconnect.add(Objects.requireNonNull(hook));
  }

  // ---- ServerLoader: command wiring ------------------------------------------------------

  @Override
  public void onCommands(BiConsumer<CommandDispatcher<CommandSourceStack>, CommandBuildContext> hook) {
    commands.add(Objects.requireNonNull(hook));
  }

  // ---- ServerLoader: the c2s receiver ----------------------------------------------------

  @Override
  public void receiveC2S(BiConsumer<ServerPlayer, byte[]> handler) {
    receivers.add(Objects.requireNonNull(handler));
  }

  // ---- ServerLoader: sending s2c --------------------------------------------------------

  @Override
  public boolean canSendS2C(ServerPlayer player) {
    // Sharing route() with sendS2C keeps this answer and the actual send in step.
    return route(player) != S2CRoute.NONE;
  }

  @Override
  public void sendS2C(ServerPlayer player, byte[] frame) {
    // Registration is read once and used for both the route and the count, so the two agree even
    // if registration changes in between.
    boolean registered = registered(player);
    S2CRoute route = route(player, registered);
    switch (route) {
      case MESSENGER -> player.getBukkitEntity().sendPluginMessage(plugin, S2C_CHANNEL, frame);
      case PACKET -> {
        // A player who has not registered s2c still gets the frame; the send is counted for
        // diagnosis.
        if (!registered && player.connection != null) {
          // The first send stores 1 and each later send adds 1. The count is keyed by connection,
          // so it ends with that connection.
          unregisteredSends.merge(player.connection, 1, Integer::sum);
        }
        sendThroughNms(player, frame);
      }
      default -> { /* NONE: drop */ }
    }
  }

  /** Which path a frame for this player would travel. */
  public S2CRoute route(ServerPlayer player) {
    return route(player, registered(player));
  }

  private S2CRoute route(ServerPlayer player, boolean registered) {
    // Looked up by connection, not by player, so after a rejoin the player must speak on c2s again
    // to be reachable without registering.
    boolean spoke = player.connection != null && spokeC2S.contains(player.connection);
    // Raw packets when forced by the system property, or while the plugin is not enabled and
    // the messenger is not available to it.
    return S2CRoute.of(registered, spoke, nmsSend || !plugin.isEnabled());
  }

  /** Raw frames sent to this player before they registered {@code s2c}, for diagnosis. */
  public int sentBeforeRegistration(ServerPlayer player) {
    // Returns 0, not -1, both for a player without a connection and for one with no unregistered
    // sends.
    return player.connection == null
        ? 0 : unregisteredSends.getOrDefault(player.connection, 0);
  }

  private boolean registered(ServerPlayer player) {
    return registeredS2C.contains(player.getUUID());
  }

  /** Sends the frame as a raw custom payload packet on the player's connection, if any. */
  public static void sendThroughNms(ServerPlayer player, byte[] frame) {
    // Without a connection the frame is dropped silently.
    if (player.connection == null) {
      return;
    }
    // wrappedBuffer shares the array without copying it, so the caller must not change frame after
    // this call.
    DiscardedPayload payload = new DiscardedPayload(S2C_ID, Unpooled.wrappedBuffer(frame));
    player.connection.send(new ClientboundCustomPayloadPacket(payload));
  }

  // ---- ServerLoader: permissions ---------------------------------------------------------

  @Override
  public boolean hasPermission(ServerPlayer player, String node, int fallbackOpLevel) {
    Player bukkit = player.getBukkitEntity();
    // An explicitly set node wins even when it is set to false. Only an unset node falls back to
    // the operator level.
    if (bukkit.isPermissionSet(node)) {
      return bukkit.hasPermission(node);
    }
    return player.hasPermissions(fallbackOpLevel);
  }
}
