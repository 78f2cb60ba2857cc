package dev.mivovex.server.engine.impl;

import static dev.mivovex.core.brush.FakeWorld.GRASS;
import static dev.mivovex.core.brush.FakeWorld.SAND;
import static dev.mivovex.core.brush.FakeWorld.STONE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.mivovex.core.BlockPos;
import dev.mivovex.core.Box;
import dev.mivovex.core.brush.BrushSpec;
import dev.mivovex.core.brush.BrushTool;
import dev.mivovex.core.brush.Dab;
import dev.mivovex.core.brush.FakeWorld;
import dev.mivovex.core.brush.Falloff;
import dev.mivovex.core.brush.Shape;
import dev.mivovex.core.brush.SurfaceMask;
import dev.mivovex.core.brush.Symmetry;
import dev.mivovex.core.edit.CellMask;
import dev.mivovex.core.edit.OpSpec;
import dev.mivovex.core.edit.Pattern;
import dev.mivovex.core.history.ConflictPolicy;
import dev.mivovex.protocol.v2.JobOutcome;
import dev.mivovex.protocol.v2.Phase;
import dev.mivovex.protocol.v2.RejectReason;
import dev.mivovex.server.engine.EditRejected;
import dev.mivovex.server.engine.RunOptions;

import java.util.List;

import org.junit.jupiter.api.Test;

class EngineEditServiceTest {

    final EngineTestHost host = new EngineTestHost();
    final EngineEditService<EngineTestHost.Player, FakeWorld> service = host.service;

    /** Sand over x 0..31, y 0..1, z 0..3: 256 stone cells, half of them in chunk x 1. */
    static final OpSpec FILL = new OpSpec.Fill(new Box(new BlockPos(0, 0, 0), new BlockPos(31, 1, 3)),
            new Pattern.Single(SAND), CellMask.ANY);

    EngineTestHost.Listener fill() throws EditRejected {
        EngineTestHost.Listener l = new EngineTestHost.Listener();
        assertEquals(256, service.run(host.player, FILL, RunOptions.DEFAULT, l).estimatedCells());
        return l;
    }

    @Test
    void fillRunsFromQueuedToFinishedWithItsChangedCount() throws EditRejected {
        EngineTestHost.Listener l = fill();
        host.pump();
        assertEquals(Phase.QUEUED, l.phases.getFirst());
        assertTrue(l.phases.contains(Phase.APPLY));
        assertEquals(JobOutcome.COMPLETED, l.result.outcome());
        assertEquals(256, l.result.changed());
        assertEquals(SAND, host.world.get(31, 1, 3));
    }

    @Test
    void protectedCellsAreSkippedAndCounted() throws EditRejected {
        host.deniedChunkX = 1;
        EngineTestHost.Listener l = fill();
        host.pump();
        assertEquals(128, l.result.changed());
        assertEquals(128, l.result.skippedProtected());
        assertEquals(SAND, host.world.get(15, 0, 0));
        assertEquals(STONE, host.world.get(16, 0, 0));
    }

    @Test
    void refusals() throws EditRejected {
        host.config.limits.maxCells = 100;
        assertEquals(RejectReason.TOO_LARGE, assertThrows(EditRejected.class, this::fill).reason());
        host.config.limits.maxCells = 1000;
        host.permitted = false;
        assertEquals(RejectReason.NO_PERMISSION, assertThrows(EditRejected.class, this::fill).reason());
        host.config.editingEnabled = false;
        assertEquals(RejectReason.DISABLED, assertThrows(EditRejected.class, this::fill).reason());
        host.config.editingEnabled = true;
        host.permitted = true;
        assertEquals(RejectReason.HISTORY_EMPTY, assertThrows(EditRejected.class,
                () -> service.undo(host.player, ConflictPolicy.SKIP_CONFLICTS)).reason());
        host.config.limits.maxQueuedJobs = 1;
        fill();
        assertEquals(RejectReason.QUEUE_FULL, assertThrows(EditRejected.class, this::fill).reason());
    }

    @Test
    void cancelAndWorldUnloadEndTheJobCancelledWithoutWriting() throws EditRejected {
        EngineTestHost.Listener l = new EngineTestHost.Listener();
        var ticket = service.run(host.player, FILL, RunOptions.DEFAULT, l);
        assertTrue(service.cancel(host.player, ticket.jobId()));
        host.pump();
        assertEquals(JobOutcome.CANCELLED, l.result.outcome());
        assertEquals(STONE, host.world.get(0, 0, 0));
        assertEquals(0, service.history(host.player).undoSteps());
        EngineTestHost.Listener unloaded = fill();
        assertEquals(1, service.worldUnloading(host.world));
        assertEquals(JobOutcome.CANCELLED, unloaded.result.outcome());
    }

    @Test
    void undoAndRedoOfAFill() throws EditRejected {
        fill();
        host.pump();
        EngineTestHost.Listener undo = new EngineTestHost.Listener();
        service.undo(host.player, ConflictPolicy.SKIP_CONFLICTS, undo);
        host.pump();
        assertEquals(256, undo.result.changed());
        assertEquals(STONE, host.world.get(31, 1, 3));
        assertEquals(new HistoryService.State(0, 1, null, "Fill"), service.history(host.player));
        // A cell changed since the fill is a conflict the redo leaves alone.
        host.world.set(0, 0, 0, GRASS);
        EngineTestHost.Listener redo = new EngineTestHost.Listener();
        service.redo(host.player, ConflictPolicy.SKIP_CONFLICTS, redo);
        host.pump();
        assertEquals(1, redo.result.skippedConflicts());
        assertEquals(SAND, host.world.get(31, 1, 3));
        assertEquals(GRASS, host.world.get(0, 0, 0));
        assertEquals(1, service.history(host.player).undoSteps());
    }

    @Test
    void aBrushStrokeIsOneUndoStep() throws EditRejected {
        BrushSpec raise = new BrushSpec(BrushTool.RAISE, 2, Shape.SQUARE, Falloff.CONSTANT, 1, Symmetry.NONE, null,
                SurfaceMask.ANY, null, null, null, null, null);
        service.beginStroke(host.player, 7, raise);
        assertTrue(service.dabs(host.player, 7, 1, List.of(new Dab(0, 10 * 16, 0))).accepted());
        assertTrue(service.dabs(host.player, 7, 2, List.of(new Dab(16 * 8, 10 * 16, 0))).accepted());
        assertEquals(RejectReason.INVALID, service.dabs(host.player, 8, 3, List.of(new Dab(0, 0, 0))).refused());
        host.pump();
        service.endStroke(host.player, 7);
        assertEquals(List.of(1, 2), host.acks);
        assertTrue(host.world.top(0, 0) > 10 && host.world.top(8, 0) > 10);
        assertEquals(1, service.history(host.player).undoSteps());
        service.undo(host.player, ConflictPolicy.SKIP_CONFLICTS);
        host.pump();
        assertEquals(10, host.world.top(0, 0));
        assertEquals(10, host.world.top(8, 0));
    }
}
