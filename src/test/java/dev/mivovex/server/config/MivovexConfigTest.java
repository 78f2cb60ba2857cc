/*
 * Loads the server config from JSON and checks its fallbacks. An absent file yields the defaults
 * and is written out. A malformed file yields the defaults. A partial file keeps its values, and
 * the sections it lacks take defaults.
 */
package dev.mivovex.server.config;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MivovexConfigTest {

    @TempDir Path dir;

    @Test
    void absentFileGivesTheDefaultsAndWritesThem() throws Exception {
        // The plugin folder does not exist yet, so the file check below also shows that load
        // creates parent folders.
        Path file = dir.resolve("plugin/server.json");
        MivovexConfig config = MivovexConfig.load(file);
        assertTrue(config.editingEnabled);
        assertTrue(Files.isRegularFile(file));
        assertEquals(config.limits.maxCells, MivovexConfig.load(file).toLimits().maxJobCells());
    }

    @Test
    void givenValuesAreKeptAndMissingSectionsFilled() throws Exception {
        Path file = dir.resolve("server.json");
        Files.writeString(file, "{\"editingEnabled\": false, \"history\": {\"persist\": false, \"maxAgeDays\": 2}}");
        MivovexConfig config = MivovexConfig.load(file);
        assertFalse(config.editingEnabled);
        assertFalse(config.history.persist);
        // A maxAgeDays of 2 becomes 2 × 24 × 3600 × 1000 = 172,800,000 ms.
        assertEquals(2L * 24 * 3600 * 1000, config.historyMaxAgeMillis());
        // scatter is absent from the JSON, so it must match a fresh instance's default.
        assertEquals(new MivovexConfig().scatter.tickShare, config.scatter.tickShare);
    }

    @Test
    void unreadableFileGivesTheDefaults() throws Exception {
        Path file = dir.resolve("server.json");
        Files.writeString(file, "{ not json");
        assertTrue(MivovexConfig.load(file).editingEnabled);
    }
}
