/*
 * Checks undo and redo over block edits from two editors on overlapping cells, how SKIP_CONFLICTS
 * and OVERWRITE treat a cell another player changed, and dropping steps. A second test checks that
 * a step written at world save is read back by a new process on the same directory. The walk
 * helper, also used by other tests, sends one history request and waits for the JobFinished of the
 * job accepted for that request id.
 */
package dev.mivovex.it;

import dev.mivovex.core.history.ConflictPolicy;
import dev.mivovex.protocol.v2.C2S;
import dev.mivovex.protocol.v2.S2C;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static dev.mivovex.it.EditJobsIT.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Undo, redo and dropping steps with the conflict policies, and the history kept across a restart. */
class HistoryIT {

    @TempDir Path server;

    /** Sends the history request and waits for its job's end. */
    static S2C.JobFinished walk(StandIn s, int request, C2S message) {
        s.c2s("alice", message);
        S2C.JobAccepted accepted = s.s2c("alice", S2C.JobAccepted.class, a -> a.request() == request);
        // The finish is matched by the job id from the acceptance, so finishes of other jobs stay
        // for later waits.
        return s.s2c("alice", S2C.JobFinished.class, f -> f.jobId().equals(accepted.jobId()));
    }

    static S2C.JobFinished undo(StandIn s, int request) {
        return walk(s, request, new C2S.Undo(request, ConflictPolicy.SKIP_CONFLICTS));
    }

    @Test
    void undoesRedoesAndDropsStepsWithConflictPolicies() throws Exception {
        try (StandIn s = new StandIn(server)) {
            s.editor("alice");
            s.editor("bob");
            // The first editor turns two cells to stone; the second then covers one of them with
            // glass, reusing request id 1 for its own job.
            run(s, 1, fill(box(0, -60, 0, 1, -60, 0), STONE));
            s.c2s("bob", new C2S.Run(1, fill(box(0, -60, 0, 0, -60, 0), GLASS), null, false));
            s.s2c("bob", S2C.JobFinished.class, f -> true);
            // The undo leaves the glass cell alone: one cell goes back to air and one conflict is
            // counted.
            S2C.JobFinished skipped = undo(s, 2);
            assertEquals(1, skipped.changed());
            assertEquals(1, skipped.skippedConflicts());
            assertTrue(s.block(0, -60, 0).contains("glass") && s.block(1, -60, 0).contains("air"));
            assertEquals(1, s.s2c("alice", S2C.HistoryState.class, h -> h.redoSteps() == 1).redoSteps());
            // Redo puts stone back on the cell the undo cleared.
            walk(s, 3, new C2S.Redo(3, ConflictPolicy.SKIP_CONFLICTS));
            assertTrue(s.block(1, -60, 0).contains("stone"));
            // OVERWRITE also undoes the glass cell, so both cells change.
            assertEquals(2, walk(s, 4, new C2S.Undo(4, ConflictPolicy.OVERWRITE)).changed());
            assertTrue(s.block(0, -60, 0).contains("air"));
            // dropping a step is a job accepted and finished at once
            walk(s, 5, new C2S.HistoryOverwrite(5, true, 1));
            s.s2c("alice", S2C.HistoryState.class, h -> h.undoSteps() == 0 && h.redoSteps() == 0);
        }
    }

    @Test
    void keepsTheHistoryOnDiskAcrossARestart() throws Exception {
        try (StandIn s = new StandIn(server)) {
            s.editor("alice");
            run(s, 1, fill(box(0, -60, 0, 1, -60, 0), STONE));
            // The save command runs the history hook, after which exactly one .mvh file must exist
            // under world/mivovex/history.
            s.send("save").expect("the world-save history hook ran");
            try (var files = Files.walk(server.resolve("world/mivovex/history"))) {
                assertEquals(1, files.filter(f -> f.toString().endsWith(".mvh")).count(), "the step is on disk when the chunks are saved");
            }
            s.send("stop").expect("Stopped");
        }
        // A new process on the same directory must find the step written above.
        try (StandIn s = new StandIn(server)) {
            s.editor("alice");
            // read back off the server thread, merged on a tick and pushed
            s.s2c("alice", S2C.HistoryState.class, h -> h.undoSteps() == 1);
            // Undoing that step turns the stone cell at x 1 back to air.
            undo(s, 1);
            assertTrue(s.block(1, -60, 0).contains("air"));
        }
    }
}
