/*
 * Starts a StandIn on a temporary server folder twice, sends console lines and waits for the log
 * lines an operator would see. In the first run a system property sets the reported Minecraft
 * version, so the plug-in stays off and never starts its engine. In the second run
 * plugins/Mivovex/server.json turns editing off, so an operator's fill is refused, and the server
 * then stops with no error logged.
 */
package dev.mivovex.it;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertFalse;

/** Load, enable and disable as an operator sees them: the version check, server.json, a clean stop. */
class StartStopIT {

    @TempDir Path server;

    @Test
    void refusesAnotherMinecraftVersionAndSaysWhy() throws Exception {
        try (StandIn standIn = new StandIn(server, "-Dstandin.minecraft=1.21.3")) {
            standIn.expect("is built for Minecraft 1.21.1 only, and this server runs Minecraft 1.21.3, so it stays disabled");
            standIn.send("/mivovex version");
            // With the plug-in disabled, its command is never registered, so the server gives its
            // generic unknown-command reply.
            standIn.expect("Unknown or incomplete command");
            assertFalse(standIn.saw("engine started"));
        }
    }

    @Test
    void honoursServerJsonAndStopsCleanly() throws Exception {
        Files.createDirectories(server.resolve("plugins/Mivovex"));
        // The file must be written before the StandIn starts, because the engine's start line
        // already reports "editing disabled".
        Files.writeString(server.resolve("plugins/Mivovex/server.json"), "{\"editingEnabled\": false}");
        try (StandIn standIn = new StandIn(server)) {
            standIn.expect("Mivovex engine started on Paper (326 block states, editing disabled, protection: none)");
            standIn.send("join alice").send("op alice").send("as alice /mivovex fill 0 -60 0 1 -60 1 stone");
            standIn.expect("chat alice Fill refused");
            standIn.send("stop");
            // Both channel lists print empty, so stopping left no plug-in channel registered in
            // either list.
            standIn.expect("plug-in channels left: [] []");
            standIn.expect("Stopped");
            assertFalse(standIn.saw("undo history did not finish") || standIn.saw("ERROR"));
        }
    }
}
