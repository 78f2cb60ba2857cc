package dev.mivovex.core.transform;

/** The axis a copy is mirrored along, if any. */
public enum Mirror {
    /**
     * There is no Y constant, so a copy is mirrored only along X or Z.
     */
    NONE, X, Z
}
