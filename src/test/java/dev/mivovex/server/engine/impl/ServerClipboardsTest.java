package dev.mivovex.server.engine.impl;

import static org.junit.jupiter.api.Assertions.*;

import dev.mivovex.core.BlockPos;
import dev.mivovex.core.Box;
import dev.mivovex.core.Sha256;
import dev.mivovex.core.brush.FakeWorld;
import dev.mivovex.core.brush.Symmetry;
import dev.mivovex.core.edit.OpSpec;
import dev.mivovex.core.edit.PasteOptions;
import dev.mivovex.core.nbt.NbtCompound;
import dev.mivovex.core.nbt.NbtIo;
import dev.mivovex.core.nbt.NbtLimits;
import dev.mivovex.core.transform.Orientation;
import dev.mivovex.protocol.v2.C2S;
import dev.mivovex.protocol.v2.RejectReason;
import dev.mivovex.protocol.v2.S2C;
import dev.mivovex.protocol.v2.StreamAbort;
import dev.mivovex.protocol.v2.StreamCredit;
import dev.mivovex.protocol.v2.StreamData;
import dev.mivovex.protocol.v2.StreamEnd;
import dev.mivovex.protocol.v2.StreamKind;
import dev.mivovex.protocol.v2.StreamOpen;
import dev.mivovex.server.engine.EditRejected;
import dev.mivovex.server.engine.RunOptions;
import dev.mivovex.server.library.DataFixHook;
import dev.mivovex.server.library.Library;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServerClipboardsTest {

    /** Data version 100 named sand {@code old_sand}; upgraded block entities are marked. */
    private static final DataFixHook FIX = new DataFixHook() {
        @Override public int dataVersion() { return 200; }
        @Override public String state(String state, int from) { return state.replace("old_sand", "sand"); }
        @Override public NbtCompound blockEntity(String typeId, NbtCompound data, int from) { return data.copy().put("fixed", from); }
    };

    private static final AbstractExecutorService INLINE = new AbstractExecutorService() {
        @Override public void execute(Runnable task) { task.run(); }
        @Override public void shutdown() { }
        @Override public List<Runnable> shutdownNow() { return List.of(); }
        @Override public boolean isShutdown() { return false; }
        @Override public boolean isTerminated() { return false; }
        @Override public boolean awaitTermination(long timeout, TimeUnit unit) { return true; }
    };

    @TempDir Path dir;
    private final EngineTestHost t = new EngineTestHost();
    private final List<S2C> sent = new ArrayList<>();

    private ServerClipboards<EngineTestHost.Player, FakeWorld> clipboards() {
        var clipboards = new ServerClipboards<>(t.service, new Library(dir.resolve("library"), new Library.Settings(1 << 20, 10)),
                INLINE, FIX);
        clipboards.sender((p, m) -> sent.add(m));
        return clipboards;
    }

    private <T extends S2C> T last(Class<T> type) {
        for (int i = sent.size() - 1; i >= 0; i--) if (type.isInstance(sent.get(i))) return type.cast(sent.get(i));
        return null;
    }

    private RejectReason paste(OpSpec.PasteMany.Source.Kind kind, String id) {
        try {
            t.service.run(t.player, new OpSpec.PasteMany(new OpSpec.PasteMany.Source(kind, id),
                    List.of(new OpSpec.PasteMany.Placement(new BlockPos(0, 20, 0), Orientation.IDENTITY)),
                    PasteOptions.DEFAULT, Symmetry.NONE), RunOptions.DEFAULT, new EngineTestHost.Listener());
            t.pump();
            return null;
        } catch (EditRejected e) {
            return e.reason();
        }
    }

    private static Schematic body() {
        var tiles = new Int2ObjectOpenHashMap<dev.mivovex.core.buffer.BlockEntityData>();
        tiles.put(0, new Schematic.Tile("minecraft:chest", NbtIo.toBytes(new NbtCompound().put("Lock", "k"))));
        return new Schematic(new BlockPos(2, 2, 1), new BlockPos(1, 0, 0),
                new int[] {FakeWorld.STONE, FakeWorld.SAND, -1, FakeWorld.GRASS}, tiles);
    }

    @Test
    void schematicsRoundTripAndOlderOnesAreUpgraded() throws IOException {
        Schematic read = Schematic.read(body().write(t.world, 200), t.world, FIX, 100);
        assertEquals(new BlockPos(2, 2, 1), read.size());
        assertEquals(new BlockPos(1, 0, 0), read.anchor());
        assertEquals(List.of(FakeWorld.STONE, FakeWorld.SAND, -1, FakeWorld.GRASS),
                List.of(read.state(0, 0, 0), read.state(1, 0, 0), read.state(0, 1, 0), read.state(1, 1, 0)));
        assertTrue(body().tile(0, 0, 0).sameContent(read.tile(0, 0, 0)));

        NbtCompound v2 = new NbtCompound().put("Version", 2).put("DataVersion", 100).put("Width", (short) 2)
                .put("Height", (short) 1).put("Length", (short) 1)
                .put("Palette", new NbtCompound().put("minecraft:old_sand", 0).put("minecraft:stone", 1))
                .put("BlockData", new byte[] {0, 1})
                .put("BlockEntities", List.of(new NbtCompound().put("Pos", new int[] {1, 0, 0}).put("Id", "minecraft:chest").put("Lock", "k")));
        Schematic old = Schematic.read(NbtIo.toBytes(v2), t.world, FIX, 100);
        assertEquals(FakeWorld.SAND, old.state(0, 0, 0));
        assertEquals(new NbtCompound().put("Lock", "k").put("fixed", 100),
                NbtIo.fromBytes(old.tile(1, 0, 0).nbtBytes(), NbtLimits.BLOCK_ENTITY));
        assertThrows(IOException.class, () -> Schematic.read(body().write(t.world, 200), t.world, FIX, 3));
        v2.put("BlockData", new byte[] {0});
        assertThrows(IOException.class, () -> Schematic.read(NbtIo.toBytes(v2), t.world, FIX, 100));
    }

    @Test
    void anUploadIsStoredOnlyWhenItsDigestMatches() {
        var clipboards = clipboards();
        byte[] file = body().write(t.world, 200);
        clipboards.handle(t.player, new StreamOpen(7, StreamKind.SCHEM_UPLOAD, 3, file.length, "a.schem"));
        assertEquals(new StreamCredit(7, file.length), last(StreamCredit.class));
        clipboards.handle(t.player, new StreamData(7, file));
        clipboards.handle(t.player, new StreamEnd(7, Sha256.of(new byte[1])));
        assertEquals(new StreamAbort(7, "sha256 mismatch"), last(StreamAbort.class));
        assertFalse(Files.exists(dir.resolve("library/a.schem")));
        assertEquals(RejectReason.ASSET_NOT_LOADED, paste(OpSpec.PasteMany.Source.Kind.ASSET, "a.schem"));

        clipboards.handle(t.player, new StreamOpen(8, StreamKind.SCHEM_UPLOAD, 4, file.length, "a.schem"));
        clipboards.handle(t.player, new StreamData(8, file));
        clipboards.handle(t.player, new StreamEnd(8, Sha256.of(file)));
        assertEquals(new S2C.AssetLoaded(4, "a.schem", new BlockPos(2, 2, 1)), last(S2C.AssetLoaded.class));
        assertTrue(Files.exists(dir.resolve("library/a.schem")));
        assertNull(paste(OpSpec.PasteMany.Source.Kind.ASSET, "a.schem"));
        assertEquals(FakeWorld.STONE, t.world.get(-1, 20, 0));
        assertEquals(FakeWorld.GRASS, t.world.get(0, 21, 0));

        clipboards.handle(t.player, new StreamOpen(9, StreamKind.SCHEM_UPLOAD, 5, file.length, "../b.schem"));
        assertEquals(new StreamAbort(9, "Outside the library: ../b.schem"), last(StreamAbort.class));
        clipboards.handle(t.player, new StreamOpen(10, StreamKind.SELECTION_UPLOAD, 6, 1, "s"));
        clipboards.handle(t.player, new StreamData(10, new byte[2]));
        assertEquals(10, last(StreamAbort.class).id());
        assertEquals(RejectReason.SELECTION_NOT_LOADED, paste(OpSpec.PasteMany.Source.Kind.SELECTION, "s"));
    }

    @Test
    void aCopyIsPreviewedAsItsSchematic() throws IOException {
        var clipboards = clipboards();
        Box box = new Box(new BlockPos(0, 10, 0), new BlockPos(1, 11, 2));
        clipboards.handle(t.player, new C2S.Copy(1, box, new BlockPos(1, 10, 0), false, false));
        t.pump();
        assertEquals(new S2C.ClipboardReady(1, new BlockPos(2, 2, 3), new BlockPos(1, 0, 0)), last(S2C.ClipboardReady.class));

        clipboards.handle(t.player, new C2S.ClipboardPreview(2));
        StreamOpen open = last(StreamOpen.class);
        assertEquals(StreamKind.CLIPBOARD_PREVIEW, open.kind());
        clipboards.handle(t.player, new StreamCredit(open.id(), 1 << 20));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (S2C m : sent) if (m instanceof StreamData data && data.id() == open.id()) bytes.writeBytes(data.bytes());
        assertEquals(new StreamEnd(open.id(), Sha256.of(bytes.toByteArray())), last(StreamEnd.class));
        Schematic preview = Schematic.read(bytes.toByteArray(), t.world, FIX, 100);
        assertEquals(FakeWorld.GRASS, preview.state(1, 0, 2));
        assertEquals(FakeWorld.AIR, preview.state(1, 1, 2));

        clipboards.flushSoon();
        var restarted = clipboards();
        restarted.start();
        sent.clear();
        restarted.handle(t.player, new C2S.ClipboardPreview(6));
        assertEquals(new StreamOpen(last(StreamOpen.class).id(), StreamKind.CLIPBOARD_PREVIEW, 6, bytes.size(), ""),
                last(StreamOpen.class));

        t.config.limits.maxClipboardCells = 11;
        clipboards.handle(t.player, new C2S.Copy(3, box, box.min(), false, false));
        assertEquals(new S2C.Rejected(3, RejectReason.TOO_LARGE, "12 cells"), last(S2C.Rejected.class));
        clipboards.handle(t.player, new C2S.AssetPreview(4, "b.schem"));
        assertEquals(new S2C.Rejected(4, RejectReason.ASSET_NOT_LOADED, "b.schem"), last(S2C.Rejected.class));
        t.permitted = false;
        clipboards.handle(t.player, new C2S.ClipboardPreview(5));
        assertEquals(RejectReason.NO_PERMISSION, last(S2C.Rejected.class).reason());
    }
}
