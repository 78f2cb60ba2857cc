// Stand-in for WorldGuard 7.0: cuboid regions, owners, members, build flags.
package com.sk89q.worldguard.protection.regions;

import java.awt.Rectangle;
import java.awt.geom.Area;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldguard.LocalPlayer;
import com.sk89q.worldguard.protection.flags.StateFlag;

public abstract class ProtectedRegion {
    private final String id;
    private final Set<String> owners = ConcurrentHashMap.newKeySet();
    private final Set<String> members = ConcurrentHashMap.newKeySet();
    private final Map<StateFlag, StateFlag.State> flags = new ConcurrentHashMap<>();

    protected ProtectedRegion(String id) {
        this.id = id;
    }

    public String getId() { return id; }
    public abstract BlockVector3 getMinimumPoint();
    public abstract BlockVector3 getMaximumPoint();
    public abstract boolean contains(BlockVector3 position);

    /** Owner and member names, lower case. */
    public Set<String> getOwners() { return owners; }
    public Set<String> getMembers() { return members; }

    /**
     * Matches lower-case names only; WorldGuard's isMember also matches UUIDs and groups and looks
     * through parent regions.
     */
    public boolean isMember(LocalPlayer player) {
        String name = player.getName().toLowerCase(Locale.ROOT);
        return owners.contains(name) || members.contains(name);
    }

    public StateFlag.State getFlag(StateFlag flag) { return flags.get(flag); }

    public void setFlag(StateFlag flag, StateFlag.State state) {
        if (state == null) flags.remove(flag); else flags.put(flag, state);
    }

    /** The candidates whose bounding box meets this one's and that {@link #intersects} accepts. */
    public List<ProtectedRegion> getIntersectingRegions(Collection<ProtectedRegion> candidates) {
        Area area = toArea();
        List<ProtectedRegion> found = new ArrayList<>();
        for (ProtectedRegion region : candidates) {
            if (boxesMeet(region) && intersects(region, area)) found.add(region);
        }
        return found;
    }

    private boolean boxesMeet(ProtectedRegion other) {
        BlockVector3 min = getMinimumPoint(), max = getMaximumPoint();
        BlockVector3 oMin = other.getMinimumPoint(), oMax = other.getMaximumPoint();
        return oMax.x() >= min.x() && oMin.x() <= max.x() && oMax.y() >= min.y() && oMin.y() <= max.y()
                && oMax.z() >= min.z() && oMin.z() <= max.z();
    }

    protected Area toArea() {
        BlockVector3 min = getMinimumPoint(), max = getMaximumPoint();
        return new Area(new Rectangle(min.x(), min.z(), max.x() - min.x() + 1, max.z() - min.z() + 1));
    }

    protected boolean intersects(ProtectedRegion region, Area thisArea) {
        Area other = region.toArea();
        other.intersect(thisArea);
        return !other.isEmpty();
    }
}
