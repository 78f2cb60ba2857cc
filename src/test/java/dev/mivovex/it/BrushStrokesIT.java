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
import dev.mivovex.protocol.v2.C2S;
import dev.mivovex.protocol.v2.RejectReason;
import dev.mivovex.protocol.v2.S2C;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static dev.mivovex.it.EditJobsIT.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** A stroke of every brush tool as the predicting editor client sends it. */
class BrushStrokesIT {

    /**
     * JUnit supplies a fresh directory, which StandIn is given as the server's folder.
     */
    @TempDir Path server;

    /**
     * Fixes a circle shape, constant falloff, no symmetry, any surface and the unvaried 2. The
     * tool-specific parts are null unless a tool needs them.
     */
    static BrushSpec spec(BrushTool tool, int radius, Pattern pattern, WeatherSpec weather, HeightmapSpec heightmap, BiomeSpec biome) {
        return new BrushSpec(tool, radius, Shape.CIRCLE, Falloff.CONSTANT, 2, Symmetry.NONE, null, SurfaceMask.ANY, pattern, null,
                weather, heightmap, biome);
    }

    @Test
    void strokesOfEachToolAreAppliedAndOneUndoStepEach() throws Exception {
        List<BrushSpec> specs = new ArrayList<>();
        // RAISE appears twice, so specs ends up with 11 entries and the stroke ids run 1 to 11.
        for (BrushTool tool : List.of(BrushTool.RAISE, BrushTool.LOWER, BrushTool.RAISE, BrushTool.SMOOTH, BrushTool.FLATTEN, BrushTool.PALETTE)) {
            specs.add(spec(tool, 3, null, null, null, null));
        }
        specs.add(spec(BrushTool.PAINT, 3, new Pattern.Single(SAND), null, null, null));
        specs.add(spec(BrushTool.SHAPE, 3, new Pattern.Single(GLASS), null, null, null));
        specs.add(spec(BrushTool.WEATHER, 3, null, new WeatherSpec(WeatherSpec.Mode.ERODE), null, null));
        // The heightmap stamp is 49 bytes, 7 by 7, with every byte set to 255.
        byte[] stamp = new byte[49];
        Arrays.fill(stamp, (byte) 255);
        specs.add(spec(BrushTool.HEIGHTMAP, 3, null, null, new HeightmapSpec(7, stamp, 3, false), null));
        specs.add(spec(BrushTool.BIOME, 3, null, null, null, new BiomeSpec("minecraft:desert", true)));
        try (StandIn s = new StandIn(server)) {
            s.editor("alice");
            // alice announces prediction before any stroke is sent.
            s.c2s("alice", new C2S.Predicted());
            // a checkerboard of stone and air for the weather stroke
            run(s, 1, new OpSpec.Fill(box(6, -61, 17, 14, -59, 23), new Pattern.Arranged(Pattern.Arranged.Arrangement.CHECKER,
                    List.of(new Pattern.Single(STONE), new Pattern.Single(0)), 1), CellMask.ANY));
            for (int id = 1; id <= specs.size(); id++) {
                int stroke = id;
                BrushSpec spec = specs.get(id - 1);
                // Dab coordinates are block positions times 16, as the block check at 8, -60, 8
                // implies. The weather stroke goes to blocks 160 / 16 = 10 and 320 / 16 = 20,
                // inside the checkerboard filled over x 6..14 and z 17..23.
                int x = (spec.weather() == null ? 8 : 10) * 16, z = (spec.weather() == null ? 8 : 20) * 16;
                s.c2s("alice", new C2S.BeginStroke(stroke, spec));
                // The stroke id doubles as the dab sequence, which is the value PredictionApplied
                // is matched against.
                s.c2s("alice", new C2S.Dabs(stroke, id, List.of(new Dab(x + 8, -60 * 16, z + 8), new Dab(x + 16, -60 * 16, z))));
                assertNull(s.s2c("alice", S2C.DabResult.class, r -> r.strokeId() == stroke).reason(), spec.toString());
                s.s2c("alice", S2C.PredictionApplied.class, a -> a.sequence() == stroke);
                s.c2s("alice", new C2S.EndStroke(stroke));
                // The earlier fill run made one undo step, so after stroke n there are n + 1.
                assertEquals(stroke + 1, s.s2c("alice", S2C.HistoryState.class, h -> h.undoSteps() > stroke).undoSteps(), spec.toString());
                // After the first RAISE stroke, dirt has reached block 8, -60, 8.
                if (id == 1) assertTrue(s.block(8, -60, 8).contains("dirt"));
            }
            s.send("biome 8 -60 8").expect("biome 8 -60 8 minecraft:desert");
            // The biome stroke was the last step, so stepping back through the history restores
            // plains at the same block.
            HistoryIT.undo(s, 2);
            s.send("biome 8 -60 8").expect("biome 8 -60 8 minecraft:plains");
            // A radius of 65 is refused with TOO_LARGE as soon as the stroke begins, and the
            // Rejected reply is matched by request id 98.
            s.c2s("alice", new C2S.BeginStroke(98, spec(BrushTool.RAISE, 65, null, null, null, null)));
            assertEquals(RejectReason.TOO_LARGE, s.s2c("alice", S2C.Rejected.class, r -> r.request() == 98).reason());
        }
    }
}
