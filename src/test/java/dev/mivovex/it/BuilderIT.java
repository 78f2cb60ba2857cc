package dev.mivovex.it;

import dev.mivovex.core.BlockPos;
import dev.mivovex.core.region.Facing;
import dev.mivovex.protocol.v2.C2S;
import dev.mivovex.protocol.v2.RejectReason;
import dev.mivovex.protocol.v2.S2C;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static dev.mivovex.it.EditJobsIT.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Builder mode: a drag of places and breaks as one undo step, a protected cell refused, and the player's entity steps. */
class BuilderIT {

    @TempDir Path server;

    /**
     * Waits for the builder result with this sequence. If it carries a reject reason, the test
     * fails with the server's message; a null reason means the action was applied.
     */
    static void done(StandIn s, int sequence) {
        S2C.BuilderResult result = s.s2c("alice", S2C.BuilderResult.class, r -> r.sequence() == sequence);
        assertNull(result.reason(), result.message());
    }

    @Test
    void buildsADragAsOneStepAndRecordsEntitySteps() throws Exception {
        try (StandIn s = new StandIn(server)) {
            s.send("worldguard").send("reload").expect("edits ask WorldGuard");
            // The region spans x 16 to 31 and z 0 to 15, so the first place at x 16 falls inside
            // it. alice also loses the bypass permission that would let her edit there.
            s.send("perm alice worldguard.region.bypass.world false").send("region define keep 16 -64 0 31 100 15").expect("region define done");
            s.editor("alice");
            s.c2s("alice", new C2S.BuilderPlace(1, 7, new BlockPos(16, -61, 0), Facing.UP, 0.5f, 1, 0.5f, STONE, false));
            assertEquals(RejectReason.PROTECTED, s.s2c("alice", S2C.BuilderResult.class, r -> r.sequence() == 7).reason());
            s.c2s("alice", new C2S.BuilderPowers(2));
            // a place event another listener cancels is rolled back
            s.send("veto true").c2s("alice", new C2S.BuilderPlace(1, 8, new BlockPos(0, -61, 0), Facing.UP, 0.5f, 1, 0.5f, STONE, false));
            assertEquals(new S2C.BuilderResult(8, RejectReason.PROTECTED, "refused"), s.s2c("alice", S2C.BuilderResult.class, r -> r.sequence() == 8));
            // A place against (0, -61, 0) facing up would land at (0, -60, 0), so that cell must
            // still be air after the rollback.
            assertTrue(s.send("veto false").block(0, -60, 0).contains("air"));
            s.c2s("alice", new C2S.BuilderPlace(1, 10, new BlockPos(0, -61, 0), Facing.UP, 0.5f, 1, 0.5f, STONE, false));
            done(s, 10);
            // The glass is placed against the stone just set, so it lands one higher at y -59; the
            // break then clears the first cell at y -61.
            s.c2s("alice", new C2S.BuilderPlace(1, 11, new BlockPos(0, -60, 0), Facing.UP, 0.5f, 1, 0.5f, GLASS, false));
            done(s, 11);
            s.c2s("alice", new C2S.BuilderBreak(1, 12, new BlockPos(0, -61, 0)));
            done(s, 12);
            assertTrue(s.block(0, -60, 0).contains("stone") && s.block(0, -59, 0).contains("glass") && s.block(0, -61, 0).contains("air"));
            s.c2s("alice", new C2S.BuilderDragEnd(1));
            // The first history state with any undo step must show exactly one, which shows that
            // the drag end merged the three actions.
            assertEquals(1, s.s2c("alice", S2C.HistoryState.class, h -> h.undoSteps() > 0).undoSteps());
            HistoryIT.undo(s, 1);
            assertTrue(s.block(0, -61, 0).contains("grass") && s.block(0, -60, 0).contains("air") && s.block(0, -59, 0).contains("air"));

            // substring(13) drops the thirteen characters of "entity place " and keeps the entity
            // id that the touch and hit commands reuse.
            String id = s.send("entity alice place armor_stand 3.5 -60 3.5").expect("entity place ").substring(13);
            s.s2c("alice", S2C.HistoryState.class, h -> "Place \u00b7 Armor Stand".equals(h.nextUndo()));
            s.send("entity alice touch " + id).expect("entity touch");
            s.s2c("alice", S2C.HistoryState.class, h -> "Change \u00b7 Armor Stand".equals(h.nextUndo()));
            s.send("entity alice hit " + id).expect("entity hit");
            assertEquals(3, s.s2c("alice", S2C.HistoryState.class, h -> "Break \u00b7 Armor Stand".equals(h.nextUndo())).undoSteps());
            HistoryIT.undo(s, 2);
            s.send("entity alice touch " + id).expect("entity touch " + id);
        }
    }
}
