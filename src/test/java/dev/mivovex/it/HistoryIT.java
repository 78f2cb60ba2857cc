package dev.mivovex.it;

import dev.mivovex.core.edit.CellMask;
import dev.mivovex.core.edit.OpSpec;
import dev.mivovex.core.edit.Pattern;
import dev.mivovex.core.history.ConflictPolicy;
import dev.mivovex.protocol.v2.C2S;
import dev.mivovex.protocol.v2.RejectReason;
import dev.mivovex.protocol.v2.S2C;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Function;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Undo, redo and dropping steps with the conflict policies, and the history kept across a restart. */
class HistoryIT {

    @TempDir Path server;

    /** Sends the history request and waits for its job's end. */
    static S2C.JobFinished walk(StandIn s, int request, C2S message) {
        s.c2s("alice", message);
        S2C.JobAccepted accepted = s.s2c("alice", S2C.JobAccepted.class, a -> a.request() == request);
        return s.s2c("alice", S2C.JobFinished.class, f -> f.jobId().equals(accepted.jobId()));
    }

    @Test
    void undoesRedoesAndDropsStepsWithConflictPolicies() throws Exception {
        try (StandIn s = new StandIn(server)) {
            s.editor("alice");
            s.editor("bob");
            EditJobsIT.run(s, 1, new OpSpec.Fill(EditJobsIT.box(0, -60, 0, 1, -60, 0), new Pattern.Single(EditJobsIT.STONE), CellMask.ANY));
            s.c2s("bob", new C2S.Run(1, new OpSpec.Fill(EditJobsIT.box(0, -60, 0, 0, -60, 0), new Pattern.Single(EditJobsIT.GLASS), CellMask.ANY), null, false));
            s.s2c("bob", S2C.JobFinished.class, f -> true);
            S2C.JobFinished skipped = walk(s, 2, new C2S.Undo(2, ConflictPolicy.SKIP_CONFLICTS));
            assertEquals(1, skipped.changed());
            assertEquals(1, skipped.skippedConflicts());
            assertTrue(s.block(0, -60, 0).contains("glass") && s.block(1, -60, 0).contains("air"));
            assertEquals(1, s.s2c("alice", S2C.HistoryState.class, h -> h.redoSteps() == 1).redoSteps());
            walk(s, 3, new C2S.Redo(3, ConflictPolicy.SKIP_CONFLICTS));
            assertTrue(s.block(1, -60, 0).contains("stone"));
            assertEquals(2, walk(s, 4, new C2S.Undo(4, ConflictPolicy.OVERWRITE)).changed());
            assertTrue(s.block(0, -60, 0).contains("air"));
            s.c2s("alice", new C2S.HistoryOverwrite(5, true, 1));
            s.s2c("alice", S2C.JobAccepted.class, a -> a.request() == 5);
            s.s2c("alice", S2C.HistoryState.class, h -> h.undoSteps() == 0 && h.redoSteps() == 0);
            s.c2s("alice", new C2S.Redo(6, ConflictPolicy.OVERWRITE));
            assertEquals(RejectReason.HISTORY_EMPTY, s.s2c("alice", S2C.Rejected.class, r -> r.request() == 6).reason());
        }
    }

    @Test
    void keepsTheHistoryOnDiskAcrossARestart() throws Exception {
        Path history = server.resolve("world/mivovex/history");
        Function<Path, Long> files = dir -> {
            try (var walk = Files.walk(dir)) {
                return walk.filter(Files::isRegularFile).count();
            } catch (java.io.IOException e) {
                return 0L;
            }
        };
        try (StandIn s = new StandIn(server)) {
            s.editor("alice");
            EditJobsIT.run(s, 1, new OpSpec.Fill(EditJobsIT.box(0, -60, 0, 1, -60, 0), new Pattern.Single(EditJobsIT.STONE), CellMask.ANY));
            s.send("save").expect("the world-save history hook ran");
            assertTrue(files.apply(history) > 1, "the step is on disk when the chunks are saved");
            s.send("stop").expect("Stopped");
        }
        try (StandIn s = new StandIn(server)) {
            s.editor("alice");
            // read back off the server thread, merged on a tick and pushed
            s.s2c("alice", S2C.HistoryState.class, h -> h.undoSteps() == 1);
            walk(s, 1, new C2S.Undo(1, ConflictPolicy.SKIP_CONFLICTS));
            assertTrue(s.block(1, -60, 0).contains("air"));
        }
    }
}
