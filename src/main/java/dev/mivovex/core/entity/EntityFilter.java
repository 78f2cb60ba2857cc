/*
 * Defines a plain three-valued entity filter choice with no fields or behaviour.
 */
package dev.mivovex.core.entity;

public enum EntityFilter {
    NONE,
    DECORATIONS,
    ALL
}
