/*
 * Checks which players receive block and biome update lines while alice edits with prediction on
 * and bob watches. Jobs, undo, pastes, scatter commits and biome fills must reach both players. A
 * brush stroke reaches bob but is not echoed to alice, who predicted it herself. When part of a
 * stroke is refused by a region, only that refused section goes back to the drawer, as a
 * correction.
 */
package dev.mivovex.it;

import dev.mivovex.core.BlockPos;
import dev.mivovex.core.Box;
import dev.mivovex.core.brush.BrushTool;
import dev.mivovex.core.brush.Dab;
import dev.mivovex.core.brush.Symmetry;
import dev.mivovex.core.edit.OpSpec;
import dev.mivovex.core.edit.PasteOptions;
import dev.mivovex.core.transform.Orientation;
import dev.mivovex.protocol.v2.C2S;
import dev.mivovex.protocol.v2.ProtocolV2;
import dev.mivovex.protocol.v2.S2C;
import dev.mivovex.protocol.v2.StreamKind;
import dev.mivovex.protocol.v2.StreamOpen;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static dev.mivovex.it.EditJobsIT.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

/** What jobs and strokes write is sent to the players in view; a predicting editor is not sent its own stroke, but is sent corrections. */
class ClientUpdatesIT {

    @TempDir Path server;

    /** A block line to each player, containing {@code text} after the name. */
    private static void both(StandIn s, String text) {
        for (String player : List.of("alice", "bob")) s.expect("blocks " + player + " " + text);
    }

    @Test
    void jobsReachEveryPlayerAndAStrokeAllButItsPredictingDrawer() throws Exception {
        try (StandIn s = new StandIn(server)) {
            s.editor("alice");
            // Prediction is switched on before bob joins, so every later check tests alice as a
            // predicting editor.
            s.c2s("alice", new C2S.Predicted()).send("join bob").expect("bob joined the game");
            run(s, 1, fill(box(0, -60, 0, 1, -60, 1), STONE));
            both(s, "section 0 -4 0 4");
            s.c2s("alice", new C2S.Copy(2, box(0, -60, 0, 0, -60, 0), new BlockPos(0, -60, 0), false, false));
            s.s2c("alice", S2C.ClipboardReady.class, r -> r.request() == 2);
            // Request 3 undoes the fill, and the undo must reach both players just as the fill
            // did.
            HistoryIT.undo(s, 3);
            both(s, "section 0 -4 0 4");
            run(s, 4, new OpSpec.PasteMany(new OpSpec.PasteMany.Source(OpSpec.PasteMany.Source.Kind.CLIPBOARD, null),
                    List.of(new OpSpec.PasteMany.Placement(new BlockPos(5, -60, 5), Orientation.IDENTITY)), PasteOptions.DEFAULT, Symmetry.NONE));
            both(s, "5 -60 5 ");

            s.c2s("alice", new C2S.ScatterPreview(5, new Box(new BlockPos(16, -64, 16), new BlockPos(23, -40, 23)), 7,
                    List.of(new C2S.ScatterRule(new int[] {SAND}, null, 0.5f, -64, 0, 1, new int[0], 0, 3, false))));
            s.s2c("alice", StreamOpen.class, o -> o.kind() == StreamKind.SCATTER_PLACEMENTS);
            s.c2s("alice", new C2S.ScatterCommit(6, 5));
            S2C.JobAccepted scatter = s.s2c("alice", S2C.JobAccepted.class, a -> a.request() == 6);
            s.s2c("alice", S2C.JobFinished.class, f -> f.jobId().equals(scatter.jobId()));
            // The empty text only requires some block line for each player once the scatter job
            // has finished.
            both(s, "");

            // This is the number of alice's block lines so far; after the stroke and one tick it
            // must be unchanged.
            long drawn = s.count("blocks alice ");
            s.c2s("alice", new C2S.BeginStroke(7, BrushStrokesIT.spec(BrushTool.RAISE, 3, null, null, null, null)));
            s.c2s("alice", new C2S.Dabs(7, 8, List.of(new Dab(8 * 16 + 8, -60 * 16, 8 * 16 + 8))));
            s.s2c("alice", S2C.PredictionApplied.class, a -> a.sequence() == 8);
            // bob is not predicting, so he must still get the stroke's section.
            s.expect("blocks bob section 0 -4 0 ");
            s.tick(1);
            assertEquals(drawn, s.count("blocks alice "), "the predicting drawer is not sent its own stroke");

            // A biome fill must reach both players as biome lines rather than block lines.
            run(s, 9, new OpSpec.BiomeFill(box(0, -60, 0, 3, -57, 3), "minecraft:desert", false, Symmetry.NONE));
            s.expect("biomes alice 0 0");
            s.expect("biomes bob 0 0");
        }
    }

    @Test
    void cellsAStrokeMayNotChangeGoBackToItsPredictingDrawer() throws Exception {
        try (StandIn s = new StandIn(server)) {
            s.send("worldguard").send("reload").expect("protection: WorldGuard");
            s.send("region define r 0 -64 0 15 0 15").send("join carol").send("perm carol mivovex.brush true");
            // carol is given the brush permission but is not made op, so the region applies to
            // her. She must finish the hello exchange before her editor messages are taken.
            s.c2s("carol", new C2S.Hello(ProtocolV2.VERSION, "it")).s2c("carol", S2C.Welcome.class);
            s.c2s("carol", new C2S.Predicted()).c2s("carol", new C2S.BeginStroke(1, BrushStrokesIT.spec(BrushTool.RAISE, 3, null, null, null, null)));
            // half the dab lies in the region: that section is a correction, the other one is not sent back
            s.c2s("carol", new C2S.Dabs(1, 1, List.of(new Dab(16 * 16, -60 * 16, 8 * 16 + 8))));
            s.s2c("carol", S2C.PredictionApplied.class, a -> a.sequence() == 1);
            s.expect("blocks carol section 0 -4 0 4096");
            s.tick(1);
            // Exactly one block line reaches carol: the correction. Nothing more arrives after a
            // tick.
            assertEquals(1, s.count("blocks carol "));
        }
    }
}
