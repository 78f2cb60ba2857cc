/*
 * Client-to-server message records. Codec writes each one as its MessageType id followed by its
 * components in declared order, so adding, removing, reordering or retyping a component changes
 * the wire form for both ends. Primitive components are always present, while boxed and other
 * reference components carry a presence byte; that is how Run's Boolean loadChunks can travel as
 * null. ScatterRule is not a message and travels only inside ScatterPreview's list. The stream
 * records are shared with S2C.
 */
package dev.mivovex.protocol.v2;

import dev.mivovex.core.BlockPos;
import dev.mivovex.core.Box;
import dev.mivovex.core.brush.BrushSpec;
import dev.mivovex.core.brush.Dab;
import dev.mivovex.core.edit.OpSpec;
import dev.mivovex.core.history.ConflictPolicy;
import dev.mivovex.core.region.Facing;
import dev.mivovex.core.tinker.EntityEdit;
import dev.mivovex.core.tinker.SignText;

import java.util.List;
import java.util.UUID;

/**
 * Client to server. Requests that are answered carry a client-chosen {@code request} number,
 * which the answer (or {@link S2C.Rejected}) repeats.
 */
public sealed interface C2S extends Message permits C2S.Hello, C2S.Run, C2S.Cancel, C2S.BeginStroke,
        C2S.Dabs, C2S.Predicted, C2S.EndStroke, C2S.Undo, C2S.Redo, C2S.HistoryOverwrite,
        C2S.BuilderPowers, C2S.BuilderPlace, C2S.BuilderBreak, C2S.BuilderDragEnd, C2S.Navigate,
        C2S.TinkerBlock, C2S.TinkerEntity, C2S.Copy, C2S.ClipboardPreview, C2S.LibraryList,
        C2S.AssetLoad, C2S.AssetPreview, C2S.SchemDownload, C2S.ScatterPreview, C2S.ScatterCommit,
        C2S.ScatterCancel, StreamOpen, StreamData, StreamCredit, StreamEnd, StreamAbort {

    /** The first frame of a session; its shape never changes. */
    record Hello(int version, String client) implements C2S { }

    /**
     * Run a region operation.
     *
     * @param loadChunks true loads unloaded chunks, false refuses them, null takes the server's policy
     * @param physics    run block physics on the written cells
     */
    record Run(int request, OpSpec op, Boolean loadChunks, boolean physics) implements C2S { }

    /**
     * Carries no request number, so no answer repeats one; the job is named by the UUID that
     * S2C.JobAccepted reports.
     */
    record Cancel(UUID jobId) implements C2S { }

    /**
     * Opens a stroke under a client-chosen id, which later Dabs and EndStroke repeat and which
     * S2C.Rejected may carry in place of a request number.
     */
    record BeginStroke(int strokeId, BrushSpec spec) implements C2S { }

    /**
     * seq numbers the batches of one stroke and comes back with strokeId in S2C.DabResult. List
     * elements carry no presence byte, so no dab may be null.
     */
    record Dabs(int strokeId, int seq, List<Dab> dabs) implements C2S { }

    /** The client predicts its own strokes' changes. */
    record Predicted() implements C2S { }

    /**
     * Closes the stroke that BeginStroke opened under the same id.
     */
    record EndStroke(int strokeId) implements C2S { }

    /**
     * policy is a reference component, so it may travel as null through its presence byte; Redo is
     * encoded the same way.
     */
    record Undo(int request, ConflictPolicy policy) implements C2S { }

    record Redo(int request, ConflictPolicy policy) implements C2S { }

    /**
     * redo and steps are primitives and always written; steps travels as a zigzag varint, so a
     * negative value crosses the wire unchanged.
     */
    record HistoryOverwrite(int request, boolean redo, int steps) implements C2S { }

    /** The builder powers the player switched on, as bits. */
    record BuilderPowers(int powers) implements C2S { }

    /**
     * Place {@code state} against {@code face} of the block at {@code pos}.
     *
     * @param sequence the client's block-change sequence, acknowledged afterwards
     * @param hitX     where the click hit, relative to the block's corner (0-1 each)
     * @param copy     an exact pick-block copy rather than a player placement
     */
    record BuilderPlace(int dragId, int sequence, BlockPos pos, Facing face, float hitX, float hitY,
                        float hitZ, int state, boolean copy) implements C2S { }

    /**
     * Carries the same dragId and sequence as BuilderPlace; its sequence returns in
     * S2C.BuilderResult.
     */
    record BuilderBreak(int dragId, int sequence, BlockPos pos) implements C2S { }

    /**
     * Ends the drag whose places and breaks carried this dragId.
     */
    record BuilderDragEnd(int dragId) implements C2S { }

    /** Move the player along the look from the given eye position, at most {@code range} blocks. */
    record Navigate(NavigateMode mode, double x, double y, double z, float yaw, float pitch, int range)
            implements C2S { }

    /** Set one block, given the state the client expects there; {@code sign} may be null. */
    record TinkerBlock(int request, BlockPos pos, int expected, int replacement, SignText sign)
            implements C2S { }

    /**
     * edits is a list whose elements have no presence byte; the answer carrying the same request
     * is an S2C.EntityResult.
     */
    record TinkerEntity(int request, UUID target, List<EntityEdit> edits) implements C2S { }

    /** Copy the box to the player's clipboard, {@code anchor} becoming its paste origin. */
    record Copy(int request, Box box, BlockPos anchor, boolean entities, boolean biomes) implements C2S { }

    /** Stream the clipboard as {@link StreamKind#CLIPBOARD_PREVIEW}. */
    record ClipboardPreview(int request) implements C2S { }

    /** List one folder of the server library. */
    record LibraryList(int request, String folder) implements C2S { }

    /** Load a library schematic so pastes can use it. */
    record AssetLoad(int request, String path) implements C2S { }

    /** Stream a library schematic as {@link StreamKind#ASSET_PREVIEW}. */
    record AssetPreview(int request, String path) implements C2S { }

    /** Stream a library file as {@link StreamKind#SCHEM_FILE}. */
    record SchemDownload(int request, String path) implements C2S { }

    /**
     * Plan a scatter over the box; placements come back as {@link StreamKind#SCATTER_PLACEMENTS}.
     *
     * @param preview the client's id for this preview, used by commit and cancel
     */
    record ScatterPreview(int preview, Box area, long seed, List<ScatterRule> rules) implements C2S { }

    /**
     * One scatter rule: what to place and where it may stand.
     *
     * @param states     block states to place, or empty when {@code feature} is set
     * @param feature    a feature id, or null
     * @param density    candidates per column, 0-1
     * @param maxSlope   steepest ground in blocks of rise over one column
     * @param substrate  ground states allowed, empty for any
     * @param spacing    least distance between two items of this rule
     * @param countLimit most items this rule places, 0 for no limit
     * @param survive    whether each item must pass the survival check
     */
    record ScatterRule(int[] states, String feature, float density, int minY, int maxY, int maxSlope,
                       int[] substrate, int spacing, int countLimit, boolean survive) { }

    /** Turn a preview into a job. */
    record ScatterCommit(int request, int preview) implements C2S { }

    /**
     * Names the preview by the client's own preview id and carries no request number.
     */
    record ScatterCancel(int preview) implements C2S { }
}
