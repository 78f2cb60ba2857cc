/*
 * Describes the cells an operation covers as a membership test plus a bounding box. Cuboid defers
 * entirely to its box. Shape first rejects cells outside its box, then maps the cell centre to
 * [-1, 1] on each axis and tests it against the unit solid that kind names. facing chooses the
 * solid's length axis and, for cones and pyramids, which end holds the apex.
 */
package dev.mivovex.core.region;

import dev.mivovex.core.Box;

import java.util.Objects;

/**
 * The set of cells an operation covers.
 */
public sealed interface Region permits Region.Cuboid, Region.Shape {

  boolean contains(int x, int y, int z);

  /** The smallest box holding every cell. */
  Box bounds();

  /** Every cell of a box. */
  record Cuboid(Box box) implements Region {

    public Cuboid {
      Objects.requireNonNull(box);
    }

    @Override
    public boolean contains(int x, int y, int z) {
      return box.contains(x, y, z);
    }

    @Override
    public Box bounds() {
      return box;
    }
  }

  /**
   * A solid inscribed in a box; a cell belongs to it when its centre does. A cylinder's axis runs
   * along {@code facing}'s axis; a cone or pyramid has its base opposite {@code facing} and its apex
   * toward it.
   */
  record Shape(Box box, ShapeKind kind, Facing facing) implements Region {

    public Shape {
      Objects.requireNonNull(box);
      Objects.requireNonNull(kind);
      Objects.requireNonNull(facing);
    }

    @Override
    public boolean contains(int x, int y, int z) {
      if (!box.contains(x, y, z)) {
        return false;
      }
      double[] p = {unit(x, box.min().x(), box.sizeX()), unit(y, box.min().y(), box.sizeY()),
          unit(z, box.min().z(), box.sizeZ())};
      int axis = facing.axis();
      // a and b are the two coordinates across the facing axis, taken in cyclic order after it.
      double a = p[(axis + 1) % 3], b = p[(axis + 2) % 3];
      // The cross-section radius of a cone or pyramid: 1 at the base, 0 at the apex.
      double r = (1 - facing.sign() * p[axis]) / 2;
      return switch (kind) {
        // A cell whose centre lies exactly on the surface counts as inside.
        case ELLIPSOID -> a * a + b * b + p[axis] * p[axis] <= 1;
        case CYLINDER -> a * a + b * b <= 1;
        case CONE -> a * a + b * b <= r * r;
        case PYRAMID -> Math.max(Math.abs(a), Math.abs(b)) <= r;
      };
    }

    /** The cell centre's place across the box, from -1 to 1. */
    private static double unit(int v, int min, int size) {
      // For size 4, offsets 0 to 3 map to -0.75, -0.25, 0.25 and 0.75; a size of 1 maps its only
      // cell to 0.
      return (2.0 * (v - min) + 1 - size) / size;
    }

    @Override
    public Box bounds() {
      return box;
    }
  }
}
