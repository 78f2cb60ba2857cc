package dev.mivovex.it;

import dev.mivovex.core.BlockPos;
import dev.mivovex.core.Box;
import dev.mivovex.core.NamespacedId;
import dev.mivovex.core.brush.Symmetry;
import dev.mivovex.core.edit.CellMask;
import dev.mivovex.core.edit.OpSpec;
import dev.mivovex.core.edit.PasteOptions;
import dev.mivovex.core.edit.Pattern;
import dev.mivovex.core.mask.EditMask;
import dev.mivovex.core.mask.MaskEntry;
import dev.mivovex.core.mask.MaskRule;
import dev.mivovex.core.mask.MaskSide;
import dev.mivovex.core.transform.Orientation;
import dev.mivovex.core.transform.Transform;
import dev.mivovex.protocol.v2.C2S;
import dev.mivovex.protocol.v2.JobOutcome;
import dev.mivovex.protocol.v2.RejectReason;
import dev.mivovex.protocol.v2.S2C;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Region jobs as the editor client runs them: fills, biome fills, pastes, cancel, the size limit. */
class EditJobsIT {

    /**
     * Block state ids of each block's default state, the form in which patterns and messages carry
     * blocks.
     */
    static final int STONE = id(Blocks.STONE), SAND = id(Blocks.SAND), GLASS = id(Blocks.GLASS);

    @TempDir Path server;

    static int id(Block block) {
        return Block.getId(block.defaultBlockState());
    }

    static Box box(int x1, int y1, int z1, int x2, int y2, int z2) {
        return Box.of(new BlockPos(x1, y1, z1), new BlockPos(x2, y2, z2));
    }

    static OpSpec.Fill fill(Box box, int state) {
        return new OpSpec.Fill(box, new Pattern.Single(state), CellMask.ANY);
    }

    /** Runs the op as the request and waits for its end, having seen it accepted. */
    static S2C.JobFinished run(StandIn s, int request, OpSpec op) {
        s.c2s("alice", new C2S.Run(request, op, null, false));
        S2C.JobAccepted accepted = s.s2c("alice", S2C.JobAccepted.class, a -> a.request() == request);
        // The job id comes only from the acceptance, so the acceptance must be read before the end
        // can be matched.
        return s.s2c("alice", S2C.JobFinished.class, f -> f.jobId().equals(accepted.jobId()));
    }

    @Test
    void fillsWithEachPatternUnderAMask() throws Exception {
        try (StandIn s = new StandIn(server)) {
            s.editor("alice");
            // The mask applies on the destination side, so only cells that are grass before the
            // fill are written.
            CellMask grass = new CellMask(new EditMask(List.of(MaskEntry.of(new MaskRule.Block(new NamespacedId("minecraft:grass_block")))),
                    MaskSide.DESTINATION));
            S2C.JobFinished single = run(s, 1, new OpSpec.Fill(box(0, -61, 0, 3, -58, 3), new Pattern.Single(STONE), grass));
            assertEquals(JobOutcome.COMPLETED, single.outcome());
            // The box holds 4 × 4 × 4 = 64 cells, but only the 16 grass cells of layer y -61 match
            // the mask, so the air at -60 stays.
            assertEquals(16, single.changed());
            assertTrue(s.block(2, -61, 2).contains("stone") && s.block(2, -60, 2).contains("air"));
            // The box holds 2 × 2 × 2 = 8 cells, each filled with sand or glass at equal weight,
            // and all 8 count as changed.
            assertEquals(8, run(s, 2, new OpSpec.Fill(box(0, -60, 0, 1, -59, 1), new Pattern.Weighted(new int[] {SAND, GLASS}, new int[] {1, 1}),
                    CellMask.ANY)).changed());
            assertTrue(s.block(0, -60, 0).matches(".*(sand|glass).*"));
            // The layered pattern over the column y -60..-57 with argument 2 is checked as sand at
            // -60 and glass at -58.
            run(s, 3, new OpSpec.Fill(box(4, -60, 0, 4, -57, 0), new Pattern.Arranged(Pattern.Arranged.Arrangement.LAYERS,
                    List.of(new Pattern.Single(SAND), new Pattern.Single(GLASS)), 2), CellMask.ANY));
            assertTrue(s.block(4, -60, 0).contains("sand") && s.block(4, -58, 0).contains("glass"));
            // At least one progress message must have come from these jobs.
            s.s2c("alice", S2C.JobProgress.class);
        }
    }

    @Test
    void fillsBiomesByColumnsAndCells() throws Exception {
        try (StandIn s = new StandIn(server)) {
            s.editor("alice");
            // Mirrored in x about 0, the desert also reaches the cell holding x -4.
            assertTrue(run(s, 1, new OpSpec.BiomeFill(box(0, -60, 0, 3, -57, 3), "minecraft:desert", false, new Symmetry(Symmetry.Mode.MIRROR_X, 0, 0))).changed() > 0);
            // The true flag reaches beyond the box's one layer: the forest set at y 0 is read back
            // at y 100, while the desert fill leaves y 0 as plains.
            assertTrue(run(s, 2, new OpSpec.BiomeFill(box(8, 0, 8, 11, 0, 11), "minecraft:forest", true, Symmetry.NONE)).changed() > 0);
            s.send("biome 0 -60 0").expect("biome 0 -60 0 minecraft:desert");
            s.send("biome -4 -60 3").expect("biome -4 -60 3 minecraft:desert");
            s.send("biome 0 0 0").expect("biome 0 0 0 minecraft:plains");
            s.send("biome 8 100 8").expect("biome 8 100 8 minecraft:forest");
        }
    }

    @Test
    void pastesTheClipboardAtEachPlacement() throws Exception {
        try (StandIn s = new StandIn(server)) {
            s.editor("alice");
            run(s, 1, fill(box(0, -60, 0, 0, -60, 0), GLASS));
            // This is a stair facing east at (1, -60, 0), so the copy holds glass and then an
            // east-facing stair along x.
            run(s, 2, new OpSpec.Fill(box(1, -60, 0, 1, -60, 0), new Pattern.Single(Block.getId(Blocks.OAK_STAIRS.defaultBlockState()
                    .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.EAST))), CellMask.ANY));
            s.c2s("alice", new C2S.Copy(3, box(0, -60, 0, 1, -60, 0), new BlockPos(0, -60, 0), false, false));
            s.s2c("alice", S2C.ClipboardReady.class, r -> true);
            S2C.JobFinished pasted = run(s, 4, new OpSpec.PasteMany(new OpSpec.PasteMany.Source(OpSpec.PasteMany.Source.Kind.CLIPBOARD, null),
                    List.of(new OpSpec.PasteMany.Placement(new BlockPos(5, -60, 5), Orientation.IDENTITY),
                            new OpSpec.PasteMany.Placement(new BlockPos(9, -60, 5), Orientation.of(Transform.rotation(1)))),
                    PasteOptions.DEFAULT, Symmetry.NONE));
            // Two cells per placement times two placements gives 4 changed cells.
            assertEquals(4, pasted.changed());
            assertTrue(s.block(5, -60, 5).contains("glass") && s.block(6, -60, 5).contains("facing=east"));
            // A quarter turn maps offset (1, 0) to (0, 1), so the stair lands at (9, -60, 6) and
            // its facing turns from east to south.
            assertTrue(s.block(9, -60, 5).contains("glass") && s.block(9, -60, 6).contains("facing=south"));
        }
    }

    @Test
    void cancelsAndRefusesTooLarge() throws Exception {
        try (StandIn s = new StandIn(server)) {
            s.editor("alice");
            // A fill of 64 × 61 × 64 cells is accepted, then cancelled before it can finish.
            s.c2s("alice", new C2S.Run(1, fill(box(-32, -60, -32, 31, 0, 31), STONE), null, false));
            S2C.JobAccepted big = s.s2c("alice", S2C.JobAccepted.class);
            s.c2s("alice", new C2S.Cancel(big.jobId()));
            assertEquals(JobOutcome.CANCELLED, s.s2c("alice", S2C.JobFinished.class, f -> f.jobId().equals(big.jobId())).outcome());

            // A fill of 300 × 164 × 300 cells gets a Rejected reply with TOO_LARGE instead of an
            // acceptance.
            s.c2s("alice", new C2S.Run(3, fill(box(0, -64, 0, 299, 99, 299), STONE), null, false));
            assertEquals(RejectReason.TOO_LARGE, s.s2c("alice", S2C.Rejected.class, r -> r.request() == 3).reason());
        }
    }
}
