package dev.mivovex.core.state;

import java.util.List;
import java.util.Objects;

/**
 * Finds the partner of two-cell blocks such as doors and beds: for each state, whether it is
 * {@link #isHalf(int) half} of a pair, which {@link #isFirst half} it is, on which side the other
 * half stands, and the other half's state. Answers are cached per state.
 */
public final class TwoCellBlocks {

    /** The unit steps, in the order of {@link #FACINGS}. */
    private static final int[][] STEPS = {{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}};
    /**
     * Opposites sit at indices 2k and 2k+1, so XOR with 1 gives the opposite direction. Indices 2
     * and 3 are up and down.
     */
    private static final List<String> FACINGS = List.of("east", "west", "up", "down", "south", "north");

    private final StateSpace states;
    // Per state: 0 = not looked up yet, 1 = not half of a pair, otherwise bits 0..2 hold 2 plus the
    // step index, bit 3 marks the first half, and bits 4 and up hold the partner state plus one.
    private final int[] info;

    public TwoCellBlocks(StateSpace states) {
        this.states = Objects.requireNonNull(states);
        // All zero at first, meaning nothing is looked up. lookUp never returns 0, so each state
        // is looked up at most once.
        info = new int[states.size()];
    }

    public StateSpace states() {
        return states;
    }

    /** Whether this state is one half of a two-cell block. */
    public boolean isHalf(int h) {
        // info never answers 0, so anything but 1 is a pair.
        return info(h) != 1;
    }

    /** Whether this state is the first half of a two-cell block (the lower half or the foot). */
    public boolean isFirst(int h) {
        int i = info(h);
        return i != 1 && (i & 8) != 0;
    }

    /**
     * The direction of the other cell from this one, as a fresh array,
     * or {@code null} if the state is not half of a pair.
     */
    public int[] towardsOther(int h) {
        int i = info(h);
        if (i == 1) {
            return null;
        }
        // Subtracting 2 before masking removes the offset without touching bit 3, so 12 gives step
        // 2 with the first-half bit set. The clone keeps callers from changing STEPS.
        return STEPS[(i - 2) & 7].clone();
    }

    /** The partner state, or {@code -1} when the state is not half of a pair. */
    public int other(int h) {
        int i = info(h);
        if (i == 1) {
            return -1;
        }
        // Unsigned shift, so partner states up to 2^28 − 2 decode even when bit 31 is set.
        return (i >>> 4) - 1;
    }

    private int info(int h) {
        int i = info[h];
        if (i == 0) {
            i = lookUp(h);
            info[h] = i;
        }
        return i;
    }

    private int lookUp(int h) {
        int flags = states.flags(h);
        int direction;
        boolean first;
        int other;
        if (StateFlags.has(flags, StateFlags.LOWER_HALF)) {
            direction = 2; // up: from the lower half the partner is above
            first = true;
            other = states.withProperty(h, "half", "upper");
        } else if (StateFlags.has(flags, StateFlags.UPPER_HALF)) {
            direction = 3; // down: from the upper half the partner is below
            first = false;
            other = states.withProperty(h, "half", "lower");
        } else {
            // Foot and head: the facing points from the foot to the head.
            String part = value(h, "part");
            String facing = value(h, "facing");
            // A FACINGS index, or -1 when facing is missing or unknown.
            int towards = facing == null ? -1 : FACINGS.indexOf(facing);
            if (towards < 0 || towards == 2 || towards == 3
                    || !("foot".equals(part) || "head".equals(part))) {
                return 1; // not a horizontal foot/head pair
            }
            first = part.equals("foot");
            // The head finds the foot opposite its facing: a head facing north (index 5) looks
            // south (index 4).
            direction = first ? towards : towards ^ 1;
            String otherPart = first ? "head" : "foot";
            other = states.withProperty(h, "part", otherPart);
        }
        if (other < 0) {
            return 1; // the partner state does not exist
        }
        // A lower half (step 2, first) whose partner is state 17 stores 4 | 8 | 18 << 4 = 300.
        return (direction + 2 | (first ? 8 : 0)) | ((other + 1) << 4);
    }

    /** The value of a property, or {@code null} when the state cannot be described. */
    private String value(int h, String property) {
        try {
            return states.describe(h).get(property);
        } catch (RuntimeException unknown) {
            return null;
        }
    }
}
