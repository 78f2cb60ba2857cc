// Stand-in for the Paper 1.21.1 API (Bukkit).
package org.bukkit.event.entity;

public class CreatureSpawnEvent {
    public enum SpawnReason {
        COMMAND, CUSTOM, DEFAULT
    }
}
