package dev.mivovex.paper.perm;

import dev.mivovex.mc.Mivovex;
import dev.mivovex.mc.net.ServerNet;
import dev.mivovex.server.engine.impl.EngineEditService;
import dev.mivovex.server.engine.impl.ServerScatter;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.bukkit.Bukkit;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandSendEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;

/**
 * Re-checks a player's editor permissions and jobs when their permissions may have changed:
 * whenever the command tree is sent to them and, with LuckPerms, whenever LuckPerms
 * recalculates their data.
 */
public final class PermissionWatch implements Listener {

    /**
     * The session object tells a reconnection apart from the same login. It is compared by
     * identity.
     */
    private record Seen(Player session, boolean op) {}

    private final EngineEditService<ServerPlayer, ServerLevel> service;
    private final ServerScatter<ServerPlayer, ServerLevel> scatter;
    private final Map<UUID, Seen> ops = new ConcurrentHashMap<>();
    private final Plugin plugin;

    private PermissionWatch(Plugin plugin,
                            EngineEditService<ServerPlayer, ServerLevel> service,
                            ServerScatter<ServerPlayer, ServerLevel> scatter) {
        this.plugin = Objects.requireNonNull(plugin);
        this.service = Objects.requireNonNull(service);
        this.scatter = Objects.requireNonNull(scatter);
    }

    /** Registers the watch and, if LuckPerms is present, its event subscriptions. */
    public static PermissionWatch register(Plugin plugin,
                                           EngineEditService<ServerPlayer, ServerLevel> service,
                                           ServerScatter<ServerPlayer, ServerLevel> scatter) {
        var watch = new PermissionWatch(plugin, service, scatter);
        Bukkit.getPluginManager().registerEvents(watch, plugin);
        // Players already online get a baseline, so a later op change is noticed.
        for (var online : Bukkit.getOnlinePlayers()) watch.ops.put(online.getUniqueId(), new Seen(online, online.isOp()));
        if (Bukkit.getPluginManager().isPluginEnabled("LuckPerms")) {
            try {
                LuckPermsHook.register(plugin, watch);
                Mivovex.LOG.info("Mivovex: LuckPerms permission changes apply at once");
            } catch (LinkageError | RuntimeException unexpected) {
                Mivovex.LOG.warn("Mivovex: LuckPerms' events could not be used ({}); permission changes apply when the command tree is sent again or within two seconds",
                        unexpected.toString());
            }
        }
        return watch;
    }

    /** Each command tree sent to a player is a cue to re-check them. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void commandsSent(PlayerCommandSendEvent event) {
        recheck(event.getPlayer());
    }

    /** Drops the player's entry, so the map does not keep every player ever seen. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void quit(PlayerQuitEvent event) {
        forget(event.getPlayer());
    }

    /** Conditional: a reconnection may already have replaced this session's entry, which then stays. */
    private void forget(Player session) {
        // Removes the entry only when it still belongs to this exact session object.
        ops.computeIfPresent(session.getUniqueId(), (id, known) -> known.session() == session ? null : known);
    }

    /** From a LuckPerms event, which may arrive off the main thread: the re-check runs on the main thread. */
    void recheckSoon(UUID id) {
        // On the main thread the re-check runs at once. A UUID with no online player is ignored.
        if (Bukkit.isPrimaryThread()) {
            var player = Bukkit.getPlayer(id);
            if (player != null) recheck(player);
        } else {
            // The player is looked up again when the task runs, because they may have left in the
            // meantime.
            Bukkit.getScheduler().runTask(plugin, () -> {
                var player = Bukkit.getPlayer(id);
                if (player != null) recheck(player);
            });
        }
    }

    void recheck(Player bukkit) {
        // Assumes the CraftBukkit player implementation to reach the server player.
        var player = ((CraftPlayer) bukkit).getHandle();
        // A disconnected player is only forgotten; forget leaves a newer session's entry alone.
        if (player.hasDisconnected()) {
            forget(bukkit);
            return;
        }
        // One op sample, recorded and compared with the previous one of the same session; an
        // op change re-checks all worlds.
        boolean op = bukkit.isOp();
        // The first sample, or one from a new session, gives false. For example, op false then
        // true in the same session re-checks all worlds.
        var was = ops.put(bukkit.getUniqueId(), new Seen(bukkit, op));
        boolean allWorlds = was != null && was.session() == bukkit && was.op() != op;
        // Push the permissions to the editor first; a failure here does not stop the job re-check.
        try {
            ServerNet.permissionsChanged(player);
        } catch (RuntimeException | LinkageError unexpected) {
            Mivovex.LOG.error("Mivovex: pushing the editor permissions failed", unexpected);
        }
        try {
            // The service is re-checked before the scatter. If the service throws, the scatter is
            // skipped for this round.
            service.revalidate(player, allWorlds);
            scatter.revalidate(player);
        } catch (RuntimeException | LinkageError unexpected) {
            Mivovex.LOG.error("Mivovex: re-checking {}'s editor jobs failed", bukkit.getName(), unexpected);
        }
    }
}
