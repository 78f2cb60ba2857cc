package dev.mivovex.server;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/** The engine version, read from a properties resource on the classpath. */
public final class EngineVersion {
    /** The value reported when no version is available. */
    public static final String UNKNOWN = "unknown";

    private static final String RESOURCE = "/dev/mivovex/server/engine.properties";

    /**
     * The cache is unsynchronized, so racing first callers may each read the resource; volatile
     * makes any stored string fully visible.
     */
    private static volatile String cached;

    private EngineVersion() {}

    /**
     * The engine version. An unsubstituted placeholder and a missing resource both
     * read as {@link #UNKNOWN}.
     */
    public static String get() {
        String v = cached;
        if (v == null) {
            v = read();
            cached = v;
        }
        return v;
    }

    private static String read() {
        try (InputStream in = EngineVersion.class.getResourceAsStream(RESOURCE)) {
            if (in == null) return UNKNOWN;
            Properties p = new Properties();
            p.load(in);
            String v = p.getProperty("version", "").trim();
            if (v.isEmpty() || v.contains("${")) return UNKNOWN; // not substituted
            return v;
        } catch (IOException | RuntimeException e) {
            return UNKNOWN;
        }
    }
}
