package dev.mivovex.it;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The /mivovex commands as an op uses them: version, fill, undo, redo; on stop the running job ends and the history is saved. */
class CommandsIT {

    @TempDir Path server;

    @Test
    void fillsUndoesAndRedoes() throws Exception {
        try (StandIn standIn = new StandIn(server)) {
            standIn.send("join alice").send("op alice").send("as alice /mivovex version");
            standIn.expect("chat alice Mivovex 0.1.0 (engine 0.1.0, protocol 6, Minecraft 1.21.1)");
            String before = standIn.block(1, -59, 1);
            standIn.send("as alice /mivovex fill 0 -60 0 2 -58 2 stone");
            standIn.expect("chat alice Fill started");
            // Ticks let the job run; the ranges 0..2, -60..-58 and 0..2 give 3 × 3 × 3 = 27
            // changed cells.
            assertTrue(standIn.tick(5).expect("fill job").contains("finished: COMPLETED, 27 changed"));
            assertEquals("Block{minecraft:stone}", standIn.block(1, -59, 1));
            standIn.send("as alice /mivovex undo").expect("chat alice Undo: Fill");
            standIn.tick(5).expect("undo job");
            assertEquals(before, standIn.block(1, -59, 1));
            standIn.send("as alice /mivovex redo").expect("chat alice Redo: Fill");
            standIn.tick(5).expect("redo job");
            assertEquals("Block{minecraft:stone}", standIn.block(1, -59, 1));
            standIn.send("as alice /mivovex fill 2 -59 2 14 -50 14 stone").expect("chat alice Fill started");
            // The stop comes straight after the second fill starts, with no ticks, and the job
            // line must report it cancelled.
            standIn.send("stop");
            assertTrue(standIn.expect("fill job").contains("finished: CANCELLED"));
            standIn.expect("Stopped");
        }
        try (var files = Files.walk(server.resolve("world/mivovex/history"))) {
            assertTrue(files.anyMatch(f -> f.toString().endsWith(".mvh")));
        }
    }
}
