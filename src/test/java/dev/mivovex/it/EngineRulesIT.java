/*
 * Drives one editor into the engine's refusals, each under a server.json written before the
 * process starts so the limits are small enough to hit in a few messages. The helpers send one
 * message and pick the reply for that request id or dab sequence out of the output, so replies to
 * other requests do not satisfy the wait. The first test covers an empty history, dabs outside a
 * stroke, the dab rate, a full queue and editing turned off by a reload. The others cover
 * clipboard size, upload length, a lost permission, a clipboard kept across a restart, and scatter
 * rule and area checks.
 */
package dev.mivovex.it;

import dev.mivovex.core.BlockPos;
import dev.mivovex.core.Box;
import dev.mivovex.core.brush.BrushSpec;
import dev.mivovex.core.brush.BrushTool;
import dev.mivovex.core.brush.Dab;
import dev.mivovex.core.brush.Falloff;
import dev.mivovex.core.brush.Shape;
import dev.mivovex.core.brush.SurfaceMask;
import dev.mivovex.core.brush.Symmetry;
import dev.mivovex.core.edit.OpSpec;
import dev.mivovex.core.edit.PasteOptions;
import dev.mivovex.core.history.ConflictPolicy;
import dev.mivovex.core.transform.Orientation;
import dev.mivovex.protocol.v2.C2S;
import dev.mivovex.protocol.v2.ProtocolV2;
import dev.mivovex.protocol.v2.RejectReason;
import dev.mivovex.protocol.v2.S2C;
import dev.mivovex.protocol.v2.StreamAbort;
import dev.mivovex.protocol.v2.StreamData;
import dev.mivovex.protocol.v2.StreamKind;
import dev.mivovex.protocol.v2.StreamOpen;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static dev.mivovex.it.EditorIT.fill;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The engine's refusals over the protocol: queue, history, dab rate, clipboard limits, scatter; a clipboard kept. */
class EngineRulesIT {

    private static final String A = "alice";

    @TempDir Path server;

    /**
     * The config must be on disk before StandIn's constructor returns, because the engine reads it
     * at startup; the editor joins as an operator.
     */
    private StandIn editor(String json) throws Exception {
        Files.createDirectories(server.resolve("plugins/Mivovex"));
        Files.writeString(server.resolve("plugins/Mivovex/server.json"), json);
        StandIn s = new StandIn(server);
        s.editor(A);
        return s;
    }

    /**
     * Returns the reason of the Rejected frame carrying this request id, ticking until it comes; a
     * request that is accepted instead ends in a failed wait.
     */
    private static RejectReason refused(StandIn s, int request, C2S message) {
        s.c2s(A, message);
        return s.s2c(A, S2C.Rejected.class, r -> r.request() == request).reason();
    }

    /**
     * Two identical dabs per message, so each call adds two to the dab rate; 8 * 16 + 8 gives 136
     * for x and z, and -60 * 16 gives -960 for y. A null reason means the dabs were taken.
     */
    private static RejectReason dabs(StandIn s, int stroke, int seq) {
        Dab dab = new Dab(8 * 16 + 8, -60 * 16, 8 * 16 + 8);
        s.c2s(A, new C2S.Dabs(stroke, seq, List.of(dab, dab)));
        return s.s2c(A, S2C.DabResult.class, r -> r.seq() == seq).reason();
    }

    @Test
    void queueHistoryAndDabRateRefusals() throws Exception {
        // One queued job at a time, and three dabs a second.
        try (StandIn s = editor("{\"limits\": {\"maxQueuedJobs\": 1, \"maxDabsPerSecond\": 3}}")) {
            // A fresh editor has no steps, so the undo is refused rather than queued.
            assertEquals(RejectReason.HISTORY_EMPTY, refused(s, 1, new C2S.Undo(1, ConflictPolicy.SKIP_CONFLICTS)));
            // Stroke 9 was never begun, so its dabs are INVALID.
            assertEquals(RejectReason.INVALID, dabs(s, 9, 1));
            s.c2s(A, new C2S.Predicted()).c2s(A, new C2S.BeginStroke(1, new BrushSpec(BrushTool.RAISE, 3, Shape.CIRCLE,
                    Falloff.CONSTANT, 2, Symmetry.NONE, null, SurfaceMask.ANY, null, null, null, null, null)));
            // two dabs a message, three a second: a second message within the second is refused
            assertNull(dabs(s, 1, 2));
            // The second message already makes 2 + 2 = 4 dabs against a limit of 3. Either the
            // third or the fourth call may fall into a new second, depending on timing, so a
            // refusal of either passes.
            RejectReason third = dabs(s, 1, 3), fourth = dabs(s, 1, 4);
            assertTrue(third == RejectReason.RATE_LIMITED || fourth == RejectReason.RATE_LIMITED, third + " " + fourth);
            // The dabs of sequence 2 come back applied, and ending the stroke leaves exactly one
            // undo step.
            s.s2c(A, S2C.PredictionApplied.class, a -> a.sequence() == 2);
            s.c2s(A, new C2S.EndStroke(1));
            s.s2c(A, S2C.HistoryState.class, h -> h.undoSteps() == 1);

            // no tick runs between the two: the first is still queued
            s.c2s(A, fill(6, 1));
            // The queue limit is 1, so this fill takes the only slot.
            assertEquals(6, s.s2c(A, S2C.JobAccepted.class).request());
            s.c2s(A, fill(7, 1));
            assertEquals(RejectReason.QUEUE_FULL, s.s2c(A, S2C.Rejected.class).reason());

            // The rewritten config takes effect only on reload, which also ends the session, so
            // the client says hello again before the next request.
            Files.writeString(server.resolve("plugins/Mivovex/server.json"), "{\"editingEnabled\": false}");
            s.send("reload").expect("Mivovex engine started");
            s.c2s(A, new C2S.Hello(ProtocolV2.VERSION, "it"));
            assertFalse(s.s2c(A, S2C.Welcome.class).editingEnabled());
            assertEquals(RejectReason.DISABLED, refused(s, 8, fill(8, 1)));
        }
    }

    @Test
    void clipboardRefusalsAndTheClipboardKeptAcrossARestart() throws Exception {
        // The limit is 8 cells. The first copy spans 3 by 2 by 2 = 12 cells, which the detail
        // reports; the copy for request 4 spans 2 by 2 by 2 = 8 and fits exactly.
        String json = "{\"limits\": {\"maxClipboardCells\": 8}}";
        try (StandIn s = editor(json)) {
            assertEquals(new S2C.Rejected(1, RejectReason.TOO_LARGE, "12 cells"), s.c2s(A, new C2S.Copy(1,
                    new Box(new BlockPos(0, -62, 0), new BlockPos(2, -61, 1)), new BlockPos(0, -62, 0), false, false))
                    .s2c(A, S2C.Rejected.class, r -> r.request() == 1));
            // No selection named sel has been uploaded yet, so a paste from it is refused.
            assertEquals(RejectReason.SELECTION_NOT_LOADED, refused(s, 2, new C2S.Run(2, new OpSpec.PasteMany(
                    new OpSpec.PasteMany.Source(OpSpec.PasteMany.Source.Kind.SELECTION, "sel"),
                    List.of(new OpSpec.PasteMany.Placement(new BlockPos(0, -60, 0), Orientation.IDENTITY)),
                    PasteOptions.DEFAULT, Symmetry.NONE), null, false)));
            // more bytes than the upload opened with
            s.c2s(A, new StreamOpen(3, StreamKind.SELECTION_UPLOAD, 3, 1, "sel")).c2s(A, new StreamData(3, new byte[2]));
            s.s2c(A, StreamAbort.class, a -> a.id() == 3);
            s.c2s(A, new C2S.Copy(4, new Box(new BlockPos(0, -62, 0), new BlockPos(1, -61, 1)), new BlockPos(0, -62, 0), false, false));
            s.s2c(A, S2C.ClipboardReady.class, r -> r.request() == 4);
            // Removing operator status takes the needed permission, so a preview of the clipboard
            // just copied is refused.
            s.send("deop " + A);
            assertEquals(RejectReason.NO_PERMISSION, refused(s, 5, new C2S.ClipboardPreview(5)));
        }
        // A new process on the same directory and config, with the editor opped again by editor().
        // The clipboard from request 4 is still there, so a preview opens a CLIPBOARD_PREVIEW
        // stream.
        try (StandIn s = editor(json)) {
            s.c2s(A, new C2S.ClipboardPreview(1));
            assertEquals(1, s.s2c(A, StreamOpen.class, o -> o.kind() == StreamKind.CLIPBOARD_PREVIEW).request());
        }
    }

    @Test
    void scatterRefusesBadRulesAndLargeAreas() throws Exception {
        // Scatter rules carry block states as numeric ids.
        int sand = Block.getId(Blocks.SAND.defaultBlockState());
        Box area = new Box(new BlockPos(16, -64, 16), new BlockPos(23, -40, 23));
        try (StandIn s = editor("{}")) {
            // An unknown feature name is refused, and the detail names it.
            assertEquals(new S2C.Rejected(1, RejectReason.INVALID, "unknown feature no_such_tree"), s.c2s(A, new C2S.ScatterPreview(1, area, 7,
                    List.of(new C2S.ScatterRule(new int[0], "no_such_tree", 1, -64, 0, 1, new int[0], 0, 1, false))))
                    .s2c(A, S2C.Rejected.class, r -> r.request() == 1));
            List<C2S.ScatterRule> rules = List.of(new C2S.ScatterRule(new int[] {sand}, null, 0.5f, -64, 0, 1, new int[0], 0, 3, false));
            // A 4097 by 25 by 4097 area, against the 8 by 25 by 8 one above, is refused as
            // TOO_LARGE.
            assertEquals(RejectReason.TOO_LARGE, refused(s, 2, new C2S.ScatterPreview(2,
                    new Box(new BlockPos(0, -64, 0), new BlockPos(4096, -40, 4096)), 7, rules)));
        }
    }
}
