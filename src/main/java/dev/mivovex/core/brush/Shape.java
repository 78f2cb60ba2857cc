package dev.mivovex.core.brush;

/**
 * Brush tip shape.
 */
public enum Shape {
  /** Round footprint. */
  CIRCLE,
  /** Axis-aligned square footprint. */
  SQUARE
}
