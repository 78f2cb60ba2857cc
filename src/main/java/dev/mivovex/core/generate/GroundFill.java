package dev.mivovex.core.generate;

import dev.mivovex.core.brush.SurfaceScan;
import dev.mivovex.core.state.StateFlags;
import dev.mivovex.core.state.StateSpace;
import dev.mivovex.core.world.WorldReader;

import it.unimi.dsi.fastutil.longs.Long2IntMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.util.Objects;
import java.util.function.IntPredicate;

/** Fills the space between a generated source and the ground under it. */
public final class GroundFill {

    /** Returned by a ground search that ran past its budget. */
    private static final int TOO_DEEP = Integer.MIN_VALUE + 2;

    private GroundFill() {}

    /** What a fill cell is filled with. */
    @FunctionalInterface
    public interface FillState {

        /**
         * The fill state for a cell, or negative for none; carried is the state taken from the
         * source's column, or -1 if there was none.
         */
        int state(int x, int y, int z, int carried);
    }

    /** Which source states a column carries down, and the fill to use. */
    public record Fill(IntPredicate carried, FillState state) {

        public Fill {
            Objects.requireNonNull(carried);
            Objects.requireNonNull(state);
        }

        /** A fill that accepts every state as carried. */
        public static Fill of(FillState state) {
            // With every state accepted, the carried state is the lowest cell of the column's run.
            return new Fill(s -> true, state);
        }
    }

    /** The lowest Y of each column of a generated source, keyed by {@link GroundMap#column}. */
    public static Long2IntMap lowest(GeneratedSource source) {
        Objects.requireNonNull(source);
        var lowest = new Long2IntOpenHashMap();
        // The MAX_VALUE default makes any column's first cell its lowest so far.
        lowest.defaultReturnValue(Integer.MAX_VALUE);
        source.forEach((x, y, z, state) -> {
            var column = GroundMap.column(x, z);
            if (y < lowest.get(column)) lowest.put(column, y);
        });
        return lowest;
    }

    /** Whether a ground search passes through this state rather than stopping at it. */
    public static boolean lookedThrough(StateSpace states, int state) {
        var flags = states.flags(state);
        if (SurfaceScan.open(flags)) return true;
        // Trunks are passed, except those that are block entities.
        return !StateFlags.has(flags, StateFlags.BLOCK_ENTITY) && SurfaceScan.trunk(states, state);
    }

    /**
     * The Y of the first block below fromY that is not looked through. Returns
     * {@code Integer.MIN_VALUE + 1} when the chunk is not loaded, {@link #TOO_DEEP} when more than
     * budget blocks were passed, and {@code Integer.MIN_VALUE} when the world's bottom was reached.
     */
    private static int groundBelow(WorldReader world, int x, int z, int fromY, long budget) {
        Objects.requireNonNull(world);
        // x >> 4 is the chunk coordinate, floored for negatives too; an unloaded chunk is never
        // read.
        if (!world.isLoaded(x >> 4, z >> 4)) return SurfaceReader.UNLOADED;
        var states = world.states();
        var through = 0L;
        // The search starts strictly below fromY and never reads at or above the world's top.
        for (var y = Math.min(fromY, world.topYExclusive()) - 1; y >= world.bottomY(); y--) {
            if (!lookedThrough(states, world.get(x, y, z))) return y;
            // Only passed blocks are counted: ground met just after budget passes is still
            // returned.
            if (++through > budget) return TOO_DEEP;
        }
        return SurfaceReader.NONE;
    }

    /** The whole column, to the bottom of the world. */
    public static int groundBelow(WorldReader world, int x, int z, int fromY) {
        return groundBelow(world, x, z, fromY, Long.MAX_VALUE);
    }

    /** The ground under every column, without a budget. */
    public static GroundMap groundUnder(Long2IntMap lowest, WorldReader world) {
        return groundUnder(lowest, world, Long.MAX_VALUE);
    }

    /**
     * The ground under every column of lowest, searched from each column's lowest cell; null when
     * the searches together would pass through more than budget blocks.
     */
    public static GroundMap groundUnder(Long2IntMap lowest, WorldReader world, long budget) {
        Objects.requireNonNull(lowest);
        Objects.requireNonNull(world);
        var ground = new GroundMap();
        var toBottom = 0L;
        var top = world.topYExclusive();
        for (var entry : lowest.long2IntEntrySet()) {
            var column = entry.getLongKey();
            var x = GroundMap.columnX(column);
            var z = GroundMap.columnZ(column);
            // Clamping to the top keeps blocks above the world out of the charge.
            var fromY = Math.min(entry.getIntValue(), top);
            // The budget is shared: each column gets what the earlier columns left unused.
            var found = groundBelow(world, x, z, fromY, budget - toBottom);
            if (found == TOO_DEEP) {
                // Running out discards the whole map rather than returning part of it.
                return null;
            }
            // Charge the blocks this column passed; an unloaded column costs nothing.
            if (SurfaceReader.known(found)) toBottom += fromY - 1 - found;
            else if (found == SurfaceReader.NONE) toBottom += Math.max(0, fromY - world.bottomY());
            // Sentinel results are stored too, so callers see which columns were unloaded or
            // bottomless.
            ground.put(x, z, found);
        }
        return ground;
    }

    public static GeneratedSource extend(GeneratedSource source, Long2IntMap lowest,
            SurfaceReader ground, FillState fill, long maxCells, int bottomY) {
    // This overload carries every state.
    return extend(source, lowest, ground, s -> true, fill, maxCells, bottomY);
    }

    /**
     * The source with each column filled from just under its lowest cell down to the ground, no
     * lower than bottomY. The carried state is the first state, going up the column from its lowest
     * cell, that carries accepts. Columns whose fill is negative at the top fill cell are left alone.
     *
     * @throws GeneratedTooLargeException if the result would hold more than maxCells
     */
    public static GeneratedSource extend(GeneratedSource source, Long2IntMap lowest,
            SurfaceReader ground, IntPredicate carries, FillState fill, long maxCells, int bottomY) {
        Objects.requireNonNull(source);
        Objects.requireNonNull(lowest);
        Objects.requireNonNull(ground);
        Objects.requireNonNull(carries);
        Objects.requireNonNull(fill);
        if (source.isEmpty()) return source;
        var ledger = new Long2IntOpenHashMap();
        var added = 0L;
        for (var entry : lowest.long2IntEntrySet()) {
            var x = GroundMap.columnX(entry.getLongKey());
            var z = GroundMap.columnZ(entry.getLongKey());
            var under = ground.ground(x, z);
            var low = entry.getIntValue();
            // The top fill cell, low - 1, must lie above both the ground and bottomY - 1. E.g. low
            // 65 over ground 63 fills only 64; over ground 64 the column is skipped.
            if (!SurfaceReader.known(under) || low - 1 <= Math.max(under, bottomY - 1)) continue;
            var reported = -1;
            // Only the unbroken run up from low is searched; a gap ends it with nothing carried.
            for (var y = low; source.contains(x, y, z); y++) {
                if (carries.test(source.get(x, y, z))) {
                    reported = source.get(x, y, z);
                    break;
                }
            }
            // fill is asked once, at the top fill cell, whether the column is filled at all.
            var state = fill.state(x, low - 1, z, reported);
            if (state < 0) continue;
            ledger.put(entry.getLongKey(), reported);
            // Counts y from max(under + 1, bottomY) to low - 1: low 70, ground 60, bottomY 0 gives
            // 9 cells.
            added += low - Math.max(under + 1, bottomY);
        }
        if (added == 0) return source;
        // The size is checked before anything is copied, so an oversize fill fails early.
        if (source.cells() + added > maxCells) throw new GeneratedTooLargeException(maxCells);
        var out = GeneratedSource.builder(maxCells);
        // Source cells go in first; fill cells lie below each column's lowest cell, so none are
        // overwritten.
        source.forEach(out::set);
        for (var entry : ledger.long2IntEntrySet()) {
            var x = GroundMap.columnX(entry.getLongKey());
            var z = GroundMap.columnZ(entry.getLongKey());
            var under = ground.ground(x, z);
            var low = lowest.get(entry.getLongKey());
            // The same range that was counted into added.
            for (var y = low - 1; y > under && y >= bottomY; y--) {
                out.set(x, y, z, fill.state(x, y, z, entry.getIntValue()));
            }
        }
        return out.build();
    }
}
