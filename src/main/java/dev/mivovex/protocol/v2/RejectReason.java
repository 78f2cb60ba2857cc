/*
 * Plain constants with no fields or methods, one per rejection cause.
 */
package dev.mivovex.protocol.v2;

/** Reasons a request is rejected. */
public enum RejectReason {
    NO_PERMISSION,
    PROTECTED,
    AREA_BUSY,
    TOO_LARGE,
    UNLOADED,
    RATE_LIMITED,
    INVALID,
    QUEUE_FULL,
    HISTORY_EMPTY,
    DISABLED,
    ASSET_NOT_LOADED,
    SELECTION_NOT_LOADED
}
