/*
 * Starts a fresh server process with no server.json and joins an operator whose client says hello.
 * The welcome must report the engine's limits, both EDIT and ADMIN bits, editing on and an empty
 * history. The test then reloads the engine and sends two fills. The client must be told in chat
 * exactly once that its session ended, and a new hello must bring a welcome again.
 */
package dev.mivovex.it;

import dev.mivovex.core.BlockPos;
import dev.mivovex.core.Box;
import dev.mivovex.core.edit.CellMask;
import dev.mivovex.core.edit.OpSpec;
import dev.mivovex.core.edit.Pattern;
import dev.mivovex.protocol.v2.C2S;
import dev.mivovex.protocol.v2.ProtocolV2;
import dev.mivovex.protocol.v2.S2C;
import dev.mivovex.server.engine.Perm;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** An editor client's handshake, and its connection across a reload. */
class EditorIT {

    /**
     * Chat text sent to an editor whose session a reload dropped; it is matched as a substring of
     * console lines and counted.
     */
    static final String RELOADED = "Mivovex was reloaded on this server";

    @TempDir Path server;

    /** A fill of 0 -60 0 .. 1 -60 1 with one block state (0 air, 1 stone), as the editor asks for it. */
    static C2S.Run fill(int request, int state) {
        // The two corners span x 0..1 and z 0..1 at one height, so every fill touches four cells,
        // which other tests count against.
        return new C2S.Run(request, new OpSpec.Fill(Box.of(new BlockPos(0, -60, 0), new BlockPos(1, -60, 1)),
                new Pattern.Single(state), CellMask.ANY), null, false);
    }

    @Test
    void welcomesTheEditorAndDropsItOnceAfterAReload() throws Exception {
        try (StandIn standIn = new StandIn(server)) {
            S2C.Welcome welcome = standIn.editor("alice");
            // No config is written, so these are the limits the engine starts with.
            assertEquals(8388608, welcome.limits().maxJobCells());
            assertEquals(64, welcome.limits().maxBrushRadius());
            assertTrue(welcome.permissions().has(Perm.EDIT.bit() | Perm.ADMIN.bit()));
            assertTrue(welcome.editingEnabled());
            assertEquals(new S2C.HistoryState(0, 0, null, null), welcome.history());

            standIn.send("reload").expect("Mivovex engine started");
            // Both fills come after the reload, with one tick between them and the check below.
            standIn.c2s("alice", fill(1, 1)).c2s("alice", fill(2, 1)).tick(1);
            standIn.expect("chat alice " + RELOADED);
            // Two fills, yet the notice must appear exactly once.
            assertEquals(1, standIn.count(RELOADED));
            // The old session is gone, so the client must say hello again before it gets a fresh
            // welcome.
            standIn.c2s("alice", new C2S.Hello(ProtocolV2.VERSION, "it"));
            assertTrue(standIn.s2c("alice", S2C.Welcome.class).editingEnabled());
        }
    }
}
