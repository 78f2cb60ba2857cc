package dev.mivovex.it;

import dev.mivovex.core.brush.BiomeSpec;
import dev.mivovex.core.brush.BrushSpec;
import dev.mivovex.core.brush.BrushTool;
import dev.mivovex.core.brush.Dab;
import dev.mivovex.core.brush.Falloff;
import dev.mivovex.core.brush.HeightmapSpec;
import dev.mivovex.core.brush.Shape;
import dev.mivovex.core.brush.SurfaceMask;
import dev.mivovex.core.brush.Symmetry;
import dev.mivovex.core.brush.WeatherSpec;
import dev.mivovex.core.edit.CellMask;
import dev.mivovex.core.edit.OpSpec;
import dev.mivovex.core.edit.Pattern;
import dev.mivovex.core.history.ConflictPolicy;
import dev.mivovex.protocol.v2.C2S;
import dev.mivovex.protocol.v2.RejectReason;
import dev.mivovex.protocol.v2.S2C;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** A stroke of every brush tool as the predicting editor client sends it. */
class BrushStrokesIT {

    @TempDir Path server;

    static BrushSpec spec(BrushTool tool, Pattern pattern, WeatherSpec weather, HeightmapSpec heightmap, BiomeSpec biome) {
        return new BrushSpec(tool, 3, Shape.CIRCLE, Falloff.CONSTANT, 2, Symmetry.NONE, null, SurfaceMask.ANY, pattern, null,
                weather, heightmap, biome);
    }

    @Test
    void strokesOfEachToolAreAppliedAndOneUndoStepEach() throws Exception {
        List<BrushSpec> specs = new ArrayList<>();
        for (BrushTool tool : List.of(BrushTool.RAISE, BrushTool.LOWER, BrushTool.RAISE, BrushTool.SMOOTH, BrushTool.FLATTEN, BrushTool.PALETTE)) {
            specs.add(spec(tool, null, null, null, null));
        }
        specs.add(spec(BrushTool.PAINT, new Pattern.Single(EditJobsIT.SAND), null, null, null));
        specs.add(spec(BrushTool.SHAPE, new Pattern.Single(EditJobsIT.GLASS), null, null, null));
        for (WeatherSpec.Mode mode : WeatherSpec.Mode.values()) specs.add(spec(BrushTool.WEATHER, null, new WeatherSpec(mode), null, null));
        byte[] stamp = new byte[49];
        Arrays.fill(stamp, (byte) 255);
        specs.add(spec(BrushTool.HEIGHTMAP, null, null, new HeightmapSpec(7, stamp, 3, false), null));
        specs.add(spec(BrushTool.BIOME, null, null, null, new BiomeSpec("minecraft:desert", true)));
        try (StandIn s = new StandIn(server)) {
            s.editor("alice");
            s.c2s("alice", new C2S.Predicted());
            // a checkerboard of stone and air for the weather strokes, each mode on its own part
            EditJobsIT.run(s, 1, new OpSpec.Fill(EditJobsIT.box(6, -61, 17, 31, -59, 23), new Pattern.Arranged(Pattern.Arranged.Arrangement.CHECKER,
                    List.of(new Pattern.Single(EditJobsIT.STONE), new Pattern.Single(0)), 1), CellMask.ANY));
            for (int id = 1; id <= specs.size(); id++) {
                int stroke = id;
                s.c2s("alice", new C2S.BeginStroke(stroke, specs.get(id - 1)));
                WeatherSpec weather = specs.get(id - 1).weather();
                int x = (weather == null ? 8 : 10 + 5 * weather.mode().ordinal()) * 16, z = (weather == null ? 8 : 20) * 16;
                s.c2s("alice", new C2S.Dabs(stroke, id, List.of(new Dab(x + 8, -60 * 16, z + 8), new Dab(x + 16, -60 * 16, z))));
                assertNull(s.s2c("alice", S2C.DabResult.class, r -> r.strokeId() == stroke).reason(), specs.get(id - 1).toString());
                s.s2c("alice", S2C.PredictionApplied.class, a -> a.sequence() == stroke);
                s.c2s("alice", new C2S.EndStroke(stroke));
                assertEquals(stroke + 1, s.s2c("alice", S2C.HistoryState.class, h -> h.undoSteps() > stroke).undoSteps(), specs.get(id - 1).toString());
                if (id == 1) assertTrue(!s.block(8, -60, 8).contains("air"), s.block(8, -59, 8));
            }
            s.send("biome 8 -60 8").expect("biome 8 -60 8 minecraft:desert");
            HistoryIT.walk(s, 2, new C2S.Undo(2, ConflictPolicy.SKIP_CONFLICTS));
            s.send("biome 8 -60 8").expect("biome 8 -60 8 minecraft:plains");

            s.c2s("alice", new C2S.BeginStroke(98, new BrushSpec(BrushTool.RAISE, 65, Shape.CIRCLE, Falloff.CONSTANT, 1, Symmetry.NONE, null,
                    SurfaceMask.ANY, null, null, null, null, null)));
            assertEquals(RejectReason.TOO_LARGE, s.s2c("alice", S2C.Rejected.class, r -> r.request() == 98).reason());
            s.c2s("alice", new C2S.BeginStroke(99, specs.getFirst()));
            s.c2s("alice", new C2S.Dabs(99, 1, java.util.Collections.nCopies(41, new Dab(0, -60 * 16, 0))));
            assertEquals(RejectReason.RATE_LIMITED, s.s2c("alice", S2C.DabResult.class, r -> r.strokeId() == 99).reason());
        }
    }
}
