/*
 * Resolves and creates the mivovex folder inside a world folder, logging a warning instead of
 * throwing when it cannot be created.
 */
package dev.mivovex.mc.config;

import dev.mivovex.mc.Mivovex;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Mivovex's folder inside a world folder.
 */
public final class FolderMigration {

    /** The folder's name. */
    static final String FOLDER = "mivovex";

    private FolderMigration() {}

    /**
     * {@code <world>/mivovex}, created when missing. Never throws: a folder that cannot be made is
     * logged, and the path is returned for the caller to fail on when it uses it.
     */
    public static Path worldDir(Path worldRoot) {
        Path dir = worldRoot.resolve(FOLDER);
        try {
            Files.createDirectories(dir);
        } catch (IOException | RuntimeException e) {
            Mivovex.LOG.warn("Mivovex: cannot create {} ({})", dir, e.toString());
        }
        return dir;
    }
}
