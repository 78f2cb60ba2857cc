/*
 * Exercises clipboard copies, streamed previews, schematic uploads to the library, scatter
 * previews and commits, and fluid trails, all as one editor. Each test opens its own StandIn over
 * the temporary server directory. The fluid test opens two in turn over the same directory, so
 * that history saved before the stop is read back. The helpers wrap request and reply pairs: run
 * and undo wait for a job's acceptance and then for its end by job id, while receive and upload
 * carry the credit-based stream exchange in each direction.
 */
package dev.mivovex.it;

import dev.mivovex.core.BlockPos;
import dev.mivovex.core.Box;
import dev.mivovex.core.Sha256;
import dev.mivovex.core.brush.Symmetry;
import dev.mivovex.core.edit.CellMask;
import dev.mivovex.core.edit.OpSpec;
import dev.mivovex.core.edit.PasteOptions;
import dev.mivovex.core.edit.Pattern;
import dev.mivovex.core.history.ConflictPolicy;
import dev.mivovex.core.transform.Orientation;
import dev.mivovex.protocol.v2.C2S;
import dev.mivovex.protocol.v2.JobOutcome;
import dev.mivovex.protocol.v2.RejectReason;
import dev.mivovex.protocol.v2.S2C;
import dev.mivovex.protocol.v2.StreamAbort;
import dev.mivovex.protocol.v2.StreamCredit;
import dev.mivovex.protocol.v2.StreamData;
import dev.mivovex.protocol.v2.StreamEnd;
import dev.mivovex.protocol.v2.StreamKind;
import dev.mivovex.protocol.v2.StreamOpen;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Jobs 13, 14 and 18 in the stand-in server: clipboards and the library, scatter, fluid trails. */
class ClipboardScatterFluidIT {

    private static final String A = "alice";

    @TempDir Path server;

    private static StandIn editor(Path server) {
        StandIn s = new StandIn(server);
        s.editor(A);
        return s;
    }

    /**
     * Unlike EditJobsIT.run, this version asserts that the job completed instead of returning the
     * finished message.
     */
    private static void run(StandIn s, int request, OpSpec op) {
        s.c2s(A, new C2S.Run(request, op, null, false));
        S2C.JobAccepted accepted = s.s2c(A, S2C.JobAccepted.class, a -> a.request() == request);
        assertEquals(JobOutcome.COMPLETED, s.s2c(A, S2C.JobFinished.class, f -> f.jobId().equals(accepted.jobId())).outcome());
    }

    /**
     * Undoes with SKIP_CONFLICTS and only waits for the job to finish, without checking its
     * outcome.
     */
    private static void undo(StandIn s, int request) {
        s.c2s(A, new C2S.Undo(request, ConflictPolicy.SKIP_CONFLICTS));
        S2C.JobAccepted accepted = s.s2c(A, S2C.JobAccepted.class, a -> a.request() == request);
        s.s2c(A, S2C.JobFinished.class, f -> f.jobId().equals(accepted.jobId()));
    }

    /** Takes the next stream of the kind whole, granting it credit. */
    static byte[] receive(StandIn s, StreamKind kind) {
        StreamOpen open = s.s2c(A, StreamOpen.class, o -> o.kind() == kind);
        // Granting credit equal to the whole declared size lets the server send every chunk
        // without further grants.
        s.c2s(A, new StreamCredit(open.id(), open.size()));
        StreamEnd end = s.s2c(A, StreamEnd.class, e -> e.id() == open.id());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        while (bytes.size() < open.size()) bytes.writeBytes(s.s2c(A, StreamData.class, d -> d.id() == open.id()).bytes());
        // The gathered bytes must hash to the digest the server announced in its end message.
        assertEquals(end.sha256(), Sha256.of(bytes.toByteArray()));
        return bytes.toByteArray();
    }

    private static void upload(StandIn s, int id, StreamKind kind, String name, byte[] bytes, Sha256 sha) {
        // The stream id doubles as the request number, which the tests then match in AssetLoaded
        // replies.
        s.c2s(A, new StreamOpen(id, kind, id, bytes.length, name));
        s.s2c(A, StreamCredit.class, c -> c.id() == id);
        // The whole payload goes in one data frame. The hash is sent as given and is not checked
        // here, which the refused upload below relies on.
        s.c2s(A, new StreamData(id, bytes)).c2s(A, new StreamEnd(id, sha));
    }

    private static OpSpec.PasteMany paste(OpSpec.PasteMany.Source.Kind kind, String id, BlockPos... at) {
        return new OpSpec.PasteMany(new OpSpec.PasteMany.Source(kind, id),
                Arrays.stream(at).map(p -> new OpSpec.PasteMany.Placement(p, Orientation.IDENTITY)).toList(),
                new PasteOptions(false, false), Symmetry.NONE);
    }

    @Test
    void clipboardsAndLibrary() throws Exception {
        try (StandIn s = editor(server)) {
            // two layers of ground: dirt at -62 under grass at -61
            s.c2s(A, new C2S.Copy(1, new Box(new BlockPos(0, -62, 0), new BlockPos(1, -61, 1)), new BlockPos(0, -62, 0), false, false));
            assertEquals(new BlockPos(2, 2, 2), s.s2c(A, S2C.ClipboardReady.class, r -> r.request() == 1).size());
            s.c2s(A, new C2S.ClipboardPreview(2));
            byte[] schem = receive(s, StreamKind.CLIPBOARD_PREVIEW);
            run(s, 3, paste(OpSpec.PasteMany.Source.Kind.CLIPBOARD, null, new BlockPos(10, -50, 10), new BlockPos(14, -50, 10)));
            // For the second placement at x 14, the grass corner opposite its origin is (14 + 1,
            // -50 + 1, 10 + 1) = (15, -49, 11).
            assertTrue(s.block(10, -50, 10).contains("dirt") && s.block(15, -49, 11).contains("grass_block"));

            // The preview bytes are uploaded back as a schematic, and the library file must hold
            // them byte for byte.
            upload(s, 4, StreamKind.SCHEM_UPLOAD, "test/a.schem", schem, Sha256.of(schem));
            s.s2c(A, S2C.AssetLoaded.class, l -> l.request() == 4);
            Path library = server.resolve("plugins/Mivovex/library");
            assertArrayEquals(schem, Files.readAllBytes(library.resolve("test/a.schem")));
            s.c2s(A, new C2S.LibraryList(5, "test"));
            assertEquals("a.schem", s.s2c(A, S2C.LibraryListing.class, l -> l.request() == 5).entries().getFirst().name());
            s.c2s(A, new C2S.AssetPreview(6, "test/a.schem"));
            assertTrue(receive(s, StreamKind.ASSET_PREVIEW).length > 0);
            s.c2s(A, new C2S.SchemDownload(7, "test/a.schem"));
            assertArrayEquals(schem, receive(s, StreamKind.SCHEM_FILE));

            // The hash of a single zero byte is sent in place of the real one, so the stream is
            // aborted and no file is written.
            upload(s, 8, StreamKind.SCHEM_UPLOAD, "test/b.schem", schem, Sha256.of(new byte[1]));
            s.s2c(A, StreamAbort.class, a -> a.id() == 8);
            assertFalse(Files.exists(library.resolve("test/b.schem")));
            s.c2s(A, new C2S.AssetPreview(9, "test/none.schem"));
            assertEquals(RejectReason.ASSET_NOT_LOADED, s.s2c(A, S2C.Rejected.class, r -> r.request() == 9).reason());

            // Generated and selection uploads are named by their stream name, which the paste
            // source then refers to.
            upload(s, 10, StreamKind.GENERATED_UPLOAD, "body", schem, Sha256.of(schem));
            s.s2c(A, S2C.AssetLoaded.class, l -> l.request() == 10);
            run(s, 11, paste(OpSpec.PasteMany.Source.Kind.GENERATED, "body", new BlockPos(20, -60, 20)));
            assertTrue(s.block(20, -60, 20).contains("dirt") && s.block(21, -59, 21).contains("grass_block"));
            upload(s, 12, StreamKind.SELECTION_UPLOAD, "sel", schem, Sha256.of(schem));
            s.s2c(A, S2C.AssetLoaded.class, l -> l.request() == 12);
            run(s, 13, paste(OpSpec.PasteMany.Source.Kind.SELECTION, "sel", new BlockPos(30, -60, 30)));
            assertTrue(s.block(30, -59, 30).contains("grass_block"));
        }
    }

    @Test
    void scatterPreviewCommitUndoAndEnd() throws Exception {
        int sand = Block.getId(Blocks.SAND.defaultBlockState());
        List<C2S.ScatterRule> rules = List.of(new C2S.ScatterRule(new int[] {sand}, null, 0.5f, -64, 0, 1, new int[0], 0, 3, false));
        Box area = new Box(new BlockPos(16, -64, 16), new BlockPos(23, -40, 23));
        try (StandIn s = editor(server)) {
            s.c2s(A, new C2S.ScatterPreview(1, area, 7, rules));
            ByteBuffer placed = ByteBuffer.wrap(receive(s, StreamKind.SCATTER_PLACEMENTS));
            // The placements stream starts with a count, 3 here. Each placement follows as rule
            // index, x, y, z and block state id, read in that order.
            assertEquals(3, placed.getInt());
            int rule = placed.getInt(), x = placed.getInt(), y = placed.getInt(), z = placed.getInt();
            assertEquals(0, rule);
            assertEquals(sand, placed.getInt());
            // The generated stream must begin with a count of zero.
            assertEquals(0, ByteBuffer.wrap(receive(s, StreamKind.SCATTER_GENERATED)).getInt());
            // A preview changes no blocks, so the first placed cell is still air until the commit.
            assertTrue(s.block(x, y, z).contains("air"));
            // The commit names the preview by its request number, 1.
            s.c2s(A, new C2S.ScatterCommit(2, 1));
            S2C.JobAccepted accepted = s.s2c(A, S2C.JobAccepted.class, a -> a.request() == 2);
            // The commit's changed count equals the three previewed placements.
            assertEquals(3, s.s2c(A, S2C.JobFinished.class, f -> f.jobId().equals(accepted.jobId())).changed());
            assertTrue(s.block(x, y, z).contains("sand"));
            undo(s, 3);
            assertTrue(s.block(x, y, z).contains("air"));

            // a preview ends when the player quits
            s.c2s(A, new C2S.ScatterPreview(4, area, 7, rules));
            receive(s, StreamKind.SCATTER_PLACEMENTS);
            // After quitting, alice joins again as an editor. Commit request 5 names the preview
            // of request 4, which ended with the quit.
            s.send("quit " + A).editor(A);
            s.c2s(A, new C2S.ScatterCommit(5, 4));
            assertEquals(RejectReason.INVALID, s.s2c(A, S2C.Rejected.class, r -> r.request() == 5).reason());
            // ... and when the player loses permission
            s.c2s(A, new C2S.ScatterPreview(6, area, 7, rules));
            receive(s, StreamKind.SCATTER_PLACEMENTS);
            s.send("deop " + A);
            // The rejection arrives on its own under the preview's request number, with no further
            // message from alice.
            assertEquals(RejectReason.NO_PERMISSION, s.s2c(A, S2C.Rejected.class, r -> r.request() == 6).reason());
            // ... and when its world unloads
            s.send("world w2").send("tp " + A + " w2").send("op " + A).c2s(A, new C2S.ScatterPreview(7, area, 7, rules));
            receive(s, StreamKind.SCATTER_PLACEMENTS);
            s.send("unload w2");
            assertEquals(RejectReason.UNLOADED, s.s2c(A, S2C.Rejected.class, r -> r.request() == 7).reason());
        }
    }

    @Test
    void fluidTrailUndoneWithItsEdit() throws Exception {
        int water = Block.getId(Blocks.WATER.defaultBlockState());
        try (StandIn s = editor(server)) {
            BlockPos at = new BlockPos(50, -60, 50);
            run(s, 1, new OpSpec.Fill(new Box(at, at), new Pattern.Single(water), CellMask.ANY));
            s.send("flow 50 -60 50 east");
            // Each flow line names the cell the water reached and must mention water.
            assertTrue(s.expect("flowed to 51, -60, 50").contains("water"));
            s.send("flow 51 -60 50 east");
            assertTrue(s.expect("flowed to 52, -60, 50").contains("water"));
            s.send("flow 50 -60 50 south");
            assertTrue(s.expect("flowed to 50, -60, 51").contains("water"));
            s.tick(5);
            // Save runs the history hook, and after the stop the second StandIn over the same
            // directory starts with the fill still undoable.
            s.send("save").expect("the world-save history hook ran");
            s.send("stop").expect("Stopped");
        }
        // the marks come back with the chunk: water flowing on from a marked cell is still the edit's
        try (StandIn s = editor(server)) {
            s.s2c(A, S2C.HistoryState.class, h -> h.undoSteps() == 1);
            // Water flowing from 52, a cell marked before the restart, onto 53 is still counted as
            // part of the fill.
            s.send("flow 52 -60 50 east");
            assertTrue(s.expect("flowed to 53, -60, 50").contains("water"));
            s.tick(5);
            undo(s, 2);
            // The single undo must clear the placed water and all four cells it flowed into,
            // including the one reached after the restart.
            for (int[] c : new int[][] {{50, 50}, {51, 50}, {52, 50}, {53, 50}, {50, 51}})
                assertTrue(s.block(c[0], -60, c[1]).contains("air"), c[0] + " " + c[1]);
        }
    }
}
