package dev.mivovex.server.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import dev.mivovex.core.history.HistoryLimits;
import dev.mivovex.protocol.v2.S2C;
import dev.mivovex.server.ServerLog;
import dev.mivovex.server.library.Library;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

/**
 * The admin policy file, {@code server.json}: read once at start, with defaults for whatever it
 * leaves out.
 */
public final class MivovexConfig {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /** Whether players may edit at all. */
    public boolean editingEnabled = true;

    /** What a job does when it reaches chunks that are not loaded. */
    public UnloadedPolicy unloaded = UnloadedPolicy.LOAD;

    public Limits limits = new Limits();
    public History history = new History();
    public Executor executor = new Executor();
    public Scatter scatter = new Scatter();
    public Transform transform = new Transform();
    public LibrarySection library = new LibrarySection();

    /** Per-request limits, told to the client at the handshake. */
    public static final class Limits {
        /** The most cells one job may touch. */
        public long maxCells = 8L << 20;
        /** The most jobs one player may have queued. */
        public int maxQueuedJobs = 4;
        /** The most dabs one player may send a second. */
        public int maxDabsPerSecond = 40;
        /** The largest brush radius. */
        public int maxBrushRadius = 64;
        /** The largest clipboard, in cells. */
        public long maxClipboardCells = 8L << 20;
    }

    public static final class History {
        /** Keep undo history on disk across restarts. */
        public boolean persist = true;
        /** The most disk the history folder may use. */
        public long maxDiskBytes = 1L << 30;
        /** Entries older than this are dropped from disk. */
        public int maxAgeDays = 7;
        public int maxEntries = HistoryLimits.DEFAULTS.maxEntries();
        public long maxBytesPerPlayer = HistoryLimits.DEFAULTS.maxBytesPerPlayer();
        public long maxBytesTotal = HistoryLimits.DEFAULTS.maxBytesTotal();
    }

    /** The share of each tick the edit executor may use. */
    public static final class Executor {
        public double dedicatedTickMillis = 15;
        public double integratedTickMillis = 8;
    }

    public static final class Scatter {
        /** The scatter lane's share of the executor's tick. */
        public double tickShare = 0.25;
    }

    public static final class Transform {
        /** Turn unknown blocks with a {@code facing} property as if they were vanilla. */
        public boolean moddedFacingFallback = true;
    }

    public static final class LibrarySection {
        public long maxFileBytes = 16L << 20;
        public int maxFiles = 1000;
    }

    /**
     * Reads the file, or writes the defaults there when it is absent. A file that cannot be read
     * is logged and the defaults are used.
     */
    public static MivovexConfig load(Path file) {
        if (!Files.exists(file)) {
            MivovexConfig defaults = new MivovexConfig();
            try {
                Files.createDirectories(file.getParent());
                Files.writeString(file, GSON.toJson(defaults));
            } catch (IOException e) {
                ServerLog.LOG.warn("Mivovex: cannot write the default {} ({})", file, e.toString());
            }
            return defaults;
        }
        try {
            MivovexConfig config = GSON.fromJson(Files.readString(file), MivovexConfig.class);
            return config == null ? new MivovexConfig() : config.filled();
        } catch (IOException | JsonParseException e) {
            ServerLog.LOG.error("Mivovex: cannot read {} ({}); using the defaults", file, e.toString());
            return new MivovexConfig();
        }
    }

    /** Sections the file left out get their defaults. */
    private MivovexConfig filled() {
        if (unloaded == null) unloaded = UnloadedPolicy.LOAD;
        if (limits == null) limits = new Limits();
        if (history == null) history = new History();
        if (executor == null) executor = new Executor();
        if (scatter == null) scatter = new Scatter();
        if (transform == null) transform = new Transform();
        if (library == null) library = new LibrarySection();
        return this;
    }

    public long historyMaxAgeMillis() {
        return TimeUnit.DAYS.toMillis(history.maxAgeDays);
    }

    public HistoryLimits historyLimits() {
        return new HistoryLimits(history.maxEntries, history.maxBytesPerPlayer, history.maxBytesTotal);
    }

    /** The limits the client is told at the handshake. */
    public S2C.Limits toLimits() {
        return new S2C.Limits(limits.maxCells, limits.maxBrushRadius, limits.maxDabsPerSecond,
                limits.maxQueuedJobs, library.maxFileBytes, limits.maxClipboardCells);
    }

    public Library.Settings toLibrarySettings() {
        return new Library.Settings(library.maxFileBytes, library.maxFiles);
    }
}
