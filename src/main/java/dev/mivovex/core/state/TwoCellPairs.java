package dev.mivovex.core.state;

import dev.mivovex.core.BlockPos;
import dev.mivovex.core.transform.CellResampler;
import dev.mivovex.core.transform.Orientation;

import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.Arrays;
import java.util.Objects;
import java.util.function.IntUnaryOperator;

/**
 * A {@link CellResampler} wrapper that keeps two-cell blocks together.
 *
 * <p>Each pair of halves found in the source is placed as a unit: the first half lands where the base resampler puts it, and the second
 * half on the cell next to it along the turned direction towards the other half. Source cells displaced by a placed pair are moved onto
 * cells the pair's own halves vacated. Pairs that cannot be placed are counted by {@link #droppedPairs()}, displaced cells with nowhere to
 * go by {@link #lostBlocks()}.</p>
 */
public final class TwoCellPairs implements CellResampler {

    private final CellResampler base;
    private final Long2LongOpenHashMap claimed;
    private final LongOpenHashSet paired;
    private final Long2LongOpenHashMap landed;
    private final Long2ObjectOpenHashMap<LongArrayList> moved;
    private final Long2LongOpenHashMap partners;
    private final int placed, dropped;
    private final long lost;

    private TwoCellPairs(CellResampler base, Long2LongOpenHashMap claimed, LongOpenHashSet paired, Long2LongOpenHashMap landed,
                         Long2ObjectOpenHashMap<LongArrayList> moved, Long2LongOpenHashMap partners, int placed, int dropped, long lost) {
        this.base = base;
        this.claimed = claimed;
        this.paired = paired;
        this.landed = landed;
        this.moved = moved;
        this.partners = partners;
        this.placed = placed;
        this.dropped = dropped;
        this.lost = lost;
    }

    /**
     * Every cell of the result counts as writable.
     */
    public static TwoCellPairs of(CellResampler base, CellResampler.SourceCells cells, TwoCellBlocks blocks, IntUnaryOperator orient,
                                  long[] candidates) {
        return of(base, cells, blocks, orient, candidates, (x, y, z) -> true);
    }

    /**
     * @param candidates packed source cells that may hold a first half ({@link #halves}); repeats and cells outside the source are
     *                   skipped, and a half is only paired when its partner is really there.
     * @param writable   whether a cell of the result may be written.
     */
    public static TwoCellPairs of(CellResampler base, CellResampler.SourceCells cells, TwoCellBlocks blocks, IntUnaryOperator orient, long[] candidates, Writable writable) {
        Objects.requireNonNull(writable);
        Objects.requireNonNull(base);
        Objects.requireNonNull(cells);
        Objects.requireNonNull(blocks);
        Objects.requireNonNull(orient);

        // The candidates, sorted and without repeats.
        BlockPos size = base.sourceSize();
        BlockPos result = base.size();
        // When either box is too large to pack, no candidate is kept and the wrapper acts as the
        // base. The clone keeps the caller's array unsorted.
        long[] firsts = packable(size) && packable(result) ? candidates.clone() : new long[0];
        Arrays.sort(firsts);
        LongArrayList pairs = new LongArrayList();
        LongOpenHashSet paired = new LongOpenHashSet();
        // A packed cell is never negative, so this start value cannot match a real candidate.
        long previous = Long.MIN_VALUE;
        for (long packed : firsts) {
            if (packed == previous) {
                continue;
            } else {
                previous = packed;
            }
            int x = unpackX(packed), y = unpackY(packed), z = unpackZ(packed);
            // Unpacked coordinates are never negative, so only the upper bounds need checking.
            if (x >= size.x() || y >= size.y() || z >= size.z()) {
                continue;
            }
            int state = cells.state(x, y, z);
            if (state < 0 || !blocks.isHalf(state) || !blocks.isFirst(state)) {
                continue;
            }
            int[] step = blocks.towardsOther(state);
            int ox = x + step[0], oy = y + step[1], oz = z + step[2];
            if (ox < 0 || oy < 0 || oz < 0 || ox >= size.x() || oy >= size.y() || oz >= size.z()) {
                continue;
            }
            int otherState = cells.state(ox, oy, oz);
            if (otherState < 0 || otherState != blocks.other(state)) {
                continue;
            }
            long other = pack(ox, oy, oz);
            pairs.add(packed);
            pairs.add(other);
            paired.add(packed);
            paired.add(other);
        }

        // Above 27 takers the base takers are never asked for here, so landings use the forward
        // image and no pair has vacated cells. Any displaced cell is then counted as lost.
        boolean dear = base.maxTakers() > 27;
        Long2LongOpenHashMap claimed = new Long2LongOpenHashMap();
        // Packed cells are never negative, so -1 marks a missing key in all three maps.
        claimed.defaultReturnValue(-1);
        Long2LongOpenHashMap landed = new Long2LongOpenHashMap();
        landed.defaultReturnValue(-1);
        Long2LongOpenHashMap partners = new Long2LongOpenHashMap();
        partners.defaultReturnValue(-1);
        // Leaves room for one taker even when the base reports none.
        int[] takers = new int[3 * Math.max(1, base.maxTakers())];
        int[] cell = new int[3];
        double[] point = new double[3];
        LongArrayList placedPairs = new LongArrayList();
        int dropped = 0;

        for (int i = 0; i < pairs.size(); i += 2) {
            long packed = pairs.getLong(i);
            long other = pairs.getLong(i + 1);
            int x = unpackX(packed), y = unpackY(packed), z = unpackZ(packed);
            // Pairing used the unturned state; the landing direction comes from the turned one,
            // and a turned state with no direction drops the pair.
            int state = orient.applyAsInt(cells.state(x, y, z));
            int[] turned = blocks.towardsOther(state);
            if (turned == null) {
                dropped++;
                continue;
            }

            // The first half lands where the base resampler puts it: its first taker, or the forward image of its center.
            int lx, ly, lz;
            if (!dear && base.takers(x, y, z, cells, takers) > 0) {
                lx = takers[0];
                ly = takers[1];
                lz = takers[2];
            } else {
                // The center is sent forward and floored: an image of (3.7, -0.2, 5.0) gives (3,
                // -1, 5), which the bounds check then drops.
                base.forward(x + 0.5, y + 0.5, z + 0.5, point);
                lx = (int) Math.floor(point[0]);
                ly = (int) Math.floor(point[1]);
                lz = (int) Math.floor(point[2]);
            }
            int px = lx + turned[0], py = ly + turned[1], pz = lz + turned[2];
            // This is checked before packing, because pack throws outside its range. Any cell
            // inside the result packs, since the result size was checked above.
            if (!inside(result, lx, ly, lz) || !inside(result, px, py, pz)) {
                dropped++;
                continue;
            }
            // Both cells must be writable and not yet claimed by another pair.
            if (!writable.test(lx, ly, lz) || !writable.test(px, py, pz) || claimed.containsKey(pack(lx, ly, lz)) || claimed.containsKey(pack(px, py, pz))) {
                dropped++;
                continue;
            }

            long first = pack(lx, ly, lz);
            long second = pack(px, py, pz);
            claimed.put(first, packed);
            claimed.put(second, other);
            landed.put(packed, first);
            landed.put(other, second);
            placedPairs.add(packed);
            placedPairs.add(other);
        }

        // Source cells displaced by a placed pair are moved onto cells its own halves vacated.
        boolean bijection = base.maxTakers() == 1;
        Long2ObjectOpenHashMap<LongArrayList> moved = new Long2ObjectOpenHashMap<>();
        long lost = 0;
        int placed = 0;
        for (int i = 0; i < placedPairs.size(); i += 2) {
            long[] halves = { placedPairs.getLong(i), placedPairs.getLong(i + 1) };

            LongArrayList displaced = new LongArrayList(2);
            LongArrayList vacated = new LongArrayList(2);
            for (long half : halves) {
                long at = landed.get(half);
                // The unpaired source cell the base resampler would have written at the landing cell.
                if (base.source(unpackX(at), unpackY(at), unpackZ(at), cells, cell)) {
                    long from = pack(cell[0], cell[1], cell[2]);
                    if (!paired.contains(from) && !displaced.contains(from)) {
                        displaced.add(from);
                    }
                }
                if (!dear) {
                    int n = base.takers(unpackX(half), unpackY(half), unpackZ(half), cells, takers);
                    for (int t = 0; t < n; t++) {
                        long free = pack(takers[3 * t], takers[3 * t + 1], takers[3 * t + 2]);
                        // Vacated cells are the half's own base takers that no landing or earlier
                        // move has claimed and that may be written.
                        if (!claimed.containsKey(free) && !vacated.contains(free) && writable.test(takers[3 * t], takers[3 * t + 1], takers[3 * t + 2])) {
                            vacated.add(free);
                        }
                    }
                }
            }

            // Pairs are handled in ascending order of their packed first half, and an undone
            // pair's halves stay in the paired set, so they get no takers and are never written,
            // just like a pair dropped in the first pass.
            if (bijection && displaced.size() > vacated.size()) {
                // Under a bijection every displaced cell needs a vacated one; otherwise the pair is undone.
                for (long half : halves) {
                    // The removed landing cell is the key of the claim to undo.
                    claimed.remove(landed.remove(half));
                }
                dropped++;
                continue;
            }
            // Displaced and vacated cells are matched in the order they were found. Under a
            // bijection there are always enough vacated cells.
            for (int d = 0; d < displaced.size() && d < vacated.size(); d++) {
                claimed.put(vacated.getLong(d), displaced.getLong(d));
                moved.computeIfAbsent(displaced.getLong(d), k -> new LongArrayList()).add(vacated.getLong(d));
            }
            // A displaced cell with no vacated cell left for it is lost.
            lost += Math.max(0, displaced.size() - vacated.size());

            long first = landed.get(halves[0]);
            long second = landed.get(halves[1]);
            // Partners are keyed by result cell both ways, so either half finds the other.
            partners.put(first, second);
            partners.put(second, first);
            placed++;
        }
        return new TwoCellPairs(base, claimed, paired, landed, moved, partners, placed, dropped, lost);
    }

    private static boolean inside(BlockPos size, int x, int y, int z) {
        return x >= 0 && y >= 0 && z >= 0 && x < size.x() && y < size.y() && z < size.z();
    }

    /** Every source cell that holds a half, packed: the candidate set for {@link #of}. */
    public static long[] halves(CellResampler base, CellResampler.SourceCells cells, TwoCellBlocks blocks) {
        BlockPos size = base.sourceSize();
        LongArrayList out = new LongArrayList();
        // Output comes in y, z, x loop order; the factory sorts it anyway.
        for (int y = 0; y < size.y(); y++)
            for (int z = 0; z < size.z(); z++)
                for (int x = 0; x < size.x(); x++)
                    addHalf(out, blocks, cells.state(x, y, z), x, y, z);
        return out.toLongArray();
    }

    /** Asks whether a cell may be written, for the cells this would move a pair onto. */
    @FunctionalInterface
    public interface Writable {
        boolean test(int x, int y, int z);
    }

    /** The pairs that could not be placed. */
    public int droppedPairs() { return dropped; }
    /**
     * Counts only pairs that survived both passes; the dropped count covers both.
     */
    public int placedPairs() { return placed; }

    /** How many displaced source cells were left with nowhere to go. */
    public long lostBlocks() { return lost; }

    /** Visits each placed half with the cell of its partner; every pair is visited from both halves. */
    public void forEachHalf(PairVisitor visitor) {
        for (var e : partners.long2LongEntrySet()) {
            long a = e.getLongKey(), b = e.getLongValue();
            visitor.half(unpackX(a), unpackY(a), unpackZ(a), unpackX(b), unpackY(b), unpackZ(b));
        }
    }

    /** Whether any pair was placed. */
    public boolean hasPairs() {
        return !partners.isEmpty();
    }

    /** Writes the partner of the half placed at this cell into {@code out}; {@code false} when this cell holds no placed half. */
    public boolean partner(int x, int y, int z, int[] out) {
        // Checked before packing, since pack throws on cells outside its range.
        if (partners.isEmpty() || !packable(x, y, z)) return false;
        long other = partners.get(pack(x, y, z));
        if (other == -1) {
            return false;
        }
        unpackInto(other, out, 0);
        return true;
    }

    /** The wrapped resampler. */
    public CellResampler base() {
        return base;
    }

    @Override
    public Orientation orientation() {
        return base.orientation();
    }

    @Override
    public BlockPos size() {
        return base.size();
    }

    @Override
    public BlockPos offset() {
        return base.offset();
    }

    @Override
    public BlockPos sourceSize() {
        return base.sourceSize();
    }

    @Override
    public boolean source(int x, int y, int z, SourceCells cells, int[] out) {
        // A claim overrides whatever the base would write at this cell.
        if (!claimed.isEmpty()) {
            long claim = claimed.get(pack(x, y, z));
            if (claim != -1) {
                out[0] = unpackX(claim);
                out[1] = unpackY(claim);
                out[2] = unpackZ(claim);
                return true;
            }
        }
        if (!base.source(x, y, z, cells, out)) {
            return false;
        }
        // Paired halves are only written through the claims.
        return paired.isEmpty() || !paired.contains(pack(out[0], out[1], out[2]));
    }

    @Override
    public int maxTakers() {
        return base.maxTakers();
    }

    @Override
    public int takers(int x, int y, int z, SourceCells cells, int[] out) {
        if (paired.isEmpty()) {
            return base.takers(x, y, z, cells, out);
        }
        long cell = pack(x, y, z);
        if (!paired.isEmpty() && paired.contains(cell)) {
            // A paired half has exactly its landing cell, or none when its pair was dropped.
            long at = landed.get(cell);
            if (at == -1) {
                return 0;
            }
            out[0] = unpackX(at);
            out[1] = unpackY(at);
            out[2] = unpackZ(at);
            return 1;
        }
        int n = base.takers(x, y, z, cells, out);
        if (claimed.isEmpty()) {
            return n;
        }
        // Cells claimed by pairs or moved cells are no longer this cell's takers.
        LongArrayList kept = new LongArrayList(n + 2);
        for (int i = 0; i < n; i++) {
            long at = pack(out[3 * i], out[3 * i + 1], out[3 * i + 2]);
            // Claimed cells are written from their claim, not from this cell, so they drop out of
            // its takers.
            if (!claimed.containsKey(at)) {
                kept.add(at);
            }
        }
        LongArrayList moves = moved.get(cell);
        if (moves == null) {
            for (int i = 0; i < kept.size(); i++) {
                unpackInto(kept.getLong(i), out, i);
            }
            return kept.size();
        }
        // The cells this one was moved to join the kept ones, in packed order.
        kept.addAll(moves);
        // Packed order sorts by y, then z, then x.
        long[] sorted = kept.toLongArray();
        Arrays.sort(sorted);
        for (int i = 0; i < sorted.length; i++) {
            unpackInto(sorted[i], out, i);
        }
        return sorted.length;
    }

    private static void unpackInto(long packed, int[] out, int i) {
        out[3 * i] = unpackX(packed);
        out[3 * i + 1] = unpackY(packed);
        out[3 * i + 2] = unpackZ(packed);
    }

    /** The base box, with the source box grown by {@link #REACH} on every side once anything was claimed, clamped to the source. */
    @Override
    public int[] turnedBox(int x0, int y0, int z0, int x1, int y1, int z1) {
        // Once anything is claimed, a source cell can be written away from where the base puts it,
        // so the box is widened. For example, x0 = 1 becomes 0 after clamping.
        if (claimed.isEmpty()) {
            return base.turnedBox(x0, y0, z0, x1, y1, z1);
        }
        BlockPos s = base.sourceSize();
        return base.turnedBox(Math.max(0, x0 - REACH), Math.max(0, y0 - REACH), Math.max(0, z0 - REACH),
                Math.min(s.x() - 1, x1 + REACH), Math.min(s.y() - 1, y1 + REACH), Math.min(s.z() - 1, z1 + REACH));
    }

    /** How far {@link #turnedBox} grows the source box. */
    private static final int REACH = 3;

    @Override
    public void forward(double x, double y, double z, double[] out) {
        base.forward(x, y, z, out);
    }

    @Override
    public void back(double x, double y, double z, double[] out) {
        base.back(x, y, z, out);
    }

    static boolean packable(int x, int y, int z) {
        // The bitwise or is negative when any coordinate is.
        return ((x | y | z) >= 0) && x < 1 << 24 && z < 1 << 24 && y < 1 << 15;
    }

    /** Appends the packed {@code (x,y,z)} if {@code state} is a half and the cell is packable. */
    public static void addHalf(LongArrayList out, TwoCellBlocks blocks, int state, int x, int y, int z) {
        if (state >= 0 && blocks.isHalf(state) && packable(x, y, z)) {
            out.add(pack(x, y, z));
        }
    }

    static boolean packable(BlockPos size) {
        // Sizes may equal the limit, since coordinates only reach size minus one.
        return size.x() <= 1 << 24 && size.z() <= 1 << 24 && size.y() <= 1 << 15;
    }

    /** Packs a cell into one long, {@code y} in the top bits, then {@code z}, then {@code x}: valid while {@code x,z < 2^24} and {@code y < 2^15}. */
    public static long pack(int x, int y, int z) {
        if (((x | y | z) < 0) || x >= 1 << 24 || z >= 1 << 24 || y >= 1 << 15) {
            throw new IllegalArgumentException("A local cell outside the packable range: " + x + "," + y + "," + z);
        }
        // pack(5, 2, 3) = 2·2^48 + 3·2^24 + 5 = 562950003752965. Keeping y below 2^15 leaves the
        // sign bit clear.
        return ((long) y << 48) | ((long) z << 24) | (long) x;
    }

    static int unpackX(long packed) {
        return (int) (packed & 0xFFFFFF);
    }

    static int unpackY(long packed) {
        // Nothing lies above y, so an unsigned shift needs no mask.
        return (int) (packed >>> 48);
    }

    static int unpackZ(long packed) {
        return (int) (packed >>> 24 & 0xFFFFFF);
    }

    /** Receives a placed half and the cell of its partner: {@link #forEachHalf}. */
    @FunctionalInterface
    public interface PairVisitor {
        void half(int bx, int by, int bz, int tx, int ty, int tz);
    }
}
