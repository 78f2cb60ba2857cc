package dev.mivovex.server.engine.impl;

import static org.junit.jupiter.api.Assertions.*;

import dev.mivovex.core.BlockPos;
import dev.mivovex.core.Box;
import dev.mivovex.core.Sha256;
import dev.mivovex.core.brush.FakeWorld;
import dev.mivovex.protocol.v2.C2S;
import dev.mivovex.protocol.v2.RejectReason;
import dev.mivovex.protocol.v2.S2C;
import dev.mivovex.protocol.v2.StreamAbort;
import dev.mivovex.protocol.v2.StreamCredit;
import dev.mivovex.protocol.v2.StreamData;
import dev.mivovex.protocol.v2.StreamEnd;
import dev.mivovex.protocol.v2.StreamKind;
import dev.mivovex.protocol.v2.StreamOpen;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ServerScatterTest {

    private final EngineTestHost t = new EngineTestHost();
    private final ServerScatter<EngineTestHost.Player, FakeWorld> scatter = new ServerScatter<>(t.service);
    private final List<S2C> sent = new ArrayList<>();

    ServerScatterTest() {
        scatter.sender((p, m) -> sent.add(m));
        t.executor.addLane(scatter.lane(), 0.25);
    }

    private <T extends S2C> T last(Class<T> type) {
        for (int i = sent.size() - 1; i >= 0; i--) if (type.isInstance(sent.get(i))) return type.cast(sent.get(i));
        return null;
    }

    private static C2S.ScatterPreview preview(int id, String feature) {
        return new C2S.ScatterPreview(id, new Box(new BlockPos(0, 0, 0), new BlockPos(7, 0, 7)), 42, List.of(
                new C2S.ScatterRule(new int[] {FakeWorld.PLANT}, null, 1, -64, 319, 1, new int[0], 3, 0, true),
                new C2S.ScatterRule(new int[0], feature, 1, -64, 319, 1, new int[0], 0, 1, false)));
    }

    /** Grants credit to every stream opened so far and returns each kind's bytes, checked against its digest. */
    private Map<StreamKind, DataInputStream> streams() {
        Map<StreamKind, DataInputStream> out = new EnumMap<>(StreamKind.class);
        for (S2C m : new ArrayList<>(sent)) {
            if (!(m instanceof StreamOpen open)) continue;
            scatter.handle(t.player, new StreamCredit(open.id(), 1 << 30));
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            for (S2C d : sent) if (d instanceof StreamData data && data.id() == open.id()) bytes.writeBytes(data.bytes());
            assertEquals(Sha256.of(bytes.toByteArray()), last(StreamEnd.class).sha256());
            out.put(open.kind(), new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        }
        return out;
    }

    @Test
    void aCommitPlacesWhatThePreviewShowed() throws IOException {
        scatter.handle(t.player, preview(1, "oak"));
        t.pump();
        Map<StreamKind, DataInputStream> streams = streams();
        List<int[]> shown = new ArrayList<>();
        DataInputStream placements = streams.get(StreamKind.SCATTER_PLACEMENTS);
        for (int n = placements.readInt(); n > 0; n--) {
            int rule = placements.readInt(), x = placements.readInt(), y = placements.readInt(), z = placements.readInt();
            int state = placements.readInt();
            assertEquals(rule == 0, state == FakeWorld.PLANT);
            if (state >= 0) shown.add(new int[] {x, y, z, state});
        }
        DataInputStream grown = streams.get(StreamKind.SCATTER_GENERATED);
        int cells = grown.readInt();
        assertEquals(3, cells);
        for (int n = cells; n > 0; n--) shown.add(new int[] {grown.readInt(), grown.readInt(), grown.readInt(), grown.readInt()});
        assertTrue(shown.size() > 3);
        for (int[] c : shown) assertEquals(FakeWorld.AIR, t.world.get(c[0], c[1], c[2]));

        scatter.handle(t.player, new C2S.ScatterCommit(9, 1));
        assertEquals(9, last(S2C.JobAccepted.class).request());
        t.pump();
        assertEquals(1, t.service.history(t.player).undoSteps());
        for (int[] c : shown) assertEquals(c[3], t.world.get(c[0], c[1], c[2]));

        scatter.handle(t.player, new C2S.ScatterCommit(10, 1));
        assertEquals(RejectReason.INVALID, last(S2C.Rejected.class).reason());
    }

    @Test
    void previewsEndOnLeaveUnloadAndPermissionLoss() {
        scatter.handle(t.player, preview(2, "oak"));
        t.pump();
        scatter.playerLeft(t.player.id());
        scatter.handle(t.player, new C2S.ScatterCommit(3, 2));
        assertEquals(new S2C.Rejected(3, RejectReason.INVALID, "no planned preview 2"), last(S2C.Rejected.class));

        sent.clear();
        scatter.handle(t.player, preview(4, "oak"));
        assertEquals(1, scatter.worldUnloading(t.world));
        t.pump();
        assertNull(last(StreamOpen.class));
        assertEquals(RejectReason.UNLOADED, last(S2C.Rejected.class).reason());

        scatter.handle(t.player, preview(5, "oak"));
        t.pump();
        t.permitted = false;
        scatter.revalidate(t.player);
        assertEquals(new S2C.Rejected(5, RejectReason.NO_PERMISSION, "scatter preview ended"), last(S2C.Rejected.class));
        assertEquals(last(StreamOpen.class).id(), last(StreamAbort.class).id());
        scatter.handle(t.player, new C2S.ScatterCommit(6, 5));
        assertEquals(RejectReason.NO_PERMISSION, last(S2C.Rejected.class).reason());
    }

    @Test
    void badRulesAndAreasAreRefused() {
        scatter.handle(t.player, preview(7, "no_such_tree"));
        assertEquals(new S2C.Rejected(7, RejectReason.INVALID, "unknown feature no_such_tree"), last(S2C.Rejected.class));
        scatter.handle(t.player, new C2S.ScatterPreview(8, new Box(new BlockPos(0, 0, 0), new BlockPos(4096, 0, 4096)), 1, List.of()));
        assertEquals(RejectReason.TOO_LARGE, last(S2C.Rejected.class).reason());
    }
}
