// Stand-in for WorldGuard 7.0: cuboid regions, owners, members, build flags.
package com.sk89q.worldguard;

import com.sk89q.worldguard.config.ConfigurationManager;
import com.sk89q.worldguard.internal.platform.WorldGuardPlatform;
import com.sk89q.worldguard.protection.regions.RegionContainer;
import com.sk89q.worldguard.session.SessionManager;

public final class WorldGuard {
    private static final WorldGuard INSTANCE = new WorldGuard();
    /**
     * Built with the singleton here; in WorldGuard the Bukkit plug-in sets the platform as it
     * loads.
     */
    private final WorldGuardPlatform platform = new Platform();

    public static WorldGuard getInstance() { return INSTANCE; }

    /** Set by the host to play a WorldGuard whose API no longer links. */
    public static volatile boolean unusable;

    public WorldGuardPlatform getPlatform() {
        if (unusable) throw new NoSuchMethodError("com.sk89q.worldguard.WorldGuard.getPlatform()");
        return platform;
    }

    private static final class Platform implements WorldGuardPlatform {
        private final RegionContainer regions = new RegionContainer();
        private final SessionManager sessions = new SessionManager();
        private final ConfigurationManager config = new ConfigurationManager();

        @Override public RegionContainer getRegionContainer() { return regions; }
        @Override public SessionManager getSessionManager() { return sessions; }
        @Override public ConfigurationManager getGlobalStateManager() { return config; }
    }
}
