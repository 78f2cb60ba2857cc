package dev.mivovex.core.brush;

import dev.mivovex.core.BlockPos;
import dev.mivovex.core.Box;
import dev.mivovex.core.world.WorldReader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One brush step's writes, buffered so they can be painted over several ticks. Each cell keeps its
 * position, the state to write and the state it replaced. The cells are split into parts of about
 * {@link #PART_CELLS} cells that never split a column, and a part's pages are dropped once it has run.
 */
public final class PlannedStep {

  /** Cells per part. A part is extended to the end of the column it stops in. */
  public static final int PART_CELLS = 4096;

  /**
   * A page holds 1 << 14 = 16384 cells, that is 81920 ints at five fields each. Cell i lives in
   * page i >>> 14.
   */
  private static final int PAGE_BITS = 14, PAGE_MASK = (1 << PAGE_BITS) - 1;
  private static final int FIELDS = 5;                                   // x y z handle was

  private final int count;
  /** The cells, {@link #FIELDS} ints each, in pages of {@code PAGE_MASK + 1} cells. */
  private final int[][] pages;
  /** The tile of each cell, or {@code null} when this step places none. */
  private final dev.mivovex.core.buffer.BlockEntityData[] tiles;
  /**
   * Index of the first cell not yet painted. Every part starts here.
   */
  private int next;
  /**
   * Adds up the cells of skipped columns over all parts run so far.
   */
  private long skipped;

  private PlannedStep(int count, int[][] pages, dev.mivovex.core.buffer.BlockEntityData[] tiles) {
    this.count = count; this.pages = pages; this.tiles = tiles;
  }

  /**
   * Records a kernel's writes as cells, together with the state each one replaces: {@link #set} reads
   * it from the world, {@link CellSink#changed} is handed it.
   */
  private static final class Collector implements CellSink {
    private final WorldReader world;
    private int count;
    // Pages are allocated as the cell count reaches them.
    private int[][] pages = new int[4][];
    private List<dev.mivovex.core.buffer.BlockEntityData> tiles;        // created on the first tile

    Collector(WorldReader world) { this.world = world; }

    @Override public void set(int x, int y, int z, int handle) {
      add(x, y, z, handle, world.get(x, y, z), null);
    }

    @Override public void set(int x, int y, int z, int handle, dev.mivovex.core.buffer.BlockEntityData tile) {
      add(x, y, z, handle, world.get(x, y, z), tile);
    }

    @Override public void changed(int x, int y, int z, int handle, int was) { add(x, y, z, handle, was, null); }

    private void add(int x, int y, int z, int handle, int was, dev.mivovex.core.buffer.BlockEntityData tile) {
      final int page = count >>> PAGE_BITS;
      // The page table grows by doubling (4, 8, 16 entries). A page itself is allocated only when
      // its first cell is written.
      if (page == pages.length) pages = Arrays.copyOf(pages, pages.length * 2);
      if (pages[page] == null) pages[page] = new int[(PAGE_MASK + 1) * FIELDS];
      // On the first tile, backfill nulls for the cells recorded before it.
      if (tile != null && tiles == null) {
        tiles = new ArrayList<>(count + 1);
        for (int i = 0; i < count; i++) tiles.add(null);
      }
      // This is the offset inside the page. Cell 16385 is slot 1 of page 1, so its fields start at
      // int 5.
      final int at = (count & PAGE_MASK) * FIELDS;
      final int[] p = pages[page];
      p[at] = x; p[at + 1] = y; p[at + 2] = z; p[at + 3] = handle; p[at + 4] = was;
      // Once the tile list exists, every later cell adds an entry, tile or null, so list indices
      // stay equal to cell indices.
      if (tiles != null) tiles.add(tile);
      count++;
    }

    PlannedStep build() {
      return new PlannedStep(count, pages,
          tiles == null ? null : tiles.toArray(new dev.mivovex.core.buffer.BlockEntityData[0]));
    }
  }

  /** The whole step computed at once. */
  public static PlannedStep of(BrushKernel kernel, BrushSpec s, List<Dab> dabs, StrokeState st, WorldReader w) {
    java.util.Objects.requireNonNull(kernel);
    java.util.Objects.requireNonNull(w);
    final var collector = new Collector(w);
    kernel.applyStep(s, dabs, st, w, collector);
    return collector.build();
  }

  /**
   * A planner for a step. Heightmap kernels are worked out over several calls and may take a mask;
   * any other kernel is computed whole on the first call and must not be given a mask.
   */
  public static Planner planner(BrushKernel kernel, BrushSpec s, List<Dab> dabs, StrokeState st,
                                WorldReader w, CellFilter mask) { return planner(kernel, s, dabs, st, w, mask, HeightmapSpec.MAX_STEP_CELLS); }

  public static Planner planner(BrushKernel kernel, BrushSpec s, List<Dab> dabs, StrokeState st,
                                WorldReader w, CellFilter mask, long maxCells) {
    java.util.Objects.requireNonNull(kernel);
    // Heightmap kernels get a resumable pass, and the cell cap is handed to that pass.
    if (kernel instanceof HeightmapKernel) {
      final var pass = HeightmapKernel.start(s, dabs, st, w);
      pass.limit(maxCells);
      return new Planner(pass, mask, null);
    }
    if (mask != null) throw new IllegalArgumentException("Only the Heightmap kernel takes the global mask's test here");
    java.util.Objects.requireNonNull(w);
    // Nothing is computed until the first advance call.
    return new Planner(null, null, () -> of(kernel, s, dabs, st, w));
  }

  /**
   * Works a step out over several calls, each bounded by a deadline: the heightmap pass, then resolving
   * its cells, then compacting them through the mask.
   */
  public static final class Planner {
    private final HeightmapKernel.Pass pass;
    private final CellFilter mask;
    private final java.util.function.Supplier<PlannedStep> whole;
    private int stage;
    private PlannedStep step;

    private Planner(HeightmapKernel.Pass pass, CellFilter mask, java.util.function.Supplier<PlannedStep> whole) {
      this.pass = pass; this.mask = mask; this.whole = whole;
    }

    public boolean advance(long deadline) {
      if (step != null) return true;
      // A non-heightmap step is computed in full on this call, whatever the deadline.
      if (pass == null) { step = whole.get(); return true; }
      if (stage == 0) {
        if (!pass.advance(deadline)) return false;
        stage = 1;
        // After a stage finishes, this returns if the deadline has passed, so the next stage
        // starts on a fresh call.
        if (System.nanoTime() >= deadline) return false;
      }
      final CellPlan cells = pass.cells();
      if (stage == 1) {
        if (!cells.resolve(deadline)) return false;
        stage = 2;
        if (System.nanoTime() >= deadline) return false;
      }
      if (!cells.compact(mask, deadline)) return false;
      // Heightmap steps never carry tiles.
      step = new PlannedStep(cells.size(), cells.pages(), null);
      return true;
    }

    public boolean done() { return step != null; }

    public PlannedStep step() {
      if (step == null) throw new IllegalStateException("The step is not worked out yet");
      return step;
    }
  }

  /** Cells in this step. */
  public long cells() { return count; }

  /** Cells not yet painted. */
  public long remainingCells() { return count - next; }

  /** Nothing left. */
  public boolean done() { return next == count; }

  /** Parts still to run. */
  public int parts() {
    // Counts the parts by moving next forward and then restoring it, so counting consumes nothing.
    final int saved = next; int parts = 0;
    while (next < count) { next = partEnd(); parts++; }
    next = saved; return parts;
  }

  /** Cells the next part would paint. */
  public long nextCells() { requireNext(); return partEnd() - next; }

  /** The bounding box of the next part's cells. */
  public Box nextArea() {
    requireNext();
    final int end = partEnd();
    int x1 = Integer.MAX_VALUE, y1 = Integer.MAX_VALUE, z1 = Integer.MAX_VALUE;
    int x2 = Integer.MIN_VALUE, y2 = Integer.MIN_VALUE, z2 = Integer.MIN_VALUE;
    for (int i = next; i < end; i++) {
      final int x = field(i, 0), y = field(i, 1), z = field(i, 2);
      if (x < x1) x1 = x; if (y < y1) y1 = y; if (z < z1) z1 = z;
      if (x > x2) x2 = x; if (y > y2) y2 = y; if (z > z2) z2 = z;
    }
    return new Box(new BlockPos(x1, y1, z1), new BlockPos(x2, y2, z2));
  }

  /** One bounding box per chunk column the next part touches, in first-touched order. */
  public List<Box> nextAreas() {
    requireNext();
    final int end = partEnd();
    final it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap<int[]> columns
        = new it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap<>();   // int[6]: min xyz, max xyz
    for (int i = next; i < end; i++) {
      final int x = field(i, 0), y = field(i, 1), z = field(i, 2);
      // Chunk x goes in the high 32 bits and chunk z in the low 32. The mask stops a negative z
      // from overwriting x. Block (-1, 20) gives chunk (-1, 1).
      final long key = ((long) (x >> 4) << 32) | ((z >> 4) & 0xFFFFFFFFL);
      final int[] b = columns.get(key);
      if (b == null) columns.put(key, new int[]{ x, y, z, x, y, z });
      else {
        if (x < b[0]) b[0] = x; if (y < b[1]) b[1] = y; if (z < b[2]) b[2] = z;
        if (x > b[3]) b[3] = x; if (y > b[4]) b[4] = y; if (z > b[5]) b[5] = z;
      }
    }
    final List<Box> areas = new ArrayList<>(columns.size());
    for (final int[] b : columns.values())
      areas.add(new Box(new BlockPos(b[0], b[1], b[2]), new BlockPos(b[3], b[4], b[5])));
    return areas;
  }

  /**
   * Paint one part. Takes the world as of NOW — the previous part's writes are in it. A column whose
   * cells no longer all hold their recorded old state is skipped whole.
   */
  public void runNext(WorldReader now, CellSink out) {
    java.util.Objects.requireNonNull(now); java.util.Objects.requireNonNull(out); requireNext();
    final int end = partEnd();
    // Cells are grouped into one column only while they are consecutive, and partEnd keeps such a
    // run inside one part.
    for (int i = next; i < end; ) {
      final int x = field(i, 0), z = field(i, 2);
      int run = i + 1;
      while (run < end && field(run, 0) == x && field(run, 2) == z) run++;
      boolean unchanged = true;
      // Each cell's recorded old state is compared with the world now. A single mismatch skips the
      // whole run.
      for (int k = i; k < run && unchanged; k++) unchanged = now.get(x, field(k, 1), z) == field(k, 4);
      if (!unchanged) { skipped += run - i; i = run; continue; }
      for (int j = i; j < run; j++) {
        if (tiles == null || tiles[j] == null) out.set(x, field(j, 1), z, field(j, 3));
        else out.set(x, field(j, 1), z, field(j, 3), tiles[j]);
      }
      i = run;
    }
    // The part counts as run even when some of its columns were skipped.
    next = end;
    // Run cells are never read again: drop every page wholly before `next`, or all of them when done.
    if (next == count) Arrays.fill(pages, null);
    else for (int p = (next >>> PAGE_BITS) - 1; p >= 0 && pages[p] != null; p--) pages[p] = null;
  }

  /** Pages still held. */
  int heldPages() { int n = 0; for (final int[] p : pages) if (p != null) n++; return n; }

  /** Paint every remaining part. */
  public void runAll(WorldReader now, CellSink out) {
    while (!done()) runNext(now, out);
  }

  /** Cells skipped because their column no longer held the recorded old states. */
  public long skipped() { return skipped; }

  private int partEnd() {
    // With next = 0 and 10000 cells, the cut starts at 4096 and then moves past every cell that
    // shares cell 4095's column.
    int end = Math.min(count, next + PART_CELLS);
    // Only cut between columns: a column's cells never straddle two parts.
    if (end == count) return end;
    // A column is identified by x and z alone, whatever the y.
    final int lastX = field(end - 1, 0), lastZ = field(end - 1, 2);
    while (end < count && field(end, 0) == lastX && field(end, 2) == lastZ) end++;
    return end;
  }

  /** Field {@code k} of cell {@code i} ({@link #FIELDS} per cell, contiguous within its page). */
  private int field(int i, int k) { return pages[i >>> PAGE_BITS][(i & PAGE_MASK) * FIELDS + k]; }

  private void requireNext() {
    if (next == count) throw new IllegalStateException("The step is done");
  }
}
