package dev.mivovex.core.brush;

import dev.mivovex.core.region.Facing;

import java.util.Objects;

/**
 * A fixed flatten plane: a {@link Facing} and the cell coordinate {@code target} along its axis, one
 * number for the whole stamp.
 */
public record SurfacePlane(Facing facing, int target) {

  public SurfacePlane {
    Objects.requireNonNull(facing);
    // Vertical planes are bounded by 4096, horizontal axes by 33554432.
    long limit = facing.axis() == 1 ? 4096L : 33_554_432L;
    // The long cast matters because Math.abs of Integer.MIN_VALUE stays negative in int and would
    // pass the check.
    if (Math.abs((long) target) > limit) throw new IllegalArgumentException("Flatten plane out of range: " + target);
  }

  /**
   * The plane through a point given in sixteenths of a cell, taking the coordinate on the facing's axis.
   */
  public static SurfacePlane through(Facing facing, int x16, int y16, int z16) {
    int p16 = switch (facing.axis()) { case 0 -> x16; case 1 -> y16; default -> z16; };
    // Worked in sixteenths, for p16 = 40. A positive facing gives target 1 and face 32. A negative
    // facing gives target 3 and face 48.
    long target = facing.sign() > 0 ? Math.floorDiv(p16 - 9L, 16) : Math.floorDiv(p16 - 8L, 16) + 1L;
    return new SurfacePlane(facing, (int) target);
  }

  /** The plane's face in sixteenths of a cell: the cell's +16 face for a positive facing, its 0 face otherwise. */
  public long face16() { return facing.sign() > 0 ? 16L * target + 16 : 16L * target; }

  /**
   * The plane carried to a symmetry image, or {@code null} when the mapped coordinate falls out of range.
   * Planes on the vertical axis and the identity image come back unchanged.
   */
  public SurfacePlane image(Symmetry symmetry, Symmetry.Image image) {
    if (facing.axis() == 1 || image == Symmetry.Image.IDENTITY) return this;
    Facing r = Symmetry.imageFacing(image, facing);
    int cx = facing.axis() == 0 ? target : 0;
    // Only the coordinate on the plane's own axis carries meaning. The other one is passed as 0.
    int cz = facing.axis() == 2 ? target : 0;
    long np = r.axis() == 0 ? symmetry.cellX(image, cx, cz) : symmetry.cellZ(image, cx, cz);
    // The range is checked on the long value before it is narrowed to int.
    return Math.abs(np) > 33_554_432L ? null : new SurfacePlane(r, (int) np);
  }
}
