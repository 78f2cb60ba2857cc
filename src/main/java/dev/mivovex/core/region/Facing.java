package dev.mivovex.core.region;

/** A unit direction along one world axis. */
public enum Facing {
  UP, DOWN, NORTH, SOUTH, EAST, WEST;

  /** The world axis of the direction: X 0, Y 1, Z 2. */
  public int axis() {
    return switch (this) {
      case EAST, WEST -> 0;
      case UP, DOWN -> 1;
      case NORTH, SOUTH -> 2;
    };
  }

  /** The sign along the axis: +1 for up, south, and east. */
  public int sign() {
    return switch (this) {
      case UP, SOUTH, EAST -> 1;
      case DOWN, NORTH, WEST -> -1;
    };
  }

  /**
   * Each direction maps to the one on the same axis with the other sign, so opposite().axis()
   * equals axis() and the signs cancel.
   */
  public Facing opposite() {
    return switch (this) {
      case UP -> DOWN;
      case DOWN -> UP;
      case NORTH -> SOUTH;
      case SOUTH -> NORTH;
      case EAST -> WEST;
      case WEST -> EAST;
    };
  }
}
