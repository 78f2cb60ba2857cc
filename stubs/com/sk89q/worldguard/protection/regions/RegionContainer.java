// Stand-in for WorldGuard 7.0: cuboid regions, owners, members, build flags.
package com.sk89q.worldguard.protection.regions;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import com.sk89q.worldedit.world.World;
import com.sk89q.worldguard.protection.managers.RegionManager;

/** A region manager per world; a world marked as failed has none, as when its region data did not load. */
public class RegionContainer {
    private final Map<String, RegionManager> managers = new ConcurrentHashMap<>();
    private final Set<String> failed = ConcurrentHashMap.newKeySet();

    public RegionManager get(World world) {
        // Makes an empty manager on first request; WorldGuard's managers are loaded with their
        // worlds, and it gives null otherwise.
        return failed.contains(world.getName()) ? null : managers.computeIfAbsent(world.getName(), n -> new RegionManager());
    }

    public void setFailed(String world, boolean failed) {
        if (failed) this.failed.add(world); else this.failed.remove(world);
    }

    public RegionQuery createQuery() {
        return new RegionQuery(this);
    }
}
