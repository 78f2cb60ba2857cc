/*
 * Names three path kinds as plain constants, with no data or behaviour attached.
 */
package dev.mivovex.core.path;

public enum PathKind {
    STRAIGHT,
    CURVE,
    HANGING
}
