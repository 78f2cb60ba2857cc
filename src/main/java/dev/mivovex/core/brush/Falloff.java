package dev.mivovex.core.brush;

/// Weight by distance from the centre.
public enum Falloff {
    CONSTANT,
    LINEAR,
    SMOOTH,
    SPHERE
}
