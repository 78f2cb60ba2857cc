// Stand-in for the Paper 1.21.1 API (Bukkit).
package org.bukkit.entity;

import java.util.Set;
import io.papermc.paper.entity.TeleportFlag;
import org.bukkit.Location;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.plugin.Plugin;

public interface Player extends Entity {
    String getName();
    boolean isOp();
    boolean isPermissionSet(String name);
    boolean hasPermission(String name);
    Set<String> getListeningPluginChannels();
    void sendPluginMessage(Plugin source, String channel, byte[] message);
    boolean teleport(Location location, PlayerTeleportEvent.TeleportCause cause, TeleportFlag... flags);
}
