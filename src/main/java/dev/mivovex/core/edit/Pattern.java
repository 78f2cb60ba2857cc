/*
 * Models what state a fill writes at a cell as a sealed set of patterns: one state, a mix whose
 * pick is fixed by a hash of the cell and seed, or an arrangement that chooses a sub-pattern from
 * the cell's position or the ground's slope and hands the call on to it. Constructors reject bad
 * input, so apply does no checks of its own.
 */
package dev.mivovex.core.edit;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/** What state to write at a cell: one block, a weighted mix, or an arrangement of patterns. */
public sealed interface Pattern {

    /**
     * The state for a cell.
     *
     * @param ctx    the running edit; null outside one (seed 0, no world)
     * @param before the state there before, or -1 when unknown
     */
    int apply(ComputeContext ctx, int x, int y, int z, int before);

    /** One state everywhere. */
    record Single(int state) implements Pattern {
        public Single {
            // Negative values are rejected because elsewhere they mean that a state is unknown or
            // missing.
            if (state < 0) throw new IllegalArgumentException("No block state " + state);
        }

        @Override
        public int apply(ComputeContext ctx, int x, int y, int z, int before) {
            return state;
        }
    }

    /** A mix: each cell takes {@code states[i]} with odds {@code weights[i] / sum}, fixed per cell and seed. */
    record Weighted(int[] states, int[] weights) implements Pattern {
        public Weighted {
            if (states.length == 0 || states.length != weights.length) {
                throw new IllegalArgumentException("A mix needs one weight per block");
            }
            for (int i = 0; i < states.length; i++) {
                if (states[i] < 0 || weights[i] <= 0) {
                    throw new IllegalArgumentException("Mix entries need a block and a positive weight");
                }
            }
            // The arrays are cloned after the checks, so later changes to the caller's arrays
            // can't alter the mix; equals and hashCode compare contents for the same reason.
            states = states.clone();
            weights = weights.clone();
        }

        @Override
        public int apply(ComputeContext ctx, int x, int y, int z, int before) {
            long total = 0;
            // The total is summed as a long, so many large int weights can't overflow, and it is
            // recomputed on every call.
            for (int w : weights) total += w;
            // floorMod keeps pick in the range from 0 up to total even when the hash is negative.
            // With weights 3 and 1, total is 4: picks 0 to 2 return states[0], and pick 3 returns
            // states[1]. The loop always ends because pick is below the sum of the weights.
            long pick = Math.floorMod(hash(ctx == null ? 0L : ctx.seed(), x, y, z), total);
            for (int i = 0; ; i++) {
                pick -= weights[i];
                if (pick < 0) return states[i];
            }
        }

        /** A well-mixed 64-bit hash of a cell and a seed. */
        static long hash(long seed, int x, int y, int z) {
            long h = seed ^ x * 0x9E3779B97F4A7C15L ^ y * 0xC2B2AE3D27D4EB4FL ^ z * 0x165667B19E3779F9L;
            h = (h ^ h >>> 30) * 0xBF58476D1CE4E5B9L;
            h = (h ^ h >>> 27) * 0x94D049BB133111EBL;
            return h ^ h >>> 31;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Weighted w && Arrays.equals(states, w.states) && Arrays.equals(weights, w.weights);
        }

        @Override
        public int hashCode() {
            return 31 * Arrays.hashCode(states) + Arrays.hashCode(weights);
        }

        @Override
        public String toString() {
            return "Weighted" + Arrays.toString(states) + Arrays.toString(weights);
        }
    }

    /**
     * Parts laid out in bands of {@code band} cells: along an axis, as a checkerboard, or by the
     * slope of the ground (flattest part first, one part per {@code band} blocks of step).
     */
    record Arranged(Arrangement arrangement, List<Pattern> parts, int band) implements Pattern {

        public enum Arrangement { LAYERS, STRIPES_X, STRIPES_Z, CHECKER, STEEPNESS }

        public Arranged {
            Objects.requireNonNull(arrangement);
            parts = List.copyOf(parts);
            if (parts.isEmpty()) throw new IllegalArgumentException("An arrangement needs a part");
            if (band < 1) throw new IllegalArgumentException("Bands are at least one block");
        }

        /** Whether the part depends on the ground's slope, which needs a world to read. */
        public boolean steepness() {
            return arrangement == Arrangement.STEEPNESS;
        }

        @Override
        public int apply(ComputeContext ctx, int x, int y, int z, int before) {
            int n = parts.size();
            int i = switch (arrangement) {
                // Floor division and floorMod keep bands regular below zero: with band 2 and three
                // parts, y = -1 falls in band -1 and takes part 2.
                case LAYERS -> Math.floorMod(Math.floorDiv(y, band), n);
                case STRIPES_X -> Math.floorMod(Math.floorDiv(x, band), n);
                case STRIPES_Z -> Math.floorMod(Math.floorDiv(z, band), n);
                // The band indices are summed over all three axes, so with two parts, cells whose
                // bands touch on a face alternate.
                case CHECKER -> Math.floorMod(Math.floorDiv(x, band) + Math.floorDiv(y, band)
                        + Math.floorDiv(z, band), n);
                // Without a world every column counts as flat.
                case STEEPNESS -> ctx == null || ctx.world() == null ? 0
                        : Math.min(n - 1, CellMask.slope(ctx.world(), x, z) / band);
            };
            // The chosen part gets the same context and before state, so arrangements can nest.
            return parts.get(i).apply(ctx, x, y, z, before);
        }
    }
}
