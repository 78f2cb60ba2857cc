/*
 * Enumerates two mask sides: DESTINATION, then SOURCE.
 */
package dev.mivovex.core.mask;

public enum MaskSide {
    DESTINATION,
    SOURCE
}
