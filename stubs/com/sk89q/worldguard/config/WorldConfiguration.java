// Stand-in for WorldGuard 7.0: cuboid regions, owners, members, build flags.
package com.sk89q.worldguard.config;

public class WorldConfiguration {
    public boolean useRegions = true;
}
