package dev.mivovex.core.brush;

import dev.mivovex.core.Box;
import dev.mivovex.core.state.StateFlags;
import dev.mivovex.core.state.StateSpace;
import dev.mivovex.core.world.WorldReader;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.Arrays;

/// The cells an operation intends to write, with the state each held before.
/// Coordinates and states live in paged int columns, one page per 16k cells,
/// allocated as cells are planned.
///
/// Cells left to `FILL` are resolved afterwards in stages, each bounded by a
/// work budget so resolving can pause at a deadline and resume. The lookup the
/// fluid pass uses is a dense box when the planned cells fill it closely
/// enough, otherwise per-column blocks or a sparse map.
///
/// `plan()` only accepts cells while planning; the stages after it run once
/// the plan is complete.
final class CellPlan {
    /// Marks a cell the operation leaves to be filled by the fluid beside it.
    static final int FILL = -2;

    /// Cells per page.
    static final int PAGE_BITS = 14;
    /**
     * 16384 cells per page; a cell's page is its index shifted right by PAGE_BITS, and its slot is
     * the low bits times FIELDS.
     */
    static final int PAGE = 1 << PAGE_BITS;
    static final int PAGE_MASK = PAGE - 1;

    /// X, Y, Z, NEXT, ORIGINAL.
    static final int FIELDS = 5;
    /**
     * These are field offsets within a cell's row of FIELDS ints. NEXT holds the planned state or
     * FILL, and ORIGINAL holds the state before.
     */
    static final int X = 0;
    static final int Y = 1;
    static final int Z = 2;
    static final int NEXT = 3;
    static final int ORIGINAL = 4;

    /// Cells handled between reads of the clock.
    private static final int CHECK_EVERY = 4096;

    /// Maps a coordinate to the key planned cells are indexed by, or
    /// `Long.MIN_VALUE` for none.
    interface Layout {
        long key(int x, int y, int z);

        /// Whether the column is loaded, so a fluid source may be read from
        /// the world there; an unloaded one counts as no source.
        boolean loaded(int x, int z);
    }

    private enum Stage {
        PLANNING,
        RANGES,
        LOOKUP,
        SEED,
        SPREAD,
        RESOLVED,
        COMPACTED
    }

    private final WorldReader world;
    private final StateSpace states;
    private final Box clip;
    private final Layout layout;
    /// Planning past this many cells throws `StepTooLargeException`.
    private long limit = Long.MAX_VALUE;

    /**
     * This is the number of cells held, which is only the kept ones after compaction. Pages past
     * it may be null.
     */
    private int count;
    private int[][] pages = new int[4][];

    private int minX = Integer.MAX_VALUE;
    private int minY = Integer.MAX_VALUE;
    private int minZ = Integer.MAX_VALUE;
    private int maxX = Integer.MIN_VALUE;
    private int maxY = Integer.MIN_VALUE;
    private int maxZ = Integer.MIN_VALUE;

    /// Planned cells by layout key, caught up lazily by `planned`.
    private final Long2IntOpenHashMap index = new Long2IntOpenHashMap();
    /**
     * Cells below this index are in `index`; a later cell with the same key replaces an earlier
     * one.
     */
    private int indexed;
    private boolean anyFill;

    private Stage stage = Stage.PLANNING;
    private int cursor;

    /**
     * Per cell, `fluid` holds the resolved source plus one, so the unset 0 reads as none. `queue`
     * holds the cells still to spread from, between `head` and `tail`.
     */
    private Ints fluid;
    private Ints queue;
    private int head;
    private int tail;
    /**
     * This is the write position of a paused compaction; it never rises above `cursor`.
     */
    private int kept;

    /**
     * Lookup entries hold the cell index plus one, so the zero an array starts with means no cell.
     * Y runs fastest, then Z, then X.
     */
    private int[] dense;
    private int denseX;
    private int denseY;
    private int denseZ;
    private int denseW;
    private int denseH;
    private int denseD;

    /**
     * Per 16x16 column, these hold the Y range packed by `pack` and the cell count. They only live
     * through RANGES and LOOKUP.
     */
    private Long2LongOpenHashMap columnRanges;
    private Long2IntOpenHashMap columnCounts;
    private Long2IntOpenHashMap sparse;
    /**
     * This counts the ints the lookup holds: the box volume, or the block arrays plus 8 for each
     * sparse entry.
     */
    private long lookupInts;
    private Long2ObjectOpenHashMap<Block> blocks;
    /// The last block looked up, kept for repeated lookups in the same column.
    private long lastBlockKey = Long.MIN_VALUE;
    private Block lastBlock;

    /// The largest box the dense lookup is built for.
    private static final int MAX_DENSE_CELLS = 1 << 21;

    CellPlan(WorldReader world, Box clip, Layout layout) {
        this.world = world;
        this.states = world.states();
        this.clip = clip;
        this.layout = layout;
        // Absent keys read as -1, since cell indices start at 0.
        index.defaultReturnValue(-1);
    }

    void limit(long limit) {
        this.limit = limit;
    }

    void plan(int x, int y, int z, int next, int current) {
        // Cells outside the clip are dropped before any other check, so they never throw and never
        // count toward the limit.
        if (clip != null && !clip.contains(x, y, z)) {
            return;
        }
        if (stage != Stage.PLANNING) {
            throw new IllegalStateException("The plan is being finished");
        }
        // The limit is checked before the write, so at most `limit` cells are ever held.
        if (count >= limit) {
            throw new StepTooLargeException(limit);
        }
        int page = count >>> PAGE_BITS;
        // The page table doubles when full, and a page itself is allocated only when its first
        // cell arrives.
        if (page == pages.length) {
            pages = Arrays.copyOf(pages, pages.length * 2);
        }
        if (pages[page] == null) {
            pages[page] = new int[PAGE * FIELDS];
        }
        int at = (count & PAGE_MASK) * FIELDS;
        int[] p = pages[page];
        p[at + X] = x;
        p[at + Y] = y;
        p[at + Z] = z;
        p[at + NEXT] = next;
        p[at + ORIGINAL] = current;
        if (next == FILL) {
            anyFill = true;
        }
        minX = Math.min(minX, x);
        minY = Math.min(minY, y);
        minZ = Math.min(minZ, z);
        maxX = Math.max(maxX, x);
        maxY = Math.max(maxY, y);
        maxZ = Math.max(maxZ, z);
        count++;
    }

    /// Whether the plan has a cell here. The index catches up with the plan
    /// lazily.
    boolean planned(int x, int y, int z) {
        catchUpIndex();
        long key = layout.key(x, y, z);
        return key != Long.MIN_VALUE && index.get(key) >= 0;
    }

    private void catchUpIndex() {
        while (indexed < count) {
            index.put(layout.key(x(indexed), y(indexed), z(indexed)), indexed);
            indexed++;
        }
    }

    int size() {
        return count;
    }

    int x(int e) { return field(e, X); }

    int y(int e) { return field(e, Y); }

    int z(int e) { return field(e, Z); }

    int next(int e) { return field(e, NEXT); }

    int current(int e) { return field(e, ORIGINAL); }

    private int field(int e, int k) {
        return pages[e >>> PAGE_BITS][(e & PAGE_MASK) * FIELDS + k];
    }

    /// Resolves the whole plan and writes every changed cell through `out`.
    void emit(CellSink out) {
        // The clock never reaches Long.MAX_VALUE, so this resolves to the end in one call. It also
        // ends planning, so a later `plan` throws.
        resolve(Long.MAX_VALUE);
        int air = states.air();
        for (int e = 0; e < count; e++) {
            int next = resolved(e, air);
            int original = current(e);
            if (next != original) {
                out.changed(x(e), y(e), z(e), next, original);
            }
        }
    }

    /// Resolves the plan's fill cells, pausing at `deadline`; returns whether
    /// it finished. The clock is read every `CHECK_EVERY` cells of work.
    boolean resolve(long deadline) {
        // The first call leaves planning for good. With no fill cell there is nothing to look up.
        if (stage == Stage.PLANNING) {
            if (!anyFill) {
                stage = Stage.RESOLVED;
                return true;
            }
            fluid = new Ints();
            queue = new Ints();
            startLookup();
        }
        int work = 0;
        while (stage != Stage.RESOLVED && stage != Stage.COMPACTED) {
            // The clock is read only after a full batch, so every call does at least one batch
            // even when already past its deadline.
            if (work >= CHECK_EVERY) {
                if (System.nanoTime() >= deadline) {
                    return false;
                }
                work = 0;
            }
            switch (stage) {
                // Each column's Y range and count are gathered first, because a block's height and
                // its choice of array or map are fixed when LOOKUP creates it.
                case RANGES -> {
                    int end = Math.min(count, cursor + CHECK_EVERY);
                    for (int e = cursor; e < end; e++) {
                        long key = columnKey(x(e), z(e));
                        int y = y(e);
                        long range = columnRanges.get(key);
                        columnCounts.addTo(key, 1);
                        // Long.MIN_VALUE is the map's default and means the column has no range
                        // yet.
                        columnRanges.put(key, range == Long.MIN_VALUE
                                ? pack(y, y)
                                : pack(Math.min(y, (int) (range >> 32)), Math.max(y, (int) range)));
                    }
                    work += end - cursor;
                    cursor = end;
                    if (cursor == count) {
                        cursor = 0;
                        stage = Stage.LOOKUP;
                    }
                }
                case LOOKUP -> {
                    int end = Math.min(count, cursor + CHECK_EVERY);
                    for (int e = cursor; e < end; e++) {
                        int x = x(e);
                        int y = y(e);
                        int z = z(e);
                        if (dense != null) {
                            dense[((x - denseX) * denseD + (z - denseZ)) * denseH + (y - denseY)] = e + 1;
                        } else {
                            // Every column has a range by now, so its block can be created here.
                            Block block = block(x, z, true);
                            if (block.cells == null) {
                                sparse.put(exactKey(x, y, z), e + 1);
                            } else {
                                block.cells[((x & 15) << 4 | (z & 15)) * block.height + (y - block.y0)] = e + 1;
                            }
                        }
                    }
                    work += end - cursor;
                    cursor = end;
                    if (cursor == count) {
                        cursor = 0;
                        // Block creation needs these maps; from here on blocks are only looked up,
                        // never created.
                        columnRanges = null;
                        columnCounts = null;
                        if (sparse != null) {
                            lookupInts += 8L * sparse.size();
                        }
                        stage = Stage.SEED;
                    }
                }
                // Every seeded cell is queued before spreading starts, so each fill cell takes the
                // source of whichever seed reaches it first in breadth-first order.
                case SEED -> {
                    int end = Math.min(count, cursor + CHECK_EVERY);
                    for (int e = cursor; e < end; e++) {
                        if (next(e) == FILL) {
                            int source = seed(e);
                            if (source >= 0) {
                                fluid.set(e, source + 1);
                                queue.set(tail++, e);
                            }
                        }
                    }
                    work += end - cursor;
                    cursor = end;
                    if (cursor == count) {
                        stage = Stage.SPREAD;
                    }
                }
                case SPREAD -> {
                    // `end` is fixed before the batch, so cells queued during it wait for the next
                    // batch.
                    int end = Math.min(tail, head + CHECK_EVERY);
                    while (head < tail && head < end) {
                        int e = queue.get(head++);
                        int source = fluid.get(e) - 1;
                        int x = x(e);
                        int y = y(e);
                        int z = z(e);
                        // Fluid spreads down and sideways, never up.
                        tail = spread(source, x, y - 1, z, tail);
                        tail = spread(source, x, y, z - 1, tail);
                        tail = spread(source, x, y, z + 1, tail);
                        tail = spread(source, x - 1, y, z, tail);
                        tail = spread(source, x + 1, y, z, tail);
                    }
                    // This counts as a full batch even when fewer cells were left, so the clock is
                    // read on the next pass.
                    work += CHECK_EVERY;
                    if (head == tail) {
                        // The lookups are freed here. `fluid` is kept until compaction because
                        // `resolved` still reads it.
                        queue = null;
                        dense = null;
                        blocks = null;
                        sparse = null;
                        lastBlock = null;
                        // Compaction starts again from cell 0.
                        cursor = 0;
                        stage = Stage.RESOLVED;
                    }
                }
                default -> throw new IllegalStateException(stage.toString());
            }
        }
        return true;
    }

    /// Moves the changed cells `filter` accepts to the front of the pages and
    /// drops the rest, pausing at `deadline`; returns whether it finished.
    boolean compact(CellFilter filter, long deadline) {
        if (stage != Stage.RESOLVED && stage != Stage.COMPACTED) {
            throw new IllegalStateException("Not resolved: " + stage);
        }
        if (stage == Stage.COMPACTED) {
            return true;
        }
        int air = states.air();
        // `cursor` and `kept` carry over between calls, so a paused compaction resumes where it
        // stopped. The deadline is checked only after each batch.
        while (true) {
            int end = Math.min(count, cursor + CHECK_EVERY);
            for (int e = cursor; e < end; e++) {
                int next = resolved(e, air);
                int original = current(e);
                if (next != original) {
                    int x = x(e);
                    int y = y(e);
                    int z = z(e);
                    if (filter == null || filter.accepts(x, y, z)) {
                        // The write position never passes the read position,
                        // so no cell still to be read is overwritten.
                        int[] p = pages[kept >>> PAGE_BITS];
                        int at = (kept & PAGE_MASK) * FIELDS;
                        p[at + X] = x;
                        p[at + Y] = y;
                        p[at + Z] = z;
                        p[at + NEXT] = next;
                        p[at + ORIGINAL] = original;
                        kept++;
                    }
                }
            }
            cursor = end;
            if (cursor == count) {
                // Pages are kept up to the one holding the last kept cell; for example, 16385 kept
                // cells keep two pages.
                count = kept;
                for (int p = (kept + PAGE_MASK) >>> PAGE_BITS; p < pages.length; p++) {
                    pages[p] = null;
                }
                // Every kept NEXT now holds a resolved state, so no FILL remains to look up.
                fluid = null;
                stage = Stage.COMPACTED;
                return true;
            }
            if (System.nanoTime() >= deadline) {
                return false;
            }
        }
    }

    /**
     * Each cell is a row of FIELDS ints, and only the first `size()` cells are meaningful.
     */
    int[][] pages() {
        return pages;
    }

    private int resolved(int e, int air) {
        int next = next(e);
        if (next != FILL) {
            return next;
        }
        // A fill cell that no source reached becomes air.
        return fluid != null && fluid.get(e) > 0 ? fluid.get(e) - 1 : air;
    }

    private void startLookup() {
        cursor = 0;
        // A box is used only when it is small enough and the planned cells
        // fill at least a sixteenth of it.
        long volume = ((long) maxX - minX + 1) * ((long) maxY - minY + 1) * ((long) maxZ - minZ + 1);
        if (volume <= MAX_DENSE_CELLS && volume <= 16L * count) {
            denseX = minX;
            denseY = minY;
            denseZ = minZ;
            denseW = maxX - minX + 1;
            denseH = maxY - minY + 1;
            denseD = maxZ - minZ + 1;
            dense = new int[(int) volume];
            lookupInts = volume;
            stage = Stage.LOOKUP;
        } else {
            columnRanges = new Long2LongOpenHashMap();
            columnRanges.defaultReturnValue(Long.MIN_VALUE);
            blocks = new Long2ObjectOpenHashMap<>();
            columnCounts = new Long2IntOpenHashMap();
            sparse = new Long2IntOpenHashMap();
            stage = Stage.RANGES;
        }
    }

    private int lookup(int x, int y, int z) {
        if (dense != null) {
            int dx = x - denseX;
            int dy = y - denseY;
            int dz = z - denseZ;
            if (dx < 0 || dy < 0 || dz < 0 || dx >= denseW || dy >= denseH || dz >= denseD) {
                return -1;
            }
            return dense[(dx * denseD + dz) * denseH + dy] - 1;
        }
        Block block = block(x, z, false);
        if (block == null) {
            return -1;
        }
        if (block.cells == null) {
            return sparse.get(exactKey(x, y, z)) - 1;
        }
        int dy = y - block.y0;
        if (dy < 0 || dy >= block.height) {
            return -1;
        }
        return block.cells[((x & 15) << 4 | (z & 15)) * block.height + dy] - 1;
    }

    private Block block(int x, int z, boolean create) {
        long key = columnKey(x, z);
        // A cached null is returned as well. This holds only because every block is created during
        // LOOKUP, before any lookup that passes `create` as false.
        if (key == lastBlockKey) {
            return lastBlock;
        }
        Block block = blocks.get(key);
        if (block == null && create) {
            long range = columnRanges.get(key);
            block = new Block((int) (range >> 32), (int) range, columnCounts.get(key));
            if (block.cells != null) {
                lookupInts += block.cells.length;
            }
            blocks.put(key, block);
        }
        lastBlockKey = key;
        lastBlock = block;
        return block;
    }

    private static long columnKey(int x, int z) {
        // Arithmetic shifts floor negative coordinates, so -1 and -16 share a column, and 0 starts
        // the next one.
        return ((long) (x >> 4)) << 32 | ((z >> 4) & 0xFFFFFFFFL);
    }

    private static long exactKey(int x, int y, int z) {
        // Only the low 26 bits of x and z and the low 12 bits of y are kept, so the key is unique
        // only within those ranges.
        return ((long) (x & 0x3FFFFFF) << 38)
                | ((long) (z & 0x3FFFFFF) << 12)
                | (y & 0xFFF);
    }

    long lookupInts() {
        return lookupInts;
    }

    /**
     * `low` goes in the upper 32 bits and is read back with `>> 32`; `high` goes in the lower 32
     * bits and is read back with an int cast.
     */
    private static long pack(int low, int high) {
        return ((long) low << 32) | (high & 0xFFFFFFFFL);
    }

    /// The fluid a fill cell takes: its own if it held a source, else the first
    /// source found above or beside it. Neighbours outside the plan are read
    /// from the world where loaded.
    private int seed(int e) {
        // A cell that already held a source keeps its fluid before any neighbour is asked.
        int own = sourceFluid(current(e));
        if (own >= 0) {
            return own;
        }
        int x = x(e);
        int y = y(e);
        int z = z(e);
        // The first source found wins, in this order: above, z-1, z+1, x-1, x+1. The cell below is
        // never a seed.
        int source = neighbourFluid(x, y + 1, z);
        if (source < 0) source = neighbourFluid(x, y, z - 1);
        if (source < 0) source = neighbourFluid(x, y, z + 1);
        if (source < 0) source = neighbourFluid(x - 1, y, z);
        if (source < 0) source = neighbourFluid(x + 1, y, z);
        return source;
    }

    private int neighbourFluid(int x, int y, int z) {
        // A planned neighbour is judged by the state it will hold, not by the world. A FILL
        // neighbour has no fluid yet and is left to spreading.
        int e = lookup(x, y, z);
        if (e >= 0) {
            int next = next(e);
            return next == FILL ? -1 : sourceFluid(next);
        }
        if (!layout.loaded(x, z)) {
            return -1;
        }
        return sourceFluid(world.get(x, y, z));
    }

    private int sourceFluid(int state) {
        int source = states.fluidSource(state);
        if (source < 0) {
            return -1;
        }
        // A liquid state only counts when it is the source state itself.
        if (StateFlags.has(states.flags(state), StateFlags.LIQUID) && state != source) {
            return -1;
        }
        return source;
    }

    private int spread(int source, int x, int y, int z, int tail) {
        int e = lookup(x, y, z);
        // Only unset fill cells are claimed, each when it is first reached. So every cell enters
        // the queue at most once, and `tail` never passes `count`.
        if (e < 0 || next(e) != FILL || fluid.get(e) > 0) {
            return tail;
        }
        fluid.set(e, source + 1);
        queue.set(tail, e);
        return tail + 1;
    }

    /// Paged ints, allocated only where written; an unset index reads as 0.
    private static final class Ints {
        /**
         * There are 16 page slots to start, grown to at least the page being written.
         */
        private int[][] pages = new int[16][];

        int get(int i) {
            int page = i >>> PAGE_BITS;
            return page < pages.length && pages[page] != null ? pages[page][i & PAGE_MASK] : 0;
        }

        void set(int i, int value) {
            int page = i >>> PAGE_BITS;
            if (page >= pages.length) {
                pages = Arrays.copyOf(pages, Math.max(page + 1, pages.length * 2));
            }
            if (pages[page] == null) {
                pages[page] = new int[PAGE];
            }
            pages[page][i & PAGE_MASK] = value;
        }
    }

    /// One 16x16 column of the sparse lookup.
    private static final class Block {
        final int y0;
        final int height;
        final int[] cells;

        Block(int y0, int y1, int count) {
            this.y0 = y0;
            height = y1 - y0 + 1;
            // Cells are held in an array only if the column is at least a
            // sixteenth full; otherwise they go to the sparse map.
            cells = 256L * height <= 16L * count ? new int[256 * height] : null;
        }
    }
}
