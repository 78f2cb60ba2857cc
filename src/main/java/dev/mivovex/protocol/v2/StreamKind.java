package dev.mivovex.protocol.v2;

/** The stream kind: the "what" is decided by the kind. */
public enum StreamKind {
    CLIPBOARD_PREVIEW,
    ASSET_PREVIEW,
    SCHEM_FILE,
    SCHEM_UPLOAD,
    SCATTER_PLACEMENTS,
    SELECTION_UPLOAD,
    GENERATED_UPLOAD,
    SCATTER_GENERATED
}
