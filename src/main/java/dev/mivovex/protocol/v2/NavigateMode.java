/*
 * Lists two navigation modes, JUMP and THROUGH, as plain constants.
 */
package dev.mivovex.protocol.v2;

public enum NavigateMode {
    JUMP,
    THROUGH
}
