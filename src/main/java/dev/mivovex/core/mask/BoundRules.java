/*
 * Compiles each mask entry once into a Test closure, so checking a cell is a loop over closures.
 * Block and tag rules become BitSets of state ids precomputed over the whole state space.
 * Exact-state, height and slope rules compare numbers, and near rules scan a cube of the world
 * around the cell. While compiling, the constructor records the largest near reach and whether any
 * rule reads slope, so callers know how much surrounding data a cell test needs. test() requires
 * every entry to pass, each result first inverted by that entry's not flag.
 */
package dev.mivovex.core.mask;

import dev.mivovex.core.NamespacedId;
import dev.mivovex.core.state.StateSpace;
import dev.mivovex.core.world.WorldReader;

import java.util.BitSet;
import java.util.List;
import java.util.Objects;

/** An {@link EditMask} compiled against a state space: state sets resolved, neighbour reach known. */
public final class BoundRules {

    /**
     * One compiled entry; slope arrives precomputed from the caller and is never derived here.
     */
    @FunctionalInterface
    private interface Test {
        boolean test(int x, int y, int z, int state, WorldReader world, int slope);
    }

    private final Test[] tests;
    /**
     * Runs parallel to tests: not[i] inverts the result of tests[i].
     */
    private final boolean[] not;
    private final boolean source;
    private final int reach;
    private final boolean slope;

    public BoundRules(EditMask mask, StateSpace states) {
        Objects.requireNonNull(states);
        List<MaskEntry> entries = mask.entries();
        tests = new Test[entries.size()];
        not = new boolean[entries.size()];
        source = mask.side() == MaskSide.SOURCE;
        int reach = 0;
        boolean slope = false;
        for (int i = 0; i < tests.length; i++) {
            MaskRule rule = entries.get(i).rule();
            not[i] = entries.get(i).not();
            tests[i] = switch (rule) {
                case MaskRule.Block b -> inSet(blocks(states, b.block()));
                // The state id is compared directly, with no set needed.
                case MaskRule.State s -> (x, y, z, state, w, sl) -> state == s.state();
                case MaskRule.Tag t -> {
                    BitSet set = new BitSet(states.size());
                    // Walks every state id once and keeps those the state space places in the tag.
                    for (int h = 0; h < states.size(); h++) if (states.inTag(h, t.tag())) set.set(h);
                    yield inSet(set);
                }
                case MaskRule.Height h -> (x, y, z, state, w, sl) -> y >= h.min() && y <= h.max();
                case MaskRule.Slope s -> {
                    slope = true;
                    yield (x, y, z, state, w, sl) -> sl >= s.min() && sl <= s.max();
                }
                case MaskRule.Near n -> {
                    reach = Math.max(reach, n.reach());
                    yield near(blocks(states, n.block()), n.reach());
                }
            };
        }
        // Stays 0 when the mask has no near rule.
        this.reach = reach;
        this.slope = slope;
    }

    /** How far around a cell the rules read, not counting the slope. */
    public int reachWithoutSlope() {
        return reach;
    }

    public boolean usesSlope() {
        return slope;
    }

    /**
     * Whether every entry holds at a cell. A source-side mask reads the cell and its neighbours from
     * {@code source} when one is given, and from {@code world} otherwise.
     */
    public boolean test(int x, int y, int z, int state, WorldReader world, int slope, WorldReader source) {
        WorldReader read = world;
        // With no source reader given, a source-side mask uses the passed state and world as they
        // are.
        if (this.source && source != null) {
            read = source;
            state = source.get(x, y, z);
        }
        for (int i = 0; i < tests.length; i++) {
            // An entry fails when its raw result equals its not flag: a plain entry fails on
            // false, and a negated one fails on true.
            if (tests[i].test(x, y, z, state, read, slope) == not[i]) return false;
        }
        return true;
    }

    private static BitSet blocks(StateSpace states, NamespacedId block) {
        BitSet set = new BitSet(states.size());
        // Collects the state ids whose block id is the given one.
        for (int h = 0; h < states.size(); h++) if (block.equals(states.blockId(h))) set.set(h);
        return set;
    }

    private static Test inSet(BitSet set) {
        // Negative ids are refused before BitSet.get, which throws on a negative index.
        return (x, y, z, state, w, sl) -> state >= 0 && set.get(state);
    }

    private static Test near(BitSet set, int r) {
        return (x, y, z, state, w, sl) -> {
            // top is the highest valid y, one below the exclusive limit.
            int bottom = w.bottomY(), top = w.topYExclusive() - 1;
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    // Cells in unloaded chunks are never read.
                    if (!w.isLoaded((x + dx) >> 4, (z + dz) >> 4)) continue;
                    // The vertical range is clamped to the world's height so no cell outside it is
                    // read.
                    for (int ny = Math.max(bottom, y - r); ny <= Math.min(top, y + r); ny++) {
                        // The centre cell is skipped. With r of 1, up to 26 neighbours are
                        // checked.
                        if ((dx != 0 || dz != 0 || ny != y) && set.get(w.get(x + dx, ny, z + dz))) return true;
                    }
                }
            }
            return false;
        };
    }
}
