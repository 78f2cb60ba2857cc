/*
 * Builds sample messages for every MessageType and round-trips them through Codec in each
 * direction they may travel. It also checks the frame size caps and a set of malformed frames.
 * clientMessages, serverMessages and either supply the samples, with edge values such as
 * coordinate x -30,000,000, Long.MIN_VALUE, an empty string, non-ASCII text and null fields.
 * roundTrip decodes each frame and re-encodes it to the same bytes. It also compares class, text
 * and peekType, and expects the opposite direction to refuse a one-way message. The tests at the
 * end feed peekType junk, push payloads past MAX_C2S_FRAME and MAX_S2C_FRAME, and decode frames
 * that end early or carry trailing bytes or values out of range.
 */
package dev.mivovex.protocol.v2;

import dev.mivovex.core.BlockPos;
import dev.mivovex.core.Box;
import dev.mivovex.core.Sha256;
import dev.mivovex.core.brush.BrushSpec;
import dev.mivovex.core.brush.BrushTool;
import dev.mivovex.core.brush.Dab;
import dev.mivovex.core.brush.Falloff;
import dev.mivovex.core.brush.HeightmapSpec;
import dev.mivovex.core.brush.Shape;
import dev.mivovex.core.brush.SurfaceMask;
import dev.mivovex.core.brush.Symmetry;
import dev.mivovex.core.edit.CellMask;
import dev.mivovex.core.edit.OpSpec;
import dev.mivovex.core.edit.PasteOptions;
import dev.mivovex.core.edit.Pattern;
import dev.mivovex.core.history.ConflictPolicy;
import dev.mivovex.core.mask.EditMask;
import dev.mivovex.core.mask.MaskEntry;
import dev.mivovex.core.mask.MaskRule;
import dev.mivovex.core.mask.MaskSide;
import dev.mivovex.core.region.Facing;
import dev.mivovex.core.tinker.EntityEdit;
import dev.mivovex.core.tinker.EntityView;
import dev.mivovex.core.tinker.SignText;
import dev.mivovex.core.transform.Orientation;
import dev.mivovex.core.transform.Transform;

import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

class CodecTest {

    /**
     * Fixed ID and POS keep every run encoding the same frames; BOX reuses POS as one of its
     * corners.
     */
    private static final UUID ID = new UUID(-5, 77);
    private static final BlockPos POS = new BlockPos(-30_000_000, -64, 319);
    private static final Box BOX = new Box(POS, new BlockPos(3, 4, 5));

    static List<C2S> clientMessages() {
        // 69 by 69 bytes, because stamp(34, image) declares a side of 2 * 34 + 1 = 69.
        byte[] image = new byte[69 * 69];
        // Fills the image with varied byte values, so a byte moved or lost in the round trip
        // changes the decoded image.
        for (int i = 0; i < image.length; i++) image[i] = (byte) (i * 7 % 251);
        SignText.Side side = new SignText.Side(List.of("a", "", "ü", "x"), "black", true);
        return List.of(
                new C2S.Hello(ProtocolV2.VERSION, "client 1.0"),
                new C2S.Run(1, new OpSpec.Fill(BOX, new Pattern.Arranged(Pattern.Arranged.Arrangement.LAYERS,
                        List.of(new Pattern.Single(9), new Pattern.Weighted(new int[] {1, 2}, new int[] {3, 4})), 2),
                        new CellMask(new EditMask(List.of(new MaskEntry(new MaskRule.Height(-64, 5), true)),
                                MaskSide.SOURCE))), null, true),
                new C2S.Run(2, new OpSpec.PasteMany(new OpSpec.PasteMany.Source(OpSpec.PasteMany.Source.Kind.ASSET, "a"),
                        List.of(new OpSpec.PasteMany.Placement(POS, new Orientation(Transform.IDENTITY, 4500, -9000, 0))),
                        new PasteOptions(true, false, true, PasteOptions.Into.AIR), Symmetry.NONE), false, false),
                new C2S.Cancel(ID),
                new C2S.BeginStroke(2, stamp(34, image)),
                new C2S.Dabs(2, 3, List.of(new Dab(-17, 5, 1 << 20), new Dab(0, 0, 0))),
                new C2S.Predicted(),
                new C2S.EndStroke(2),
                new C2S.Undo(4, ConflictPolicy.OVERWRITE),
                new C2S.Redo(5, ConflictPolicy.SKIP_CONFLICTS),
                new C2S.HistoryOverwrite(6, true, 3),
                new C2S.BuilderPowers(0b101),
                new C2S.BuilderPlace(7, 8, POS, Facing.WEST, 0.5f, 1f, 0f, 1234, false),
                new C2S.BuilderBreak(7, 9, POS),
                new C2S.BuilderDragEnd(7),
                new C2S.Navigate(NavigateMode.THROUGH, 1.5, -60.25, 1e7, 90f, -45f, 128),
                new C2S.TinkerBlock(10, POS, 1, 2, new SignText(side, null, false)),
                new C2S.TinkerEntity(11, ID, List.of(new EntityEdit.Name(null, true),
                        new EntityEdit.Toggle(EntityEdit.Flag.NO_AI, true), new EntityEdit.Move(1, 2, 3, 4f, 5f))),
                new C2S.Copy(12, BOX, POS, true, false),
                new C2S.ClipboardPreview(13),
                new C2S.LibraryList(14, "trees/oak"),
                new C2S.AssetLoad(15, "a.schem"),
                new C2S.AssetPreview(16, "a.schem"),
                new C2S.SchemDownload(17, "a.schem"),
                new C2S.ScatterPreview(18, BOX, Long.MIN_VALUE, List.of(new C2S.ScatterRule(
                        new int[] {1, 2}, null, 0.25f, -64, 320, 2, new int[0], 3, 0, true))),
                new C2S.ScatterCommit(19, 18),
                new C2S.ScatterCancel(18));
    }

    /**
     * A HEIGHTMAP brush whose HeightmapSpec side is 2 * radius + 1, so the image passed in must
     * hold side * side bytes.
     */
    private static BrushSpec stamp(int radius, byte[] image) {
        return new BrushSpec(BrushTool.HEIGHTMAP, radius, Shape.CIRCLE, Falloff.SMOOTH, 3, Symmetry.NONE, null,
                SurfaceMask.ANY, null, null, null, new HeightmapSpec(2 * radius + 1, image, 12, false), null);
    }

    static List<S2C> serverMessages() {
        // The same HistoryState is sent inside Welcome and as a message of its own, so both paths
        // are covered.
        S2C.HistoryState history = new S2C.HistoryState(2, 0, "Fill", null);
        return List.of(
                new S2C.Welcome(ProtocolV2.VERSION, "engine", new S2C.Limits(1L << 40, 64, 200, 4, 1 << 24, 1 << 30),
                        new PermissionMask(-1), true, history),
                new S2C.Permissions(PermissionMask.NONE, false),
                history,
                new S2C.JobAccepted(1, ID, 4096, "Fill"),
                new S2C.JobProgress(ID, 10, 4096, Phase.APPLY),
                new S2C.JobFinished(ID, JobOutcome.FAILED, 1, 2, 3),
                new S2C.Rejected(4, RejectReason.SELECTION_NOT_LOADED, "why"),
                new S2C.DabResult(2, 3, null),
                new S2C.PredictionApplied(99),
                new S2C.BuilderResult(8, RejectReason.PROTECTED, "no"),
                new S2C.NavigateResult(false, 0, 0, 0, RejectReason.UNLOADED),
                new S2C.EntityResult(11, new EntityView(ID, "minecraft:pig", 1, 2, 3, 4f, 5f, "Bob", true,
                        EnumSet.of(EntityEdit.Flag.GLOWING, EntityEdit.Flag.SILENT))),
                new S2C.ClipboardReady(12, POS, BlockPos.ORIGIN),
                new S2C.LibraryListing(14, "", List.of(new S2C.LibraryListing.Entry("x.schem", false, 10, 20))),
                new S2C.AssetLoaded(15, "a.schem", POS));
    }

    /**
     * Stream records that are both C2S and S2C, so the test encodes each of them once in each
     * direction.
     */
    static List<Message> either() {
        return List.of(new StreamOpen(1, StreamKind.SCHEM_UPLOAD, 0, -1, "up/x.schem"),
                new StreamData(1, new byte[] {1, 2, 3}), new StreamCredit(1, 1 << 20),
                new StreamEnd(1, Sha256.of(new byte[] {1})), new StreamAbort(1, ""));
    }

    @Test
    void everyTypeRoundTripsInItsDirections() throws ProtocolException {
        // Collects the type of every sample; the check below fails if any MessageType has no
        // sample in either direction.
        Set<MessageType> seen = EnumSet.noneOf(MessageType.class);
        for (C2S m : clientMessages()) seen.add(roundTrip(m, Codec.encodeC2S(m), true));
        for (S2C m : serverMessages()) seen.add(roundTrip(m, Codec.encodeS2C(m), false));
        for (Message m : either()) {
            seen.add(roundTrip(m, Codec.encodeC2S((C2S) m), true));
            seen.add(roundTrip(m, Codec.encodeS2C((S2C) m), false));
        }
        assertEquals(EnumSet.allOf(MessageType.class), seen);
        // A second check: no two MessageType values share an id.
        assertEquals(MessageType.values().length,
                Arrays.stream(MessageType.values()).map(MessageType::id).collect(Collectors.toSet()).size());
    }

    private static MessageType roundTrip(Message m, byte[] frame, boolean fromClient) throws ProtocolException {
        Message back = fromClient ? Codec.decodeC2S(frame) : Codec.decodeS2C(frame);
        assertEquals(m.getClass(), back.getClass());
        // Re-encoding the decoded message must give the same frame byte for byte, so decoding
        // loses nothing the encoder wrote.
        assertArrayEquals(frame, fromClient ? Codec.encodeC2S((C2S) back) : Codec.encodeS2C((S2C) back));
        // StreamData and ScatterPreview are left out of the text comparison; the byte-for-byte
        // frame check above still covers them.
        if (!(m instanceof StreamData || m instanceof C2S.ScatterPreview)) assertEquals(m.toString(), back.toString());
        // the heightmap stamp's bytes come back through HeightmapImages
        if (m instanceof C2S.BeginStroke) assertEquals(m, back);
        // peekType must name the same type as the message, read from the frame alone without a
        // full decode.
        assertEquals(m.type(), Codec.peekType(frame));
        // the wrong direction is refused unless the record goes both ways
        if (!(m instanceof C2S && m instanceof S2C)) {
            assertThrows(ProtocolException.class, () -> {
                if (fromClient) Codec.decodeS2C(frame); else Codec.decodeC2S(frame);
            });
        }
        return m.type();
    }

    @Test
    void peekTypeNeverThrows() throws ProtocolException {
        // peekType gives null for null, an empty frame, an unknown first byte and a HELLO frame
        // cut one byte short. So it checks the whole frame, not only the leading byte.
        assertNull(Codec.peekType(null));
        assertNull(Codec.peekType(new byte[0]));
        assertNull(Codec.peekType(new byte[] {(byte) 0xFF, 1, 2}));
        byte[] hello = Codec.encodeC2S(new C2S.Hello(ProtocolV2.VERSION, "client"));
        assertEquals(MessageType.HELLO, Codec.peekType(hello));
        assertNull(Codec.peekType(java.util.Arrays.copyOf(hello, hello.length - 1)));
        // HELLO's id is 0, which the hand-built frames below that start with 0 rely on.
        assertEquals(0, MessageType.HELLO.id());
    }

    @Test
    void framesOverTheLimitsAreRefused() throws ProtocolException {
        // A payload exactly the size of MAX_C2S_FRAME, so the frame, with its type and other
        // fields, is larger than the client cap.
        StreamData big = new StreamData(1, new byte[ProtocolV2.MAX_C2S_FRAME]);
        assertThrows(ProtocolException.class, () -> Codec.encodeC2S(big));
        // The server direction accepts the same payload and decodes it to the full length, but
        // refuses one of MAX_S2C_FRAME bytes.
        byte[] frame = Codec.encodeS2C(big);
        assertThrows(ProtocolException.class, () -> Codec.decodeC2S(frame));
        assertEquals(big.bytes().length, ((StreamData) Codec.decodeS2C(frame)).bytes().length);
        assertThrows(ProtocolException.class,
                () -> Codec.encodeS2C(new StreamData(1, new byte[ProtocolV2.MAX_S2C_FRAME])));
    }

    @Test
    void malformedFramesAreRefused() throws ProtocolException {
        // Well-formed frames encoded here and then cut or altered to build the bad cases below.
        byte[] hello = Codec.encodeC2S(new C2S.Hello(6, "c"));
        byte[] dabs = Codec.encodeC2S(new C2S.Dabs(1, 1, List.of(new Dab(1, 2, 3))));
        byte[] image = new byte[65 * 65];
        // Radius 32 gives a 65 by 65 image, and the loop raises each 65 that starts the byte run
        // 65, 24, 0 to 66, so the frame declares a side the image bytes are too short for.
        byte[] stroke = Codec.encodeC2S(new C2S.BeginStroke(1, stamp(32, image)));
        for (int i = 0; i < stroke.length - 2; i++) {
            if (stroke[i] == 65 && stroke[i + 1] == 24 && stroke[i + 2] == 0) stroke[i] = 66;
        }
        // Each frame must make decodeC2S throw ProtocolException rather than return a message or
        // fail some other way; the frame's bytes become the failure message.
        byte[][] bad = {
                new byte[0],
                {(byte) 0xEE},
                Arrays.copyOf(hello, hello.length - 1),                   // ends early
                Arrays.copyOf(hello, hello.length + 1),                   // trailing byte
                {0, 12, 1, 2, (byte) 0xC3, 0x28},                         // bad UTF-8
                {0, 12, 1, 5, 'a'},                                       // string longer than the bytes left
                {(byte) MessageType.UNDO.id(), 2, 1, 9},                  // no such ConflictPolicy
                {(byte) MessageType.HISTORY_OVERWRITE.id(), 2, 7, 2},     // boolean 7
                {(byte) MessageType.DABS.id(), 2, 2, 1, 9, 1, 1},         // count over the bytes left
                {(byte) MessageType.STREAM_CREDIT.id(), 2, 1},            // constructor refuses negative credit
                stroke,                                                   // image shorter than its side
                {(byte) MessageType.RUN.id(), 2, 1, 9},                   // no such OpSpec variant
                Arrays.copyOfRange(dabs, 0, 3)};
        for (byte[] frame : bad) {
            assertThrows(ProtocolException.class, () -> Codec.decodeC2S(frame), Arrays.toString(frame));
        }
    }
}
