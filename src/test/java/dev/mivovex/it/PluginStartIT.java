package dev.mivovex.it;

import dev.mivovex.protocol.v2.C2S;
import dev.mivovex.protocol.v2.ProtocolV2;
import dev.mivovex.protocol.v2.S2C;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The plug-in in the stand-in server: start, the version command, the editor handshake, stop. */
class PluginStartIT {

    @TempDir Path server;

    @Test
    void startsAnswersTheEditorAndStops() throws Exception {
        try (StandIn standIn = new StandIn(server)) {
            standIn.expect("Mivovex engine started on Paper");
            standIn.send("join alice").send("op alice").send("as alice /mivovex version");
            standIn.expect("chat alice Mivovex 0.1.0 (engine 0.1.0, protocol 6, Minecraft 1.21.1)");
            standIn.c2s("alice", new C2S.Hello(ProtocolV2.VERSION, "test-client"));
            S2C.Welcome welcome = standIn.s2c("alice", S2C.Welcome.class);
            assertEquals(ProtocolV2.VERSION, welcome.version());
            assertTrue(welcome.editingEnabled());
            standIn.send("stop");
            standIn.expect("Stopped");
        }
        assertTrue(server.resolve("plugins/Mivovex/server.json").toFile().isFile());
    }
}
