package dev.mivovex.core.state;

import dev.mivovex.core.BlockPos;
import dev.mivovex.core.buffer.BlockBuffer;
import dev.mivovex.core.transform.CellResampler;

import java.util.Objects;

/**
 * Read block states out of a dense {@link BlockBuffer}, a captured region among them, so a {@link
 * CellResampler} can back onto them.
 *
 * <p>Positions outside the footprint read as {@code -1} (no block).
 */
public final class BufferCells implements CellResampler.SourceCells {

  private final BlockBuffer cells;
  private final BlockPos size;
  private final StateSpace states;
  /**
   * True lets air states read as themselves; false hides them as -1. Nothing else depends on this
   * flag.
   */
  private final boolean readsAir;

  /** Read {@code cells} for capture footprint {@code size}, air states read as themselves. */
  public BufferCells(BlockBuffer cells, BlockPos size, StateSpace states) {
    this(cells, size, states, true);
  }

  /**
   * Read {@code cells} for capture footprint {@code size}.
   *
   * @param cells the captured states; must be dense over the footprint
   * @param size the footprint the sources are located within
   * @param states the state space {@code cells} index into
   * @param readsAir whether air states read as themselves; {@code false} reads them as
   *     no block instead
   */
  public BufferCells(BlockBuffer cells, BlockPos size, StateSpace states, boolean readsAir) {
    this.cells = Objects.requireNonNull(cells);
    this.size = Objects.requireNonNull(size);
    this.states = Objects.requireNonNull(states);
    this.readsAir = readsAir;
  }

  /**
   * Reads the handle at one source cell.
   *
   * <p>If the buffer was built with air reading disabled and the state at the cell is air,
   * returns {@code -1} instead.
   *
   * @param x the source cell's integer X
   * @param y the source cell's integer Y
   * @param z the source cell's integer Z
   * @return the handle of the state, or {@code -1} for a cell outside the footprint, a lost cell
   *     or a hidden air cell
   */
  @Override
  public int state(int x, int y, int z) {
    // The buffer is dense over the footprint only, so the bounds are checked before any read of
    // it.
    if (x < 0 || y < 0 || z < 0 || x >= size.x() || y >= size.y() || z >= size.z()) {
      return -1;
    }
    int state = cells.get(x, y, z);
    // The state >= 0 test passes lost cells through as they are and keeps a negative handle away
    // from flags(). AIR is the bit solid() treats as air.
    if (!readsAir && state >= 0 && StateFlags.has(states.flags(state), StateFlags.AIR)) {
      return -1;
    }
    return state;
  }

  /**
   * Reports whether the state is not flagged as air.
   *
   * @param handle the state handle to inspect
   * @return {@code true} when the state is not air
   */
  @Override
  public boolean solid(int handle) {
    // This takes a handle, not a position. A -1 from state() must be filtered out by the caller
    // first.
    return !StateFlags.has(states.flags(handle), StateFlags.AIR);
  }
}
