/*
 * Decides, rule after rule, which columns of an area receive an item and why the rest were turned
 * down. For every rule, columns are hashed with the seed: one part of the hash thins them by
 * density, and another sorts the survivors into their try order. Each candidate then goes through
 * judge, which reads cached ground columns and checks elevation, slope, substrate, water, support,
 * the veto, spacing and collision before placing. A run's state is shared across all rules: the
 * column cache, the spatial buckets of placed items, the work count and the stop reason. Once work
 * runs out or time expires, every later candidate ends with that stop reason.
 */
package dev.mivovex.core.scatter;

import dev.mivovex.core.Box;
import dev.mivovex.core.brush.SurfaceScan;
import dev.mivovex.core.generate.GroundMap;
import dev.mivovex.core.generate.SurfaceReader;
import dev.mivovex.core.state.StateFlags;
import dev.mivovex.core.state.StateSpace;
import dev.mivovex.core.world.WorldReader;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.BooleanSupplier;

/**
 * Plans where the rules of a scatter put their items over the columns of an area. Each item stands
 * on the column's ground surface; every candidate ends with one {@link Outcome}, or is placed.
 *
 * <p>The rules are planned in order, so an earlier rule's items win collisions. Within a rule the
 * candidates are tried in an order drawn from the seed, so spacing thins them evenly rather than
 * along the scan. The same world, seed and rules give the same plan.
 */
public final class ScatterPlanner {

  /** The most columns an area may have. */
  public static final long MAX_COLUMNS = 1L << 22;

  /** Whether a block state placed at a cell would stay there. */
  @FunctionalInterface
  public interface SurvivalCheck {
    /**
     * The state is a handle in the world's StateSpace.
     */
    boolean survives(int x, int y, int z, int state);
  }

  /** A veto from outside the rules: {@link Outcome#PROTECTED}, {@code MASKED} or {@code FILTER}, or null to pass. */
  @FunctionalInterface
  public interface Veto {
    Outcome test(int x, int y, int z);
  }

  /**
   * One rule: what to place and where it may stand.
   *
   * @param states     block states, one drawn per item; empty when {@code feature} is set
   * @param feature    the feature to grow, or null
   * @param density    the share of columns that are candidates, 0-1
   * @param minY       the lowest cell an item may stand in
   * @param maxY       the highest
   * @param maxSlope   the most the ground may rise or fall to a neighbouring column
   * @param substrate  the ground states allowed, empty for any
   * @param spacing    the least horizontal distance between two items of this rule
   * @param countLimit the most items, 0 for no limit
   * @param survive    whether a block item must pass the survival check
   * @param reach      how many columns an item spreads sideways (0 for a block)
   * @param above      how many cells above its base an item reaches (0 for a block)
   */
  public record Rule(int[] states, FeatureCatalog.FeatureDef feature, double density, int minY, int maxY,
                     int maxSlope, int[] substrate, int spacing, int countLimit, boolean survive,
                     int reach, int above) {
    /**
     * The arrays are cloned so later changes by the caller cannot alter the rule. substrate is
     * sorted because judge searches it with binarySearch.
     */
    public Rule {
      states = states.clone();
      substrate = substrate.clone();
      Arrays.sort(substrate);
      // Exactly one of a state list and a feature must be given; both or neither throws.
      if ((states.length == 0) == (feature == null)) {
        throw new IllegalArgumentException("A rule places either blocks or a feature");
      }
    }
  }

  /** One planned item; {@code state} is -1 for a feature. */
  public record Placement(int rule, int x, int y, int z, int state) {}

  /** The placements, and how many candidates of each rule ended with each outcome. */
  public record Plan(List<Placement> placements, long[][] outcomes) {
    /**
     * outcomes is indexed by rule, then by the outcome's ordinal.
     */
    public long count(int rule, Outcome outcome) {
      return outcomes[rule][outcome.ordinal()];
    }
  }

  private final Box area;
  private final long seed;
  private final List<Rule> rules;

  public ScatterPlanner(Box area, long seed, List<Rule> rules) {
    // The product is taken in long, so two large sides cannot overflow int before the check.
    // Keeping the count at or under 2^22 also lets a column index fit in the low 32 bits of the
    // sort keys in run.
    if ((long) area.sizeX() * area.sizeZ() > MAX_COLUMNS) {
      throw new IllegalArgumentException("A scatter covers at most " + MAX_COLUMNS + " columns");
    }
    this.area = area;
    this.seed = seed;
    // The copy fixes the rule list, and its indices are the rule numbers stored in placements.
    this.rules = List.copyOf(rules);
  }

  /**
   * Plans the items.
   *
   * @param survival the check for rules that ask for it; may be null when none does
   * @param veto     the outside veto, or null
   * @param maxWork  the most column reads; candidates past it end as {@link Outcome#BUDGET}
   * @param expired  polled as the planning runs; once true the rest end as {@link Outcome#WORK_LIMIT}
   */
  public Plan plan(WorldReader world, SurvivalCheck survival, Veto veto, long maxWork, BooleanSupplier expired) {
    Objects.requireNonNull(world);
    return new Run(world, survival, veto, maxWork, expired).run();
  }

  private final class Run {
    private final WorldReader world;
    private final StateSpace states;
    private final SurvivalCheck survival;
    private final Veto veto;
    private final long maxWork;
    private final BooleanSupplier expired;
    /**
     * Per-column cache from read: ground height in the high 32 bits and ground state in the low
     * 32.
     */
    private final Long2LongOpenHashMap columns = new Long2LongOpenHashMap();
    /**
     * Scratch array that SurfaceScan.scan fills; read takes found[0] as the ground state.
     */
    private final int[] found = new int[2];
    private final List<Placement> placed = new ArrayList<>();
    /**
     * Indices into placed, grouped by the 16-by-16 block of columns holding each item, so near
     * looks only at blocks within its radius.
     */
    private final Long2ObjectOpenHashMap<IntArrayList> buckets = new Long2ObjectOpenHashMap<>();
    /**
     * Largest reach among the rules planned so far, current rule included; near widens its search
     * by it so that earlier, wider items are still found.
     */
    private int maxReach;
    private long work;
    /**
     * Set once, to BUDGET or WORK_LIMIT, and never cleared; every candidate after that, in this
     * rule and all later ones, ends with it.
     */
    private Outcome stopped;

    Run(WorldReader world, SurvivalCheck survival, Veto veto, long maxWork, BooleanSupplier expired) {
      this.world = world;
      this.states = world.states();
      this.survival = survival;
      this.veto = veto;
      this.maxWork = maxWork;
      this.expired = expired;
    }

    Plan run() {
      // The returned plan keeps this array, so the count of every outcome starts at zero for each
      // rule.
      long[][] outcomes = new long[rules.size()][Outcome.values().length];
      int sizeX = area.sizeX();
      int columns = sizeX * area.sizeZ();
      for (int r = 0; r < rules.size(); r++) {
        Rule rule = rules.get(r);
        long[] counts = outcomes[r];
        maxReach = Math.max(maxReach, rule.reach());
        // 24 bits of each column's hash decide the density, 31 others its turn.
        long threshold = (long) Math.ceil(Math.min(1, Math.max(0, rule.density())) * (1 << 24));
        long[] order = new long[columns];
        int n = 0;
        for (int i = 0; i < columns; i++) {
          long h = hash(r, area.min().x() + i % sizeX, area.min().z() + i / sizeX);
          // The sort key puts 31 hash bits above the column index. Sorting by it gives a seeded
          // order, with the index breaking ties and then recovered by the int cast.
          if ((h >>> 40) < threshold) order[n++] = (h & 0x7FFFFFFFL) << 32 | i;
          else counts[Outcome.DENSITY.ordinal()]++;
        }
        Arrays.sort(order, 0, n);
        int items = 0;
        for (int k = 0; k < n; k++) {
          int i = (int) order[k];
          int x = area.min().x() + i % sizeX, z = area.min().z() + i / sizeX;
          Outcome outcome;
          // The count limit is checked first, so candidates past it are counted as COUNT_LIMIT
          // even after a stop. expired is polled only every 64th candidate and only until the
          // first stop.
          if (rule.countLimit() > 0 && items >= rule.countLimit()) outcome = Outcome.COUNT_LIMIT;
          else if (stopped == null && (k & 63) == 0 && expired != null && expired.getAsBoolean()) {
            outcome = stopped = Outcome.WORK_LIMIT;
          } else outcome = stopped != null ? stopped : judge(r, rule, x, z);
          // A null outcome means judge placed the item.
          if (outcome == null) items++;
          else counts[outcome.ordinal()]++;
        }
      }
      return new Plan(List.copyOf(placed), outcomes);
    }

    /** Places an item at the column and returns null, or returns why it was not. */
    private Outcome judge(int r, Rule rule, int x, int z) {
      // The candidate's own read can be the one that runs past the budget, which is why stopped is
      // checked straight after it.
      long column = read(x, z);
      if (stopped != null) return stopped;
      int ground = (int) (column >> 32);
      if (ground == SurfaceReader.UNLOADED) return Outcome.UNLOADED;
      if (ground == SurfaceReader.NONE) return Outcome.NO_SURFACE;
      // The item stands in the cell just above the ground. That cell must lie within the rule's
      // range and below the world top.
      int y = ground + 1;
      if (y < rule.minY() || y > rule.maxY() || y >= world.topYExclusive()) return Outcome.ELEVATION;
      // Each neighbour read counts against the budget. Neighbours whose value SurfaceReader.known
      // rejects, such as unloaded ones, do not count against the slope.
      int[][] sides = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
      for (int[] side : sides) {
        int next = (int) (read(x + side[0], z + side[1]) >> 32);
        if (stopped != null) return stopped;
        if (SurfaceReader.known(next) && Math.abs(next - ground) > rule.maxSlope()) return Outcome.SLOPE;
      }
      // The low half of the cached value is the ground state that the scan found.
      if (rule.substrate().length > 0 && Arrays.binarySearch(rule.substrate(), (int) column) < 0) {
        return Outcome.SUBSTRATE;
      }
      // This tests the cell the item would fill, not the ground under it.
      int flags = states.flags(world.get(x, y, z));
      if (StateFlags.has(flags, StateFlags.LIQUID) || StateFlags.has(flags, StateFlags.HOLDS_FLUID)) {
        return Outcome.WATER;
      }
      // Ground with open space under it is a ledge or a floating block.
      if (ground - 1 >= world.bottomY() && SurfaceScan.open(states.flags(world.get(x, ground - 1, z)))) {
        return Outcome.SUPPORT;
      }
      // The veto runs after the terrain checks and before the spacing and collision search.
      Outcome vetoed = veto == null ? null : veto.test(x, y, z);
      if (vetoed != null) return vetoed;
      // Spacing and collision come after every cheaper check, since they scan the placed items
      // nearby.
      Outcome near = near(r, rule, x, y, z);
      if (near != null) return near;
      int state = -1;
      if (rule.feature() == null) {
        // The state is drawn from a hash keyed by ~r, so the pick is independent of the density
        // and order bits. An unsigned remainder keeps the index non-negative.
        state = rule.states()[(int) Long.remainderUnsigned(hash(~r, x, z), rule.states().length)];
        if (rule.survive() && survival != null && !survival.survives(x, y, z, state)) return Outcome.SURVIVAL;
      }
      // The bucket entry is added before the placement, so it gets the index the placement is
      // about to take.
      buckets.computeIfAbsent(GroundMap.column(x >> 4, z >> 4), b -> new IntArrayList()).add(placed.size());
      placed.add(new Placement(r, x, y, z, state));
      return null;
    }

    /** Spacing against the rule's own items, then collision with any item. */
    private Outcome near(int r, Rule rule, int x, int y, int z) {
      // The radius must cover both this rule's spacing and the widest footprint gap any placed
      // item could have with this one.
      int radius = Math.max(rule.spacing(), rule.reach() + maxReach);
      Outcome found = null;
      // Bucket coordinates are floor divisions by 16, matching how judge files items.
      for (int bz = (z - radius) >> 4; bz <= (z + radius) >> 4; bz++) {
        for (int bx = (x - radius) >> 4; bx <= (x + radius) >> 4; bx++) {
          IntArrayList bucket = buckets.get(GroundMap.column(bx, bz));
          if (bucket == null) continue;
          for (int k = 0; k < bucket.size(); k++) {
            Placement p = placed.get(bucket.getInt(k));
            long dx = p.x() - x, dz = p.z() - z;
            // Squared distances are compared in long. A spacing hit returns at once, even if a
            // collision was found earlier.
            if (p.rule() == r && dx * dx + dz * dz < (long) rule.spacing() * rule.spacing()) {
              return Outcome.SPACING;
            }
            Rule other = rules.get(p.rule());
            int gap = rule.reach() + other.reach();
            // Footprints are squares of half-width gap, and vertical spans run from y to y +
            // above. For example, reach 2 and above 8 at y = 64 against reach 3 and above 11 at y
            // = 70 gives gap 5, and 70 <= 72 and 64 <= 81, so any dx and dz within 5 collide.
            if (Math.abs(dx) <= gap && Math.abs(dz) <= gap
                && p.y() <= y + rule.above() && y <= p.y() + other.above()) {
              found = Outcome.COLLISION;
            }
          }
        }
      }
      // The collision is returned only after every bucket has been checked, so a spacing hit in a
      // later bucket still takes precedence.
      return found;
    }

    /** The column's ground in the high half and its state in the low, read once. */
    private long read(int x, int z) {
      long key = GroundMap.column(x, z);
      // A cached column costs no work, so one read per column is charged no matter how many
      // candidates look at it.
      if (columns.containsKey(key)) return columns.get(key);
      // A read past the budget is not cached and reports no surface. The caller has to check
      // stopped to tell this from real terrain.
      if (++work > maxWork) {
        stopped = Outcome.BUDGET;
        return (long) SurfaceReader.NONE << 32;
      }
      long value;
      // Unloaded chunks are cached as UNLOADED and are never scanned.
      if (!world.isLoaded(x >> 4, z >> 4)) value = (long) SurfaceReader.UNLOADED << 32;
      else {
        int ground = SurfaceScan.scan(world, states, x, z, world.topYExclusive() - 1, world.bottomY(), found);
        // When there is no surface, the low half is 0 and no stale state from found is kept.
        value = (long) ground << 32 | (ground == SurfaceScan.NONE ? 0 : found[0] & 0xFFFFFFFFL);
      }
      columns.put(key, value);
      return value;
    }
  }

  private long hash(int rule, int x, int z) {
    // Seed, rule and coordinates are each multiplied by a different odd constant and xored, then
    // mixed by the shifts and multiplies below. Nearby columns and rules therefore get unrelated
    // bits, and the same inputs always give the same hash.
    long h = seed ^ rule * 0xD6E8FEB86659FD93L ^ x * 0x9E3779B97F4A7C15L ^ z * 0xC2B2AE3D27D4EB4FL;
    h = (h ^ h >>> 30) * 0xBF58476D1CE4E5B9L;
    h = (h ^ h >>> 27) * 0x94D049BB133111EBL;
    return h ^ h >>> 31;
  }
}
