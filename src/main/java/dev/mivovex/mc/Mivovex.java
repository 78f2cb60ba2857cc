package dev.mivovex.mc;

import dev.mivovex.mc.loader.Loaders;
import dev.mivovex.server.EngineVersion;
import dev.mivovex.server.ServerLog;

import org.slf4j.Logger;

/**
 * Constants and build identifiers shared by the mod.
 */
public final class Mivovex {

    /** Mod id. */
    public static final String MOD_ID = "mivovex";

    /** The server-engine logger. */
    public static final Logger LOG = ServerLog.LOG;

    /**
     * The engine build, as reported by {@link EngineVersion}. For the loader's artifact version see
     * {@link #productBuildId()}.
     */
    public static String buildId() {
        return EngineVersion.get();
    }

    /**
     * The mod version reported by the active loader, looked up once and then cached. This is the
     * counterpart of the engine-facing {@link #buildId()}.
     */
    public static String productBuildId() {
        // Read the volatile field once so the null check and the return use the same value. Two
        // threads may both find it null and both ask the loader; each stores what the loader
        // reports.
        String id = productBuildId;
        if (id == null) {
            id = Loaders.info().modVersion();
            productBuildId = id;
        }
        return id;
    }

    /**
     * Filled on first call to productBuildId; null means not looked up yet.
     */
    private static volatile String productBuildId;

    private Mivovex() {}
}
