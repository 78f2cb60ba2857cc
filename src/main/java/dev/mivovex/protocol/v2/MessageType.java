/*
 * Fixes the wire id of every message record. Codec.decode finds the type from a frame's first byte
 * with byId and checks the sending side with fromClient or fromServer, which follow from whether
 * the record implements C2S, S2C or both; encoding writes id() first. Ids fall in bands: client
 * messages from 0, server messages from 40 and streams from 80.
 */
package dev.mivovex.protocol.v2;

/**
 * One constant per message record, with its wire id: the first byte of a frame. Ids are never
 * reused; HELLO keeps id 0 in every protocol version.
 */
public enum MessageType {
    HELLO(0, C2S.Hello.class),
    WELCOME(1, S2C.Welcome.class),
    RUN(2, C2S.Run.class),
    CANCEL(3, C2S.Cancel.class),
    BEGIN_STROKE(4, C2S.BeginStroke.class),
    DABS(5, C2S.Dabs.class),
    PREDICTED(6, C2S.Predicted.class),
    END_STROKE(7, C2S.EndStroke.class),
    UNDO(8, C2S.Undo.class),
    REDO(9, C2S.Redo.class),
    HISTORY_OVERWRITE(10, C2S.HistoryOverwrite.class),
    BUILDER_POWERS(11, C2S.BuilderPowers.class),
    BUILDER_PLACE(12, C2S.BuilderPlace.class),
    BUILDER_BREAK(13, C2S.BuilderBreak.class),
    BUILDER_DRAG_END(14, C2S.BuilderDragEnd.class),
    NAVIGATE(15, C2S.Navigate.class),
    TINKER_BLOCK(16, C2S.TinkerBlock.class),
    TINKER_ENTITY(17, C2S.TinkerEntity.class),
    COPY(18, C2S.Copy.class),
    CLIPBOARD_PREVIEW(19, C2S.ClipboardPreview.class),
    LIBRARY_LIST(20, C2S.LibraryList.class),
    ASSET_LOAD(21, C2S.AssetLoad.class),
    ASSET_PREVIEW(22, C2S.AssetPreview.class),
    SCHEM_DOWNLOAD(23, C2S.SchemDownload.class),
    SCATTER_PREVIEW(24, C2S.ScatterPreview.class),
    SCATTER_COMMIT(25, C2S.ScatterCommit.class),
    SCATTER_CANCEL(26, C2S.ScatterCancel.class),
    PERMISSIONS(40, S2C.Permissions.class),
    HISTORY_STATE(41, S2C.HistoryState.class),
    JOB_ACCEPTED(42, S2C.JobAccepted.class),
    JOB_PROGRESS(43, S2C.JobProgress.class),
    JOB_FINISHED(44, S2C.JobFinished.class),
    REJECTED(45, S2C.Rejected.class),
    DAB_RESULT(46, S2C.DabResult.class),
    PREDICTION_APPLIED(47, S2C.PredictionApplied.class),
    BUILDER_RESULT(48, S2C.BuilderResult.class),
    NAVIGATE_RESULT(49, S2C.NavigateResult.class),
    ENTITY_RESULT(50, S2C.EntityResult.class),
    CLIPBOARD_READY(51, S2C.ClipboardReady.class),
    LIBRARY_LISTING(52, S2C.LibraryListing.class),
    ASSET_LOADED(53, S2C.AssetLoaded.class),
    STREAM_OPEN(80, StreamOpen.class),
    STREAM_DATA(81, StreamData.class),
    STREAM_CREDIT(82, StreamCredit.class),
    STREAM_END(83, StreamEnd.class),
    STREAM_ABORT(84, StreamAbort.class);

    /**
     * The 256 slots cover every unsigned first byte; ids that no constant uses stay null, so byId
     * returns null for them.
     */
    private static final MessageType[] BY_ID = new MessageType[256];

    static {
        // If two constants shared an id, the later one would silently replace the earlier here, so
        // ids must stay unique.
        for (MessageType t : values()) BY_ID[t.id] = t;
    }

    private final int id;
    private final Class<? extends Message> type;

    MessageType(int id, Class<? extends Message> type) {
        this.id = id;
        this.type = type;
    }

    /** The wire id, 0-255. */
    public int id() {
        return id;
    }

    /** The record class. */
    public Class<? extends Message> type() {
        return type;
    }

    /** Whether a client may send it. */
    public boolean fromClient() {
        // Also true for the stream records, since they implement both C2S and S2C.
        return C2S.class.isAssignableFrom(type);
    }

    /** Whether the server may send it. */
    public boolean fromServer() {
        return S2C.class.isAssignableFrom(type);
    }

    /** The type with this wire id, or null. */
    public static MessageType byId(int id) {
        // Out-of-range ids such as -1 or 256 give null rather than an exception.
        return id < 0 || id >= BY_ID.length ? null : BY_ID[id];
    }

    /** The type of a message record class. */
    public static MessageType of(Class<?> type) {
        // A linear scan comparing classes by identity; a class that is not exactly one of the
        // listed records throws.
        for (MessageType t : values()) {
            if (t.type == type) return t;
        }
        throw new IllegalArgumentException("Not a message record: " + type.getName());
    }
}
