/*
 * Server-to-client message records, encoded by Codec like C2S: the MessageType id, then the
 * components in declared order, with a presence byte for each reference component, so any nullable
 * field below is sent as an absent byte. Limits is a component of Welcome, not a message, and has
 * no MessageType id. The stream records are shared with C2S.
 */
package dev.mivovex.protocol.v2;

import dev.mivovex.core.BlockPos;
import dev.mivovex.core.tinker.EntityView;

import java.util.List;
import java.util.UUID;

/** Server to client. */
public sealed interface S2C extends Message permits S2C.Welcome, S2C.Permissions, S2C.HistoryState,
        S2C.JobAccepted, S2C.JobProgress, S2C.JobFinished, S2C.Rejected, S2C.DabResult,
        S2C.PredictionApplied, S2C.BuilderResult, S2C.NavigateResult, S2C.EntityResult,
        S2C.ClipboardReady, S2C.LibraryListing, S2C.AssetLoaded, StreamOpen, StreamData,
        StreamCredit, StreamEnd, StreamAbort {

    /** The answer to {@link C2S.Hello}. */
    record Welcome(int version, String engine, Limits limits, PermissionMask permissions,
                   boolean editingEnabled, HistoryState history) implements S2C { }

    /**
     * What the server accepts; not a message of its own.
     *
     * @param maxJobCells       most cells one job may visit
     * @param maxBrushRadius    largest brush radius
     * @param maxDabsPerSecond  dab rate before strokes are refused with RATE_LIMITED
     * @param maxQueuedJobs     jobs a player may have queued at once
     * @param maxUploadBytes    largest upload stream
     * @param maxClipboardCells largest clipboard
     */
    record Limits(long maxJobCells, int maxBrushRadius, int maxDabsPerSecond, int maxQueuedJobs,
                  long maxUploadBytes, long maxClipboardCells) { }

    /** The permission mask changed, or editing was switched on or off. */
    record Permissions(PermissionMask mask, boolean editingEnabled) implements S2C { }

    /** Undo and redo availability; a label is null when there is no such step. */
    record HistoryState(int undoSteps, int redoSteps, String nextUndo, String nextRedo) implements S2C { }

    /**
     * Repeats the request it accepts; jobId is how the later JobProgress and JobFinished, which
     * carry no request number, name the same job.
     */
    record JobAccepted(int request, UUID jobId, long estimatedCells, String label) implements S2C { }

    /**
     * phase travels by enum ordinal, and done and total are zigzag varints like every long.
     */
    record JobProgress(UUID jobId, long done, long total, Phase phase) implements S2C { }

    /**
     * outcome is an enum ordinal, and the three counts are longs with no presence byte, so they
     * are always sent.
     */
    record JobFinished(UUID jobId, JobOutcome outcome, long changed, long skippedProtected,
                       long skippedConflicts) implements S2C { }

    /** A request refused; {@code request} is the request number or the stroke id it refuses. */
    record Rejected(int request, RejectReason reason, String detail) implements S2C { }

    /** The answer to {@link C2S.Dabs}: {@code reason} is null when the dabs were taken. */
    record DabResult(int strokeId, int seq, RejectReason reason) implements S2C { }

    /** The client's predicted change up to {@code sequence} is applied. */
    record PredictionApplied(int sequence) implements S2C { }

    /** The answer to a builder place or break: {@code reason} is null when it was carried out. */
    record BuilderResult(int sequence, RejectReason reason, String message) implements S2C { }

    /** Where the player ended up; {@code moved} is false when refused, {@code reason} (null when moved) says why. */
    record NavigateResult(boolean moved, double x, double y, double z, RejectReason reason) implements S2C { }

    /** The entity after a tinker edit. */
    record EntityResult(int request, EntityView view) implements S2C { }

    /**
     * size and anchor are BlockPos records written as their components, each behind a presence
     * byte.
     */
    record ClipboardReady(int request, BlockPos size, BlockPos anchor) implements S2C { }

    /**
     * entries is a list, so no Entry carries a presence byte and none may be null, though the list
     * itself may be absent.
     */
    record LibraryListing(int request, String folder, List<Entry> entries) implements S2C {
        /**
         * Encoded as its four components in order; name is a reference component with its own
         * presence byte.
         */
        public record Entry(String name, boolean folder, long size, long modified) { }
    }

    /**
     * Answers by request number; path and size are reference components and so carry presence
     * bytes.
     */
    record AssetLoaded(int request, String path, BlockPos size) implements S2C { }
}
