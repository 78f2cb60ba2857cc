// Stand-in for WorldEdit 7.3 (what WorldGuard queries take).
package com.sk89q.worldedit.bukkit;

import com.sk89q.worldedit.world.World;

public final class BukkitAdapter {

    public static World adapt(org.bukkit.World world) {
        return new BukkitWorld(world.getName());
    }

    /** A Bukkit world as WorldEdit sees it: known by its name. */
    public record BukkitWorld(String getName) implements World {
    }
}
