package dev.mivovex.core.transform;

import dev.mivovex.core.BlockPos;

import java.util.Objects;

/**
 * A {@link CellResampler} over an {@link Orientation.Sampler} that picks each
 * turned cell's source by a vote over 27 sub-samples: the cell's centre and
 * the points a third of a block from it along each axis.
 *
 * <p>A cell with fewer than 14 samples present has no source. With at least 14
 * solid samples it takes the solid state covering the most samples, a tie with
 * the centre's own state going to the centre; otherwise it takes the first
 * non-solid sample.
 */
public final class SmoothSampler implements CellResampler {
  private static final double[] OFFSETS = offsets();
  private static final int POINTS = 27;
  /**
   * 14 is more than half of the 27 samples.
   */
  private static final int MAJORITY = 14;

  private final Orientation.Sampler sampler;
  /**
   * Each thread gets its own scratch arrays, so concurrent calls do not share them.
   */
  private final ThreadLocal<Scratch> scratch = ThreadLocal.withInitial(Scratch::new);

  private static final class Scratch {
    final int[] cell = new int[3];
    final int[] cells = new int[POINTS * 3];
    final int[] states = new int[POINTS];
    final boolean[] solid = new boolean[POINTS];
    final int[] distinct = new int[POINTS];
    final int[] counts = new int[POINTS];
    final int[] first = new int[POINTS];
    final double[] point = new double[3];
  }

  SmoothSampler(Orientation.Sampler sampler) {
    this.sampler = Objects.requireNonNull(sampler);
  }

  private static double[] offsets() {
    double third = 1.0 / 3.0;
    // steps begins with 0, so sample 0 is the cell's centre; the tie rule in source relies on
    // this.
    double[] steps = {0, -third, third};
    double[] out = new double[POINTS * 3];
    int n = 0;
    // The centre comes first; x varies fastest.
    for (double ey : steps) for (double ez : steps) for (double ex : steps) {
      out[3 * n] = ex;
      out[3 * n + 1] = ey;
      out[3 * n + 2] = ez;
      n++;
    }
    return out;
  }

  @Override public Orientation orientation() { return sampler.orientation(); }
  @Override public BlockPos size() { return sampler.size(); }
  @Override public BlockPos offset() { return sampler.offset(); }
  @Override public BlockPos sourceSize() { return sampler.sourceSize(); }

  @Override
  public boolean source(int x, int y, int z, SourceCells cells, int[] out) {
    Scratch s = scratch.get();
    int present = 0, solid = 0;
    for (int p = 0; p < POINTS; p++) {
      // -1 marks a sample with no source; solid and cells are read only where states[p] >= 0, so
      // values left by earlier calls do no harm.
      s.states[p] = -1;
      if (sampler.sourceAt(x, y, z, OFFSETS[3 * p], OFFSETS[3 * p + 1], OFFSETS[3 * p + 2], s.cell)) {
        int state = cells.state(s.cell[0], s.cell[1], s.cell[2]);
        if (state >= 0) {
          s.states[p] = state;
          System.arraycopy(s.cell, 0, s.cells, 3 * p, 3);
          s.solid[p] = cells.solid(state);
          present++;
          if (s.solid[p]) solid++;
        }
      }
    }
    if (present < MAJORITY) return false;
    int pick;
    // present is at least 14 and solid under 14 here, so at least one present sample is non-solid
    // and pick is never -1.
    if (solid < MAJORITY) {
      // Too few solid samples: the first non-solid sample wins.
      pick = -1;
      for (int p = 0; p < POINTS; p++) {
        if (s.states[p] >= 0 && !s.solid[p]) { pick = p; break; }
      }
    } else {
      int n = 0;
      for (int p = 0; p < POINTS; p++) {
        if (s.states[p] >= 0 && s.solid[p]) {
          int i = 0;
          while (i < n && s.distinct[i] != s.states[p]) i++;
          if (i == n) {
            s.distinct[n] = s.states[p];
            s.counts[n] = 0;
            s.first[n] = p;
            n++;
          }
          s.counts[i]++;
        }
      }
      int best = 0;
      // Strictly greater, so among equal counts the state that appeared first in sample order
      // wins.
      for (int i = 1; i < n; i++) if (s.counts[i] > s.counts[best]) best = i;
      // A tie with the centre's own solid state goes to the centre.
      if (s.states[0] >= 0 && s.solid[0]) {
        for (int i = 0; i < n; i++) {
          // The centre is sample 0, so the first sample of its state is the centre itself.
          if (s.distinct[i] == s.states[0] && s.counts[i] == s.counts[best]) best = i;
        }
      }
      // The cell used is the one under the winning state's first sample; samples of one state may
      // lie in different source cells.
      pick = s.first[best];
    }
    out[0] = s.cells[3 * pick];
    out[1] = s.cells[3 * pick + 1];
    out[2] = s.cells[3 * pick + 2];
    return true;
  }

  /**
   * 5 x 5 x 5, the search window of takers; out must hold 3 * 125 ints.
   */
  @Override public int maxTakers() { return 125; }

  @Override
  public int takers(int x, int y, int z, SourceCells cells, int[] out) {
    Scratch s = scratch.get();
    sampler.forward(x + 0.5, y + 0.5, z + 0.5, s.point);
    int bx = (int) Math.floor(s.point[0]);
    int by = (int) Math.floor(s.point[1]);
    int bz = (int) Math.floor(s.point[2]);
    BlockPos size = size();
    // A separate array, because source writes into this thread's scratch cell.
    int[] cell = new int[3];
    int n = 0;
    // The takers are searched within two cells of where the source cell's
    // centre lands.
    for (int ry = by - 2; ry <= by + 2; ry++) {
      if (ry < 0 || ry >= size.y()) continue;
      for (int rz = bz - 2; rz <= bz + 2; rz++) {
        if (rz < 0 || rz >= size.z()) continue;
        for (int rx = bx - 2; rx <= bx + 2; rx++) {
          if (rx < 0 || rx >= size.x()) continue;
          if (source(rx, ry, rz, cells, cell) && cell[0] == x && cell[1] == y && cell[2] == z) {
            out[3 * n] = rx;
            out[3 * n + 1] = ry;
            out[3 * n + 2] = rz;
            n++;
          }
        }
      }
    }
    return n;
  }

  @Override
  public int[] turnedBox(int x0, int y0, int z0, int x1, int y1, int z1) {
    return sampler.turnedBox(x0, y0, z0, x1, y1, z1, 2);
  }

  @Override
  public void forward(double x, double y, double z, double[] out) {
    sampler.forward(x, y, z, out);
  }

  @Override
  public void back(double x, double y, double z, double[] out) {
    sampler.back(x, y, z, out);
  }
}
