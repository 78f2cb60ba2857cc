/*
 * Checks what an editor is told about its jobs. JobAccepted must come before the QUEUED progress
 * of the same job, a biome fill and its undo must report the same changed count, and a missing
 * library file must be refused without the server path in the detail. Scatter must report
 * placements it refused because the block would not survive. The scatter check walks the binary
 * placements stream by fixed field sizes.
 */
package dev.mivovex.it;

import dev.mivovex.core.BlockPos;
import dev.mivovex.core.Box;
import dev.mivovex.core.brush.Symmetry;
import dev.mivovex.core.edit.OpSpec;
import dev.mivovex.core.history.ConflictPolicy;
import dev.mivovex.core.scatter.Outcome;
import dev.mivovex.protocol.v2.C2S;
import dev.mivovex.protocol.v2.Phase;
import dev.mivovex.protocol.v2.S2C;
import dev.mivovex.protocol.v2.StreamKind;

import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static dev.mivovex.it.EditJobsIT.box;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** What the editor is told of its jobs: acceptance before progress, biome steps counted both ways, a missing library file, survival refusals. */
class JobRepliesIT {

    private static final String A = "alice";

    @TempDir Path server;

    /** The job's acceptance, checked to come before its first progress, and its end. */
    private static S2C.JobFinished accepted(StandIn s, C2S message, S2C.JobAccepted[] ticket) {
        s.c2s(A, message);
        // Waits for whichever comes first, an acceptance or a QUEUED progress; if the progress
        // comes first, the instance check fails.
        S2C first = s.s2c(A, S2C.class, m -> m instanceof S2C.JobAccepted || m instanceof S2C.JobProgress p && p.phase() == Phase.QUEUED);
        // The acceptance goes back through the one-slot array, so a caller can read its estimate
        // after the finish.
        ticket[0] = assertInstanceOf(S2C.JobAccepted.class, first);
        assertEquals(Phase.QUEUED, s.s2c(A, S2C.JobProgress.class, p -> p.jobId().equals(ticket[0].jobId())).phase());
        return s.s2c(A, S2C.JobFinished.class, f -> f.jobId().equals(ticket[0].jobId()));
    }

    @Test
    void repliesToRunsAndUndosAndAMissingFile() throws Exception {
        try (StandIn s = new StandIn(server)) {
            s.editor(A);
            S2C.JobAccepted[] ticket = new S2C.JobAccepted[1];
            long forward = accepted(s, new C2S.Run(1, new OpSpec.BiomeFill(box(0, -60, 0, 7, -57, 7), "minecraft:desert", false,
                    Symmetry.NONE), null, false), ticket).changed();
            // The fill must change something, and its undo must report that same count.
            assertTrue(forward > 0);
            assertEquals(forward, accepted(s, new C2S.Undo(2, ConflictPolicy.SKIP_CONFLICTS), ticket).changed());
            // The ticket now holds the undo's acceptance, whose estimate equals the fill's changed
            // count.
            assertEquals(forward, ticket[0].estimatedCells());
            // After the undo the cell reads plains again.
            s.send("biome 0 -60 0").expect("biome 0 -60 0 minecraft:plains");

            s.c2s(A, new C2S.AssetLoad(3, "kept/none.schem"));
            String detail = s.s2c(A, S2C.Rejected.class, r -> r.request() == 3).detail();
            assertTrue(detail.contains("kept/none.schem"), detail);
            // The detail names the requested path but not the server directory.
            assertFalse(detail.contains(server.toString()), detail);
        }
    }

    @Test
    void scatterRefusesWhatWouldNotSurvive() throws Exception {
        // Numeric state ids for a floor torch and for a wall torch facing north.
        int torch = Block.getId(Blocks.TORCH.defaultBlockState());
        int wallTorch = Block.getId(Blocks.WALL_TORCH.defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH));
        // Rule 0 places the floor torch and rule 1 the wall torch; over open ground only rule 0
        // may place anything.
        List<C2S.ScatterRule> rules = List.of(new C2S.ScatterRule(new int[] {torch}, null, 0.5f, -64, 0, 1, new int[0], 0, 0, true),
                new C2S.ScatterRule(new int[] {wallTorch}, null, 0.5f, -64, 0, 1, new int[0], 0, 0, true));
        try (StandIn s = new StandIn(server)) {
            s.editor(A);
            s.c2s(A, new C2S.ScatterPreview(1, new Box(new BlockPos(0, -64, 0), new BlockPos(15, -40, 15)), 7, rules));
            // The stream holds a placement count, then for each placement a rule index int and 16
            // more bytes, then a rule count and, for each rule, one long per Outcome value.
            ByteBuffer placed = ByteBuffer.wrap(ClipboardScatterFluidIT.receive(s, StreamKind.SCATTER_PLACEMENTS));
            int count = placed.getInt();
            assertTrue(count > 0);
            for (int i = 0; i < count; i++) {
                assertEquals(0, placed.getInt(), "only the standing torch is placed on the ground");
                // Skips the 16 bytes after the rule index, which this test does not read.
                placed.position(placed.position() + 16);
            }
            assertEquals(2, placed.getInt());
            long[][] outcomes = new long[2][Outcome.values().length];
            // Fills each rule's tallies in Outcome order, one long per value.
            for (long[] rule : outcomes) for (int o = 0; o < rule.length; o++) rule[o] = placed.getLong();
            assertEquals(0, outcomes[0][Outcome.SURVIVAL.ordinal()]);
            assertTrue(outcomes[1][Outcome.SURVIVAL.ordinal()] > 0, "a wall torch against air does not survive");
        }
    }
}
