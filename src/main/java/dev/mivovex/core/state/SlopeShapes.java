package dev.mivovex.core.state;

import dev.mivovex.core.BlockPos;
import dev.mivovex.core.transform.CellResampler;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * Reshapes a written block into its stair or slab variant where the source covers only part of
 * the cell, so a resampled slope is not a staircase of full cubes.
 */
public final class SlopeShapes {

  /** The answer that keeps the written state. */
  public static final int KEEP = -1;

  /** Stair facings, in shape code order. */
  static final List<String> FACINGS = List.of("north", "east", "south", "west");
  /** Stair shapes, in shape code order. */
  static final List<String> SHAPES = List.of(
      "straight", "inner_left", "inner_right", "outer_left", "outer_right");
  /** Sample offsets from the cell centre along one axis, four per axis. */
  private static final double[] STEPS = {-0.375, -0.125, 0.125, 0.375};

  private final StairSlabVariants variants;
  private final StateSpace states;

  public SlopeShapes(StairSlabVariants variants) {
    this.variants = Objects.requireNonNull(variants);
    // Taken from variants, so the flag checks in covered() use the same space the variants index
    // into.
    this.states = variants.states();
  }

  /** The variants this shapes into. */
  public StairSlabVariants variants() {
    return variants;
  }

  /**
   * The stair or slab that best fits the source's coverage of {@code (x, y, z)}, or {@link
   * #KEEP}.
   */
  public int shape(
      CellResampler r, CellResampler.SourceCells cells, int x, int y, int z, int written) {
    // A block with neither form returns before any of the 64 samples are taken.
    boolean stairs = variants.stairs(written) >= 0;
    boolean slab = variants.slab(written) >= 0;
    if (!stairs && !slab) {
      return KEEP;
    }
    // Eighth index is x<<2 | y<<1 | z. Bit value 2 selects the Y half: 0 is bottom, 1 is top.
    double[] eighths = new double[8];
    if (!measure(r, cells, x, y, z, eighths)) {
      return KEEP;
    }
    int code = choose(eighths, stairs, slab);
    return code < 0 ? KEEP : state(written, code);
  }

  /**
   * The covered fraction of each eighth of the cell, into {@code out}; {@code false} when the
   * source covers the centre of every eighth.
   */
  boolean measure(
      CellResampler r, CellResampler.SourceCells cells, int x, int y, int z, double[] out) {
    BlockPos size = r.sourceSize();
    double[] p = new double[3];
    boolean full = true;
    // The first pass probes only the eight eighth centres and stops at the first uncovered one.
    // The 64-sample pass runs only when some centre is uncovered.
    for (int e = 0; e < 8 && full; e++) {
      // For example, e = 5 (x bit 1, y bit 0, z bit 1) probes (x+0.75, y+0.25, z+0.75).
      double cx = x + 0.5 + (((e >> 2) & 1) * 0.5) - 0.25;
      double cy = y + 0.5 + (((e >> 1) & 1) * 0.5) - 0.25;
      double cz = z + 0.5 + ((e & 1) * 0.5) - 0.25;
      full = covered(r, cells, size, cx, cy, cz, p);
    }
    if (full) {
      return false;
    }
    Arrays.fill(out, 0.0);
    for (int iy = 0; iy < 4; iy++) {
      for (int iz = 0; iz < 4; iz++) {
        for (int ix = 0; ix < 4; ix++) {
          // ix >> 1 picks the half: steps 0 and 1 are low, 2 and 3 high. Each eighth gets 2x2x2
          // samples of 0.125, so a fully covered eighth sums to 1.0.
          if (covered(r, cells, size, x + 0.5 + STEPS[ix], y + 0.5 + STEPS[iy], z + 0.5 + STEPS[iz], p)) {
            out[(((ix >> 1) << 2) | ((iy >> 1) << 1) | (iz >> 1))] += 0.125;
          }
        }
      }
    }
    return true;
  }

  /** Back {@code (cx, cy, cz)} onto the source; whether it lands on a solid cell. */
  private boolean covered(
      CellResampler r, CellResampler.SourceCells cells, BlockPos size,
      double cx, double cy, double cz, double[] p) {
    r.back(cx, cy, cz, p);
    // floor, not a cast, so -0.5 becomes -1 and fails the bounds check instead of truncating to 0.
    int sx = (int) Math.floor(p[0]);
    int sy = (int) Math.floor(p[1]);
    int sz = (int) Math.floor(p[2]);
    if (sx < 0 || sy < 0 || sz < 0 || sx >= size.x() || sy >= size.y() || sz >= size.z()) {
      return false;
    }
    int state = cells.state(sx, sy, sz);
    return state >= 0
        && cells.solid(state)
        && !StateFlags.has(states.flags(state), StateFlags.NOT_COVERING);
  }

  /**
   * The code that fits the cell's free half best: 0 or 1 for a bottom or top slab, 2 plus a
   * stair code, or {@code -1} to keep the written state.
   */
  static int choose(double[] eighths, boolean stairs, boolean slab) {
    boolean bottom = halfFull(eighths, 0);
    boolean top = halfFull(eighths, 1);
    // A half stands when each of its four eighths is at least half covered.
    if (bottom == top) {
      // Both halves full or neither: no half stands.
      return -1;
    }
    int standing = bottom ? 0 : 1;
    int free = 1 - standing;
    // Only the free half is scored. A shape must beat the best error by more than 1e-9, so ties
    // keep the full block, or the earlier candidate. Example: free eighths 0.25, 0, 0, 0 give keep
    // error 3.75 and slab error 0.25, so the slab wins.
    double best = 0.0;
    // The error of keeping the written full block.
    for (int e = 0; e < 8; e++) {
      if (((e >> 1) & 1) == free) {
        best += 1.0 - eighths[e];
      }
    }
    int choice = -1;
    if (slab) {
      double error = 0.0;
      for (int e = 0; e < 8; e++) {
        if (((e >> 1) & 1) == free) {
          error += eighths[e];
        }
      }
      if (error < best - 1e-9) {
        best = error;
        choice = standing;
      }
    }
    if (stairs) {
      for (int f = 0; f < FACINGS.size(); f++) {
        for (int s = 0; s < SHAPES.size(); s++) {
          int code = stairCode(f, standing, s);
          int bits = STAIR_EIGHTHS[code];
          double error = 0.0;
          for (int e = 0; e < 8; e++) {
            if (((e >> 1) & 1) == free) {
              // Each stair is scored against its own occupied bits, using the absolute difference
              // per eighth.
              error += Math.abs(eighths[e] - ((bits >> e) & 1));
            }
          }
          if (error < best - 1e-9) {
            best = error;
            choice = 2 + code;
          }
        }
      }
    }
    return choice;
  }

  private static boolean halfFull(double[] eighths, int half) {
    for (int e = 0; e < 8; e++) {
      if (((e >> 1) & 1) == half && eighths[e] < 0.5) {
        return false;
      }
    }
    return true;
  }

  static int stairCode(int facing, int half, int shape) {
    // Example: east (1), top (1), inner_left (1) gives (2 + 1) * 5 + 1 = 16. There are 40 codes in
    // all, 0..39.
    return (facing * 2 + half) * SHAPES.size() + shape;
  }

  /** The eighths each stair code occupies, one bit per eighth. */
  private static final int[] STAIR_EIGHTHS = stairEighths();

  /**
   * STAIR_EIGHTHS must stay declared after FACINGS and SHAPES. Static fields initialize in textual
   * order, and this method reads both.
   */
  private static int[] stairEighths() {
    int[] out = new int[FACINGS.size() * 2 * SHAPES.size()];
    for (int f = 0; f < FACINGS.size(); f++) {
      for (int h = 0; h < 2; h++) {
        for (int s = 0; s < SHAPES.size(); s++) {
          out[stairCode(f, h, s)] = StateTips.stairEighths(
              FACINGS.get(f), h == 0 ? "bottom" : "top", SHAPES.get(s));
        }
      }
    }
    return out;
  }

  /** The written handle re-classed by {@code code}, or {@link #KEEP} if the set lacks it. */
  int state(int written, int code) {
    if (code == KEEP) {
      return KEEP;
    }
    int out;
    // Codes 0 and 1 are slabs; 2..41 are stair codes shifted by 2.
    if (code < 2) {
      out = variants.slab(written, code == 0 ? "bottom" : "top");
    } else {
      // This decoding is the inverse of stairCode.
      int c = code - 2;
      int shape = c % SHAPES.size();
      int half = (c / SHAPES.size()) % 2;
      int facing = (c / SHAPES.size()) / 2;
      out = variants.stairs(written, FACINGS.get(facing), half == 0 ? "bottom" : "top", SHAPES.get(shape));
    }
    return out >= 0 ? out : KEEP;
  }
}
