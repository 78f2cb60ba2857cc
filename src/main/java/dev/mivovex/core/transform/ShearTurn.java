package dev.mivovex.core.transform;

import dev.mivovex.core.BlockPos;

import java.util.Objects;

/**
 * A turn of a body factored, per axis, into whole quarter turns and a
 * three-shear rotation of the remaining angle, applied roll first, then pitch,
 * then yaw. Cells are carried on doubled integer co-ordinates and every shear
 * shifts by an even amount, so each step stays an integer.
 *
 * <p>{@link #forward} and {@link #back} go through the exact
 * {@link Orientation.Sampler}, shifted to this turn's own offset.
 */
public final class ShearTurn implements CellResampler {
  private final Orientation orientation;
  private final Orientation.Sampler ideal;
  private final Transform transform;
  private final Transform inverse;
  private final int sx, sy, sz;
  /**
   * s is the body's size after transform, the frame that shears and quarter turns work in; sx, sy,
   * sz remain the untransformed source size.
   */
  private final int[] s;
  private final int[] shift2;
  private final int[] quarters = new int[3];
  private final double[] shearT = new double[3];
  private final double[] shearS = new double[3];
  private final boolean[] rest = new boolean[3];
  private final double[] error = new double[3];
  private final BlockPos size, offset;
  private final int dx, dy, dz;

  private static final int[][] PLANES = {{0, 1}, {1, 2}, {0, 2}};

  /**
   * Builds the shear turn together with the {@link Orientation.Sampler} its
   * forward and back maps use. Throws when the turned box is too large.
   */
  ShearTurn(Orientation orientation, int sx, int sy, int sz) {
    this(orientation, sx, sy, sz, true);
  }

  /**
   * The size and offset of the box the turn carries the body into, computed
   * without building the sampler. Throws when the box is too large, as
   * {@link #ShearTurn(Orientation, int, int, int) constructing} the turn would.
   */
  static Orientation.Bounds bounds(Orientation orientation, int sx, int sy, int sz) {
    // With maps false no sampler is built and ideal stays null, so only size and offset may be
    // read from this turn.
    ShearTurn turn = new ShearTurn(orientation, sx, sy, sz, false);
    return new Orientation.Bounds(turn.size, turn.offset);
  }

  private ShearTurn(Orientation orientation, int sx, int sy, int sz, boolean maps) {
    this.orientation = Objects.requireNonNull(orientation);
    this.transform = orientation.transform();
    this.inverse = transform.inverse();
    this.sx = sx;
    this.sy = sy;
    this.sz = sz;
    BlockPos t = transform.size(sx, sy, sz);
    this.s = new int[] {t.x(), t.y(), t.z()};

    // The pre-shift of each axis: none where the body's centre lands on the
    // centre of the axis, -1 otherwise.
    double[] landing = Orientation.landing(s, orientation.yaw(), orientation.pitch(), orientation.roll());
    this.shift2 = new int[3];
    for (int i = 0; i < 3; i++) shift2[i] = landing[i] == s[i] / 2.0 ? 0 : -1;

    // The angles in the order they are applied — roll first, yaw last. shearT
    // and shearS are the shear factors -tan(φ/2) and sin φ of the residue;
    // `rest` only skips shears of a zero residue, which would move nothing.
    int[] angles = {orientation.roll(), orientation.pitch(), orientation.yaw()};
    double[][] errors = new double[3][3];
    for (int k = 0; k < 3; k++) {
      // floorMod keeps a negative angle in 0..35999, so -9000 is treated as 27000, three quarter
      // turns.
      int angle = Math.floorMod(angles[k], Orientation.FULL_TURN);
      int whole = Orientation.roundedQuarters(angle);
      // % 4 caps each quarter-turn loop at three steps, while phi is still measured from whole *
      // QUARTER_TURN.
      quarters[k] = whole % 4;
      int phi = angle - whole * Orientation.QUARTER_TURN;
      rest[k] = phi != 0;
      double sin = Orientation.sin(phi);
      double cos = Orientation.cos(phi);
      shearS[k] = sin;
      shearT[k] = -sin / (1 + cos);
      if (rest[k]) {
        // The rounding error of the three shears along the two axes of the
        // plane; an odd number of quarter turns swaps the two.
        double tangent = Math.abs(cos) + Math.abs(shearT[k]);
        double ea = 0.5 * (tangent + 1);
        double eb = 0.5 * (Math.abs(sin) + 1);
        if ((quarters[k] & 1) == 1) { double swap = ea; ea = eb; eb = swap; }
        errors[k][PLANES[k][0]] = ea;
        errors[k][PLANES[k][1]] = eb;
      }
    }
    // The later turns carry each earlier error along: pitch's through the yaw
    // rotation, roll's through yaw and pitch together.
    double[] yawM = Orientation.rotation(orientation.yaw(), 0, 0);
    double[] yawPitch = Orientation.rotation(orientation.yaw(), orientation.pitch(), 0);
    for (int i = 0; i < 3; i++) {
      double e = errors[2][i];
      for (int j = 0; j < 3; j++) {
        // Matrices are row-major, entry 3 * i + j; the absolute values bound how far an error
        // along axis j can reach along axis i after the rotation.
        e += Math.abs(yawPitch[3 * i + j]) * errors[0][j] + Math.abs(yawM[3 * i + j]) * errors[1][j];
      }
      error[i] = e;
    }

    // The footprint is the box the rotation carries the whole source into,
    // widened by the error bound when any angle has a residue.
    double[] r = orientation.rotationMatrix();
    int[] lo = new int[3];
    int[] count = new int[3];
    for (int i = 0; i < 3; i++) {
      double reach = 0;
      // A cell centre lies at most (s[j] - 1) / 2 from the middle of axis j, and the rotation
      // carries that spread onto axis i.
      for (int j = 0; j < 3; j++) reach += Math.abs(r[3 * i + j]) * (s[j] - 1) / 2.0;
      // The 1e-9 keeps a centre that lands exactly on the bound from being lost to floating-point
      // rounding.
      double slack = rest[0] || rest[1] || rest[2] ? error[i] + 1e-9 : 0;
      double low = landing[i] - reach - slack;
      double high = landing[i] + reach + slack;
      // Cell c spans [c, c + 1) with centre c + 0.5, so these are the first and last cells whose
      // centres lie in [low, high]; low 0.5 and high 3.5 give cells 0 to 3, a count of 4.
      double first = Math.ceil(low - 0.5);
      double last = Math.floor(high - 0.5);
      // Keeps lo and count within int with room to spare for adding one to the other.
      if (first < Integer.MIN_VALUE / 2.0 || last - first + 1 > Orientation.MAX_TURNED_SIDE) {
        throw new IllegalArgumentException("A turned box of " + sx + "x" + sy + "x" + sz + " is too large");
      }
      lo[i] = (int) first;
      // An empty range still gives one cell, so no axis of the box is zero wide.
      count[i] = (int) Math.max(1, last - first + 1);
    }
    this.size = new BlockPos(count[0], count[1], count[2]);
    this.offset = new BlockPos(lo[0], lo[1], lo[2]);

    // The sampler behind forward and back, and the difference of its offset
    // from this one; bounds() builds neither.
    this.ideal = maps ? orientation.sampler(sx, sy, sz) : null;
    // This box is widened by the error bound, so its offset can differ from the sampler's; forward
    // and back shift by dx, dy, dz.
    this.dx = maps ? offset.x() - ideal.offset().x() : 0;
    this.dy = maps ? offset.y() - ideal.offset().y() : 0;
    this.dz = maps ? offset.z() - ideal.offset().z() : 0;
  }

  @Override public Orientation orientation() { return orientation; }
  @Override public BlockPos size() { return size; }
  @Override public BlockPos offset() { return offset; }
  @Override public BlockPos sourceSize() { return new BlockPos(sx, sy, sz); }

  /**
   * land sends each source cell to exactly one cell, so no source cell has more than one taker.
   */
  @Override public int maxTakers() { return 1; }

  /** The error bound along {@code axis}. */
  public double error(int axis) { return error[axis]; }

  /**
   * Lands source cell {@code (x, y, z)} in the turned box, relative to its
   * offset. Works on doubled co-ordinates held as {@code long}s.
   */
  public void land(int x, int y, int z, int[] out) {
    int qx = transform.mapX(x, z, sx, sz);
    int qy = transform.mapY(y, sy);
    int qz = transform.mapZ(x, z, sx, sz);
    // Doubled centre measured from the middle of the axis: with s of 4, cells 0..3 give -3, -1, 1,
    // 3; with s of 3 they give -2, 0, 2. Every shift is even, so this parity survives the shears.
    long vx = 2 * (long) qx + 1 - s[0];
    long vy = 2 * (long) qy + 1 - s[1];
    long vz = 2 * (long) qz + 1 - s[2];
    // Each shear moves one co-ordinate by an amount that depends only on the other, which it
    // leaves alone; source subtracts the same rounded amounts in reverse order and so retraces
    // land exactly.
    if (rest[0]) { vx += shift(shearT[0], vy); vy += shift(shearS[0], vx); vx += shift(shearT[0], vy); }
    for (int q = 0; q < quarters[0]; q++) { long n = -vy; vy = vx; vx = n; }
    if (rest[1]) { vy += shift(shearT[1], vz); vz += shift(shearS[1], vy); vy += shift(shearT[1], vz); }
    for (int q = 0; q < quarters[1]; q++) { long n = -vz; vz = vy; vy = n; }
    if (rest[2]) { vx += shift(shearT[2], vz); vz += shift(shearS[2], vx); vx += shift(shearT[2], vz); }
    for (int q = 0; q < quarters[2]; q++) { long n = -vz; vz = vx; vx = n; }
    // Undo the doubling, with the pre-shift, relative to the box offset.
    out[0] = Math.toIntExact(Math.floorDiv(s[0] + shift2[0] + vx - 1, 2) - offset.x());
    out[1] = Math.toIntExact(Math.floorDiv(s[1] + shift2[1] + vy - 1, 2) - offset.y());
    out[2] = Math.toIntExact(Math.floorDiv(s[2] + shift2[2] + vz - 1, 2) - offset.z());
  }

  private static long shift(double factor, long other) {
    // The shift in whole cells, rounded half up, then doubled to stay even; factor 0.5 and other 6
    // give 2 * floor(2.0) = 4.
    return 2 * (long) Math.floor(factor * other * 0.5 + 0.5);
  }

  /** The inverse of {@link #land}: the same steps run backwards. */
  @Override
  public boolean source(int x, int y, int z, SourceCells cells, int[] out) {
    long vx = 2 * ((long) offset.x() + x) + 1 - s[0] - shift2[0];
    long vy = 2 * ((long) offset.y() + y) + 1 - s[1] - shift2[1];
    long vz = 2 * ((long) offset.z() + z) + 1 - s[2] - shift2[2];
    // Runs land backwards: each quarter turn is undone before its shears, yaw before pitch before
    // roll.
    for (int q = 0; q < quarters[2]; q++) { long n = vz; vz = -vx; vx = n; }
    if (rest[2]) { vx -= shift(shearT[2], vz); vz -= shift(shearS[2], vx); vx -= shift(shearT[2], vz); }
    for (int q = 0; q < quarters[1]; q++) { long n = vz; vz = -vy; vy = n; }
    if (rest[1]) { vy -= shift(shearT[1], vz); vz -= shift(shearS[1], vy); vy -= shift(shearT[1], vz); }
    for (int q = 0; q < quarters[0]; q++) { long n = vy; vy = -vx; vx = n; }
    if (rest[0]) { vx -= shift(shearT[0], vy); vy -= shift(shearS[0], vx); vx -= shift(shearT[0], vy); }
    long ix = (vx + s[0] - 1) / 2;
    long iy = (vy + s[1] - 1) / 2;
    long iz = (vz + s[2] - 1) / 2;
    // A cell whose inverse falls outside the transformed source has no source.
    if (ix < 0 || ix >= s[0] || iy < 0 || iy >= s[1] || iz < 0 || iz >= s[2]) return false;
    out[0] = inverse.mapX((int) ix, (int) iz, s[0], s[2]);
    out[1] = inverse.mapY((int) iy, s[1]);
    out[2] = inverse.mapZ((int) ix, (int) iz, s[0], s[2]);
    return true;
  }

  /**
   * A source cell has at most one taker: the cell it lands in, when that lies
   * inside the turned box.
   */
  @Override
  public int takers(int x, int y, int z, SourceCells cells, int[] out) {
    // Outside the source land has nothing to map, so the cell has no taker.
    if (x < 0 || y < 0 || z < 0 || x >= sx || y >= sy || z >= sz) return 0;
    land(x, y, z, out);
    if (out[0] < 0 || out[1] < 0 || out[2] < 0
        || out[0] >= size.x() || out[1] >= size.y() || out[2] >= size.z()) return 0;
    return 1;
  }

  /**
   * The range of turned cells a source region can reach, clamped to the box;
   * {@code null} when it misses the box.
   */
  @Override
  public int[] turnedBox(int x0, int y0, int z0, int x1, int y1, int z1) {
    double[] lo = {Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY};
    double[] hi = {Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY};
    double[] p = new double[3];
    for (int corner = 0; corner < 8; corner++) {
      // The far corners use x1 + 1 and so on, so the box covers the last cells' far faces, not
      // only their origins.
      forward((corner & 1) == 0 ? x0 : x1 + 1.0, (corner & 2) == 0 ? y0 : y1 + 1.0, (corner & 4) == 0 ? z0 : z1 + 1.0, p);
      for (int i = 0; i < 3; i++) { lo[i] = Math.min(lo[i], p[i]); hi[i] = Math.max(hi[i], p[i]); }
    }
    // Widened by the error bound and one more cell.
    int[] max = {size.x() - 1, size.y() - 1, size.z() - 1};
    int[] out = new int[6];
    for (int i = 0; i < 3; i++) {
      // land rounds, so a cell can sit up to the error bound from the exact map; ceil plus one
      // adds a whole cell beyond that.
      double reach = Math.ceil(error[i]) + 1;
      // Clamped in double before the cast so an infinite or huge bound cannot wrap the int.
      out[i] = (int) Math.max(0, Math.min((double) Integer.MAX_VALUE, Math.floor(lo[i]) - reach));
      out[3 + i] = (int) Math.min(max[i], Math.max((double) Integer.MIN_VALUE, Math.ceil(hi[i]) + reach - 1));
      // An empty range on any axis means the region misses the box.
      if (out[i] > out[3 + i]) return null;
    }
    return out;
  }

  @Override
  public void forward(double x, double y, double z, double[] out) {
    ideal.forward(x, y, z, out);
    // Moves the sampler's result from its own offset into this box's frame.
    out[0] -= dx;
    out[1] -= dy;
    out[2] -= dz;
  }

  @Override
  public void back(double x, double y, double z, double[] out) {
    // The reverse shift: from this box's frame into the sampler's before mapping back.
    ideal.back(x + dx, y + dy, z + dz, out);
  }
}
