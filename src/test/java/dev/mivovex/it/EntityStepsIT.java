/*
 * Builds four history steps on one armor stand: placing it with builder powers, touching it,
 * renaming and moving it by tinkering, and breaking it. It undoes all four and redoes all four,
 * checking after each walk that the job completed with one change and that the stand's console
 * line shows the state the walk leaves. A final sequence breaks the stand outside the history and
 * shows that SKIP_CONFLICTS passes over the affected step while OVERWRITE applies the next one
 * anyway.
 */
package dev.mivovex.it;

import dev.mivovex.core.history.ConflictPolicy;
import dev.mivovex.core.tinker.EntityEdit;
import dev.mivovex.protocol.v2.C2S;
import dev.mivovex.protocol.v2.JobOutcome;
import dev.mivovex.protocol.v2.S2C;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Entity steps (a builder place, touch and break, a tinker change) undone and redone, each counted, and a conflict. */
class EntityStepsIT {

    @TempDir Path server;

    @Test
    void walksEntityStepsBothWays() throws Exception {
        try (StandIn s = new StandIn(server)) {
            s.editor("alice");
            s.c2s("alice", new C2S.BuilderPowers(2));
            // The reply is "entity place " followed by the UUID, and that prefix is 13 characters
            // long, so substring(13) keeps just the id.
            String id = s.send("entity alice place armor_stand 3.5 -60 3.5").expect("entity place ").substring(13);
            s.s2c("alice", S2C.HistoryState.class, h -> "Place \u00b7 Armor Stand".equals(h.nextUndo()));
            s.send("entity alice touch " + id).expect("entity touch " + id);
            s.s2c("alice", S2C.HistoryState.class, h -> h.undoSteps() == 2);
            s.c2s("alice", new C2S.TinkerEntity(1, UUID.fromString(id), List.of(new EntityEdit.Name("Bob", true),
                    new EntityEdit.Move(4.5, -60, 4.5, 0, 0))));
            s.s2c("alice", S2C.HistoryState.class, h -> h.undoSteps() == 3);
            s.send("entity alice hit " + id).expect("entity hit " + id);
            s.s2c("alice", S2C.HistoryState.class, h -> h.undoSteps() == 4);
            // The states the stand passes through: placed at 3.5, glowing after the touch, then
            // named and moved to 4.5 after the tinker; null means no stand after the break.
            String plain = stand(id, 3.5, "none", false), touched = stand(id, 3.5, "none", true), named = stand(id, 4.5, "\"Bob\"", true);

            // Undo runs newest first (break, tinker, touch, place); redo then replays the steps
            // oldest first.
            walk(s, 2, false, ConflictPolicy.SKIP_CONFLICTS, 1, named);
            walk(s, 3, false, ConflictPolicy.SKIP_CONFLICTS, 1, touched);
            walk(s, 4, false, ConflictPolicy.SKIP_CONFLICTS, 1, plain);
            walk(s, 5, false, ConflictPolicy.SKIP_CONFLICTS, 1, null);
            walk(s, 6, true, ConflictPolicy.SKIP_CONFLICTS, 1, plain);
            walk(s, 7, true, ConflictPolicy.SKIP_CONFLICTS, 1, touched);
            walk(s, 8, true, ConflictPolicy.SKIP_CONFLICTS, 1, named);
            walk(s, 9, true, ConflictPolicy.SKIP_CONFLICTS, 1, null);

            // a stand broken outside builder mode is not as the step left it: skipped as a conflict, or overwritten
            walk(s, 10, false, ConflictPolicy.SKIP_CONFLICTS, 1, named);
            // With builder powers at 0 the next hit is not recorded as a step.
            s.c2s("alice", new C2S.BuilderPowers(0));
            s.send("entity alice hit " + id).expect("entity hit " + id);
            // The undo meets the tinker step with no stand where the step expects one: nothing
            // changes and one conflict is counted.
            walk(s, 11, false, ConflictPolicy.SKIP_CONFLICTS, 0, null);
            // The skipped undo has already passed the tinker step, so this OVERWRITE undo acts on
            // the touch and brings the stand back as placed.
            walk(s, 12, false, ConflictPolicy.OVERWRITE, 1, plain);
        }
    }

    /**
     * Builds the line the entities command prints for the stand, using the same coordinate for x
     * and z.
     */
    private static String stand(String id, double at, String name, boolean glowing) {
        return "entity " + id + " minecraft:armor_stand " + at + " -60.0 " + at + " name=" + name + " glowing=" + glowing;
    }

    /** One undo or redo: it completes with {@code changed}, leaving the stand as {@code after} lists it (null: none). */
    private static void walk(StandIn s, int request, boolean redo, ConflictPolicy policy, long changed, String after) {
        S2C.JobFinished finished = HistoryIT.walk(s, request, redo ? new C2S.Redo(request, policy) : new C2S.Undo(request, policy));
        assertEquals(JobOutcome.COMPLETED, finished.outcome());
        assertEquals(changed, finished.changed());
        // A walk that changes nothing must count exactly one skipped conflict; any other walk must
        // count none.
        assertEquals(changed == 0 ? 1 : 0, finished.skippedConflicts());
        // Only the first armor-stand line is compared; it is null when the world holds none.
        assertEquals(after, s.entities().stream().filter(line -> line.contains("armor_stand")).findFirst().orElse(null));
    }
}
