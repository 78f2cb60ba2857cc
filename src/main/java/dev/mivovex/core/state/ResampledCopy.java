package dev.mivovex.core.state;

import dev.mivovex.core.transform.CellResampler;

import java.util.ArrayDeque;
import java.util.Objects;

/**
 * A resampled copy: {@link TwoCellPairs} plus {@link OrientedStates}, and optionally {@link
 * SlopeShapes} to reshape written blocks into stairs and slabs.
 */
public final class ResampledCopy {

  /** The tables a copy needs over one state space. */
  public record Tables(TwoCellBlocks blocks, StairSlabVariants variants) {

    public Tables {
      Objects.requireNonNull(blocks);
      Objects.requireNonNull(variants);
      // The check is by identity: both tables must be built over the same space instance, not
      // merely an equal one.
      if (blocks.states() != variants.states()) {
        throw new IllegalArgumentException("Tables of two state spaces");
      }
    }

    /** New tables over a state space. */
    public static Tables of(StateSpace states) {
      return new Tables(new TwoCellBlocks(states), new StairSlabVariants(states));
    }

    /**
     * Shared tables for one state space, so copies after one another need not build the same
     * tables again. The two most recently made are kept.
     */
    public static Tables shared(StateSpace states) {
      Objects.requireNonNull(states);
      // SHARED is a static, unsynchronized ArrayDeque shared by all callers, so every access goes
      // through this lock.
      synchronized (SHARED) {
        for (Tables t : SHARED) {
          // The match is by identity, so equal but distinct spaces get separate tables.
          if (t.blocks().states() == states) {
            return t;
          }
        }
        Tables made = of(states);
        // Newest entries go first, and a hit does not move its entry. removeLast therefore drops
        // the oldest made, not the least used.
        SHARED.addFirst(made);
        if (SHARED.size() > 2) {
          SHARED.removeLast();
        }
        return made;
      }
    }
  }

  /**
   * shared() is the only writer and keeps at most two entries.
   */
  private static final ArrayDeque<Tables> SHARED = new ArrayDeque<>(2);
  private final TwoCellPairs cells;
  private final CellResampler.SourceCells source;
  private final OrientedStates oriented;
  /** Null when slope smoothing is off. */
  private final SlopeShapes slopes;

  private ResampledCopy(
      TwoCellPairs cells,
      CellResampler.SourceCells source,
      OrientedStates oriented,
      SlopeShapes slopes) {
    this.cells = cells;
    this.source = source;
    this.oriented = oriented;
    this.slopes = slopes;
  }

  /** Compose over new tables for {@code oriented}'s state space, every cell writable. */
  public static ResampledCopy of(
      CellResampler base,
      CellResampler.SourceCells source,
      OrientedStates oriented,
      boolean smoothSlopes,
      long[] halves) {
    return of(base, source, oriented, smoothSlopes, halves, Tables.of(oriented.states()));
  }

  /** Compose over {@code tables}, every cell writable. */
  public static ResampledCopy of(
      CellResampler base,
      CellResampler.SourceCells source,
      OrientedStates oriented,
      boolean smoothSlopes,
      long[] halves,
      Tables tables) {
    return of(base, source, oriented, smoothSlopes, halves, tables, (cx, cy, cz) -> true);
  }

  /**
   * Compose over {@code tables} and a writeability test. {@code tables} must be built over
   * {@code oriented}'s state space; null {@code halves} are found from the source.
   */
  public static ResampledCopy of(
      CellResampler base,
      CellResampler.SourceCells source,
      OrientedStates oriented,
      boolean smoothSlopes,
      long[] halves,
      Tables tables,
      TwoCellPairs.Writable writable) {
    Objects.requireNonNull(base);
    Objects.requireNonNull(source);
    Objects.requireNonNull(oriented);
    // A table over another space would be indexed with handles of a different size.
    if (tables.blocks().states() != oriented.states()) {
      throw new IllegalArgumentException("Tables of another state space");
    }
    TwoCellBlocks blocks = tables.blocks();
    long[] candidates =
        halves != null ? halves : TwoCellPairs.halves(base, source, blocks);
    TwoCellPairs cells =
        TwoCellPairs.of(base, source, blocks, oriented::map, candidates, writable);
    return new ResampledCopy(
        cells,
        source,
        oriented,
        smoothSlopes ? new SlopeShapes(tables.variants()) : null);
  }

  /**
   * The composed resampler.
   *
   * @return the resampler made from the pairs
   */
  public CellResampler cells() {
    return cells;
  }

  /**
   * The state to write at a cell for a source state: turned by the orientation, then reshaped as
   * a slope when slope smoothing is on and a shape fits.
   *
   * @return the space's handle for the written state
   */
  public int state(int x, int y, int z, int state) {
    // state must be a handle of the space. A -1 from the source is not accepted here.
    int turned = oriented.map(state);
    if (slopes == null) {
      return turned;
    }
    // Coverage is measured through the pairs resampler, so it follows where pairs moved cells, not
    // the bare base mapping.
    int shaped = slopes.shape(cells, source, x, y, z, turned);
    // shape() returns either KEEP or a valid handle, never any other negative.
    return shaped == SlopeShapes.KEEP ? turned : shaped;
  }

  /** Whether this composition reshapes slopes. */
  public boolean smoothSlopes() {
    return slopes != null;
  }

  /** As {@link TwoCellPairs#droppedPairs}. */
  public int droppedPairs() {
    return cells.droppedPairs();
  }

  /** As {@link TwoCellPairs#lostBlocks}. */
  public long lostBlocks() {
    return cells.lostBlocks();
  }

  /** As {@link TwoCellPairs#partner}. */
  public boolean partner(int x, int y, int z, int[] out) {
    return cells.partner(x, y, z, out);
  }

  /** As {@link TwoCellPairs#forEachHalf}. */
  public void forEachHalf(TwoCellPairs.PairVisitor visitor) {
    cells.forEachHalf(visitor);
  }

  /** As {@link TwoCellPairs#hasPairs}. */
  public boolean hasPairs() {
    return cells.hasPairs();
  }
}
