// Stand-in for WorldGuard 7.0: cuboid regions, owners, members, build flags.
package com.sk89q.worldguard;

import org.bukkit.entity.Player;

public class LocalPlayer {
    private final Player player;

    public LocalPlayer(Player player) {
        this.player = player;
    }

    public String getName() { return player.getName(); }
    public boolean hasPermission(String node) { return player.hasPermission(node); }
}
