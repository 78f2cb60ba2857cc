// Stand-in for WorldGuard 7.0: cuboid regions, owners, members, build flags.
package com.sk89q.worldguard.config;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import com.sk89q.worldedit.world.World;

public class ConfigurationManager {
    private final Map<String, WorldConfiguration> worlds = new ConcurrentHashMap<>();

    public WorldConfiguration get(World world) {
        // Gives default settings per world name; WorldGuard's Bukkit manager loads each world's
        // settings from its files.
        return worlds.computeIfAbsent(world.getName(), n -> new WorldConfiguration());
    }
}
