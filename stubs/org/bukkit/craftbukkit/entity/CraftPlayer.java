// Stand-in for CraftBukkit (Paper 1.21.1 server).
package org.bukkit.craftbukkit.entity;

import io.papermc.paper.entity.TeleportFlag;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.server.level.ServerPlayer;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerRegisterChannelEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.plugin.Plugin;

/** A player: explicit permission nodes by player name (kept by the host across sessions), plugin channels, sends. */
public class CraftPlayer extends CraftEntity implements Player {
    public static final Map<String, Map<String, Boolean>> PERMISSIONS = new ConcurrentHashMap<>();
    private final Set<String> channels = ConcurrentHashMap.newKeySet();

    public CraftPlayer(ServerPlayer player) {
        super(player);
    }

    @Override public ServerPlayer getHandle() { return (ServerPlayer) entity; }
    @Override public String getName() { return getHandle().getGameProfile().getName(); }
    @Override public boolean isOp() { return getHandle().hasPermissions(4); }

    private Map<String, Boolean> nodes() {
        return PERMISSIONS.getOrDefault(getName().toLowerCase(Locale.ROOT), Map.of());
    }

    @Override public boolean isPermissionSet(String name) { return nodes().containsKey(name.toLowerCase(Locale.ROOT)); }

    /** An explicit node wins; an unset one is granted to operators, as Bukkit's default is. */
    @Override public boolean hasPermission(String name) {
        Boolean set = nodes().get(name.toLowerCase(Locale.ROOT));
        // Unset nodes fall back to operator status even for registered permissions, whose declared
        // default Bukkit would use.
        return set != null ? set : isOp();
    }

    @Override public Set<String> getListeningPluginChannels() { return Set.copyOf(channels); }

    /** Adds a channel the client registered, firing the event as the server does. */
    public void addChannel(String channel) {
        if (channels.add(channel)) Bukkit.getPluginManager().callEvent(new PlayerRegisterChannelEvent(this, channel));
    }

    @Override public void sendPluginMessage(Plugin source, String channel, byte[] message) {
        if (!Bukkit.getMessenger().isOutgoingChannelRegistered(source, channel)) {
            throw new IllegalArgumentException("Attempted to send a plugin message through the unregistered channel '" + channel + "'");
        }
        if (getHandle().connection == null || !channels.contains(channel)) return;
        // Prints the payload as hex rather than sending it.
        System.out.println((channel.equals("mivovex:s2c") ? "s2c " + getName() : "message " + getName() + " " + channel) + " " + HexFormat.of().formatHex(message));
    }

    @Override public boolean teleport(Location to, PlayerTeleportEvent.TeleportCause cause, TeleportFlag... flags) {
        // Ignores cause and flags, stays in the current world, fires no PlayerTeleportEvent and
        // always returns true, unlike Paper.
        getHandle().teleportTo(to.getX(), to.getY(), to.getZ());
        System.out.println("teleport " + getName() + " " + to.getX() + " " + to.getY() + " " + to.getZ());
        return true;
    }
}
