/*
 * Three-way answer returned by check, where UNSET means the node itself gives no answer.
 */
package dev.mivovex.mc.perm;

/** A permission answer: explicitly granted, explicitly denied, or not set. */
public enum Tri {
    TRUE,
    FALSE,
    UNSET
}
