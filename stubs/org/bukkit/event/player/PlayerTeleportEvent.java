// Stand-in for the Paper 1.21.1 API (Bukkit).
package org.bukkit.event.player;

public class PlayerTeleportEvent {
    public enum TeleportCause {
        PLUGIN, COMMAND, UNKNOWN
    }
}
