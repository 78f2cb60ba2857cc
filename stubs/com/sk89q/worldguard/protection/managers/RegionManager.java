// Stand-in for WorldGuard 7.0: cuboid regions, owners, members, build flags.
package com.sk89q.worldguard.protection.managers;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldguard.protection.ApplicableRegionSet;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;

public class RegionManager {
    private final Map<String, ProtectedRegion> regions = new ConcurrentHashMap<>();

    public void addRegion(ProtectedRegion region) { regions.put(region.getId().toLowerCase(Locale.ROOT), region); }
    /**
     * Returns the one region removed, or null; WorldGuard returns the set of regions removed.
     */
    public ProtectedRegion removeRegion(String id) { return regions.remove(id.toLowerCase(Locale.ROOT)); }
    public ProtectedRegion getRegion(String id) { return regions.get(id.toLowerCase(Locale.ROOT)); }

    public ApplicableRegionSet getApplicableRegions(ProtectedRegion region) {
        return new ApplicableRegionSet(region.getIntersectingRegions(regions.values()));
    }

    public ApplicableRegionSet getApplicableRegions(BlockVector3 position) {
        List<ProtectedRegion> found = new ArrayList<>();
        for (ProtectedRegion region : regions.values()) {
            if (region.contains(position)) found.add(region);
        }
        return new ApplicableRegionSet(found);
    }
}
