// Stand-in for WorldGuard 7.0: cuboid regions, owners, members, build flags.
package com.sk89q.worldguard.protection.regions;

import com.sk89q.worldedit.util.Location;
import com.sk89q.worldedit.world.World;
import com.sk89q.worldguard.LocalPlayer;
import com.sk89q.worldguard.protection.flags.Flags;
import com.sk89q.worldguard.protection.flags.StateFlag;
import com.sk89q.worldguard.protection.managers.RegionManager;

public class RegionQuery {
    private final RegionContainer container;

    RegionQuery(RegionContainer container) {
        this.container = container;
    }

    /**
     * As WorldGuard answers it for one priority: an explicit DENY of BUILD or a given flag in a
     * region holding the point refuses; so does a region holding it whose owner or member the
     * player is not, unless every flag asked is explicitly allowed there. No region: allowed.
     */
    public boolean testBuild(Location location, LocalPlayer player, StateFlag... flags) {
        RegionManager manager = container.get((World) location.getExtent());
        // Refuses whenever the manager is null; WorldGuard refuses only while regions are enabled
        // for the world and allows everything when they are off.
        if (manager == null) return false;
        for (ProtectedRegion region : manager.getApplicableRegions(location.toBlockPoint())) {
            if (region.getFlag(Flags.BUILD) == StateFlag.State.DENY) return false;
            boolean allAllowed = flags.length > 0;
            for (StateFlag flag : flags) {
                StateFlag.State state = region.getFlag(flag);
                if (state == StateFlag.State.DENY) return false;
                allAllowed &= state == StateFlag.State.ALLOW;
            }
            if (!region.isMember(player) && !allAllowed && region.getFlag(Flags.BUILD) != StateFlag.State.ALLOW) return false;
        }
        return true;
    }
}
