package dev.mivovex.core.state;

import dev.mivovex.core.transform.CubeTurn;
import dev.mivovex.core.transform.Orientation;

import java.util.Objects;

/**
 * Turns block handles with a patch's {@link Orientation}, caching the result per source handle.
 *
 * <p>A state is flipped first, then tipped; an upright turn that is not exact also turns the
 * 16-step {@code rotation} property where the state has one.
 */
public final class OrientedStates {

  private static final String ROTATION = "rotation";
  private static final int HEADINGS = 16;

  private final StateSpace states;
  private final Orientation orientation;
  private final CubeTurn turn;
  /**
   * Read as a row-major 3x3: entries 0 and 2 give the turned X, entries 6 and 8 the turned Z.
   */
  private final double[] matrix;
  /** The result per handle, stored +1 so 0 reads as "not computed". */
  private final int[] cache;
  /** The kind per handle, stored +1 so 0 reads as "not computed". */
  private final byte[] kinds;

  /**
   * Orient handles of {@code states} by {@code orientation}, remembering each converted handle so
   * a handle is converted at most once however many cells reuse it.
   *
   * @param states the state space the source handles belong to, and the result space
   * @param orientation the turn to apply to every handle
   */
  public OrientedStates(StateSpace states, Orientation orientation) {
    this.states = Objects.requireNonNull(states);
    this.orientation = Objects.requireNonNull(orientation);
    this.turn = CubeTurn.nearest(orientation);
    this.matrix = orientation.matrix();
    // Both caches are indexed by handle, so every handle passed in must lie in 0..size-1.
    this.cache = new int[states.size()];
    this.kinds = new byte[states.size()];
  }

  /**
   * The state space the source handles belong to, and the result space.
   *
   * @return the state space this instance orients handles of
   */
  public StateSpace states() {
    return states;
  }

  /**
   * The orientation this instance applies.
   *
   * @return the orientation given to the constructor
   */
  public Orientation orientation() {
    return orientation;
  }

  /**
   * The cube turn nearest the orientation.
   *
   * @return the nearest cube turn
   */
  public CubeTurn turn() {
    return turn;
  }

  /**
   * The handle of {@code h} turned by the orientation.
   *
   * @param h the source handle
   * @return the turned handle
   * @throws IllegalStateException when the turn gives no handle of this space
   */
  public int map(int h) {
    // A negative handle, such as -1 for no block, throws here rather than mapping.
    int cached = cache[h];
    if (cached != 0) {
      return cached - 1;
    }
    int mapped = compute(h);
    // The computed handle must be a real handle of this space, or the caller indexing what
    // this returns would read out of range far from the cause.
    if (mapped < 0 || mapped >= cache.length) {
      throw new IllegalStateException("Orienting state " + h + " gave " + mapped);
    }
    // The result is cached only after the range check, so a bad result throws on every call
    // instead of being stored.
    cache[h] = mapped + 1;
    return mapped;
  }

  /**
   * How the turn treats one source handle: the space's flip kind when the turn flips, combined
   * with its tip kind when the turn tips, 0 when neither applies. Of two kinds, 1 wins over 2,
   * and 2 over 0.
   *
   * @param h the source handle
   * @return the kind code, 0, 1, or 2
   */
  public int kind(int h) {
    int cached = kinds[h];
    if (cached != 0) {
      return cached - 1;
    }
    int kind = 0;
    // The flip kind is taken on the source handle. The tip kind is taken on the flipped handle, in
    // the same order compute() applies them.
    if (turn.first().upsideDown()) {
      kind = worse(kind, states.flipKind(h));
    }
    if (!turn.upright()) {
      kind = worse(kind, states.tipKind(turn.first().applyToState(states, h), turn.tip()));
    }
    // worse() only yields 0, 1 or 2, so kind + 1 always fits the byte.
    kinds[h] = (byte) (kind + 1);
    return kind;
  }

  private int compute(int h) {
    // Flip first, then tip.
    int h1 = turn.first().applyToState(states, h);
    if (!turn.upright()) {
      // A tipped state never gets its heading turned.
      return states.tip(h1, turn.tip());
    }
    // An exact turn needs no heading change.
    if (orientation.isExact()) {
      return h1;
    }
    // The heading is read from the source handle h, and the new value is set on the flipped h1.
    int heading = heading(h);
    if (heading < 0) {
      return h1;
    }
    int turned = states.withProperty(h1, ROTATION, Integer.toString(turnedHeading(heading)));
    // A heading the space cannot take keeps the unturned state.
    return turned >= 0 ? turned : h1;
  }

  /**
   * The {@code rotation} heading of {@code h} (0..15), or -1 when it has none or the space's
   * rotation property does not stop at 15.
   */
  private int heading(int h) {
    String value;
    try {
      value = states.describe(h).get(ROTATION);
    } catch (RuntimeException e) {
      return -1;
    }
    if (value == null) {
      return -1;
    }
    int heading;
    try {
      heading = Integer.parseInt(value);
    } catch (NumberFormatException notANumber) {
      return -1;
    }
    // A heading counts only on a 16-step scale: the property must take "15" and refuse "16".
    if (heading < 0
        || heading >= HEADINGS
        || states.withProperty(h, ROTATION, "15") < 0
        || states.withProperty(h, ROTATION, Integer.toString(HEADINGS)) >= 0) {
      return -1;
    }
    return heading;
  }

  /** The heading a heading becomes when its horizontal direction is turned by the matrix. */
  private int turnedHeading(int heading) {
    // With an identity matrix, heading 4 gives angle pi/2, so dx = -1 and dz ~ 0. Then atan2(1, 0)
    // = pi/2, which divided by pi/8 gives 4 again.
    double angle = heading * (2 * Math.PI / HEADINGS);
    // The horizontal direction of the heading, before the turn.
    double dx = -StrictMath.sin(angle);
    double dz = StrictMath.cos(angle);
    // The turned horizontal direction.
    double x = matrix[0] * dx + matrix[2] * dz;
    double z = matrix[6] * dx + matrix[8] * dz;
    double turned = StrictMath.atan2(-x, z);
    // atan2 lies in [-pi, pi], so the steps span -8..8. floorMod folds them into 0..15; for
    // example, -2 becomes 14.
    return Math.floorMod((int) Math.round(turned / (2 * Math.PI / HEADINGS)), HEADINGS);
  }

  /** Of two kinds, 1 if either is 1, else 2 if either is 2, else 0. */
  private static int worse(int a, int b) {
    if (a == 1 || b == 1) {
      return 1;
    }
    if (a == 2 || b == 2) {
      return 2;
    }
    return 0;
  }
}
