package dev.mivovex.core.brush;

import dev.mivovex.core.NamespacedId;
import dev.mivovex.core.state.StateFlags;
import dev.mivovex.core.state.StateSpace;
import dev.mivovex.core.world.WorldReader;

/**
 * The surface column scan shared by the brushes: classifies blocks by their state flags as ground,
 * open or structure, and finds the ground surface of a column.
 */
public final class SurfaceScan {

  /** A column the scan did not find. */
  public static final int NONE = Integer.MIN_VALUE;
  /** Flags of which at least one marks a block as possibly open. */
  private static final int OPEN = StateFlags.AIR | StateFlags.LIQUID | StateFlags.REPLACEABLE | StateFlags.PLANT;

  private SurfaceScan() {}

  /**
   * The first ground block scanning down from the column's height hint (clamped to
   * {@code [yBottom, yTop]}), or {@link #NONE} when the start is not open, a non-open non-ground block
   * is hit first, or no ground lies above {@code yBottom}.
   *
   * @param found optional: receives {@code [state, plants]} of the found ground, where {@code plants}
   *              is the number (0, 1 or 2) of plant blocks directly above it, counted up to two
   */
  public static int scan(WorldReader world, StateSpace states, int x, int z, int yTop, int yBottom,
                         int[] found) {
    // Start at the hint; if that cell is not air, start from the top instead.
    int y = Math.max(yBottom, Math.min(yTop, world.heightHint(x, z)));
    int topFlags = states.flags(world.get(x, y, z));
    // At yTop there is nothing higher to restart from, so the hint cell is kept.
    if (y < yTop && !StateFlags.has(topFlags, StateFlags.AIR)) {
      y = yTop;
      topFlags = states.flags(world.get(x, y, z));
    }
    if (!open(topFlags)) return NONE;
    // Flags of the two cells passed just above the current one.
    int above1 = topFlags, above2 = 0;
    // The start cell is open, so it cannot be ground, and the scan begins one cell below it.
    while (--y >= yBottom) {
      int state = world.get(x, y, z);
      int flags = states.flags(state);
      if (ground(flags)) {
        if (found != null) {
          found[0] = state;
          // The second plant counts only when the nearer block is a plant too.
          found[1] = SurfaceScan.plant(above1) ? (SurfaceScan.plant(above2) ? 2 : 1) : 0;
        }
        return y;
      }
      // Reaching a structure block ends the scan with no surface.
      if (!open(flags)) return NONE;
      above2 = above1; above1 = flags;
    }
    return NONE;
  }

  /** Ground: {@link StateFlags#GROUND} set and {@link StateFlags#BLOCK_ENTITY} clear. */
  public static boolean ground(int flags) {
    return StateFlags.has(flags, StateFlags.GROUND) && !StateFlags.has(flags, StateFlags.BLOCK_ENTITY);
  }

  /** Open: any of the {@link #OPEN} flags set, and neither {@link StateFlags#GROUND} nor {@link StateFlags#BLOCK_ENTITY}. */
  public static boolean open(int flags) {
    return (flags & OPEN) != 0 && !StateFlags.has(flags, StateFlags.GROUND) && !StateFlags.has(flags, StateFlags.BLOCK_ENTITY);
  }

  /** Neither ground nor open. */
  public static boolean structure(int flags) {
    // Any flags value falls into exactly one of ground, open or structure.
    return !ground(flags) && !open(flags);
  }

  /** A block in the {@code minecraft:logs} tag. */
  public static boolean trunk(StateSpace states, int state) {
    return states.inTag(state, LOGS);
  }
  public static final NamespacedId LOGS
      = new NamespacedId("minecraft:logs");

  /** A plant: open, with {@link StateFlags#PLANT} set and {@link StateFlags#LIQUID} clear. */
  public static boolean plant(int flags) {
    return open(flags) && StateFlags.has(flags, StateFlags.PLANT) && !StateFlags.has(flags, StateFlags.LIQUID);
  }
}
