/*
 * Turns a brush's surface mask into a yes or no for each column. bind() resolves the mask's rules
 * against a state space, on() attaches a world, and test() judges a surface cell by its state and
 * slope. The Any mask binds no rules and always yields the shared pass-all filter, which needs no
 * world.
 */
package dev.mivovex.core.brush;

import dev.mivovex.core.mask.MaskEntry;
import dev.mivovex.core.mask.MaskRule;
import dev.mivovex.core.mask.SurfaceRules;
import dev.mivovex.core.state.StateSpace;
import dev.mivovex.core.world.WorldReader;

import java.util.Objects;

/** Decides per surface column whether a brush may act, given the surface state and slope. */
public final class ColumnFilter {

    /**
     * The shared pass-everything filter, with no rules and no world.
     */
    private static final ColumnFilter ALL = new ColumnFilter(null, null);

    private final SurfaceRules rules;
    private final WorldReader world;

    private ColumnFilter(SurfaceRules rules, WorldReader world) {
        this.rules = rules;
        this.world = world;
    }

    /** A surface mask bound to a state space, to be put on a world. */
    public static final class Bound {
        private final SurfaceRules rules;

        private Bound(SurfaceRules rules) {
            this.rules = rules;
        }

        public ColumnFilter on(WorldReader world) {
            // With no rules the shared ALL is returned and the world may be null; with rules a
            // world is required.
            return rules == null ? ALL : new ColumnFilter(rules, Objects.requireNonNull(world));
        }
    }

    public static Bound bind(SurfaceMask mask, StateSpace states) {
        // Any binds no rules, so its filter passes everything.
        return new Bound(mask instanceof SurfaceMask.Rules r ? SurfaceRules.bind(r.mask(), states) : null);
    }

    /** Whether the mask judges slopes, so a caller must measure them. */
    public static boolean usesSlope(SurfaceMask mask) {
        // Scans the rule entries for a Slope rule; Any has no entries, so a caller can skip
        // measuring slopes for it.
        if (!(mask instanceof SurfaceMask.Rules r)) return false;
        for (MaskEntry e : r.mask().entries()) if (e.rule() instanceof MaskRule.Slope) return true;
        return false;
    }

    public boolean test(int x, int y, int z, int state, int slope) {
        // With no rules every column passes; otherwise the bound rules decide, given the position,
        // the state, the slope and the world.
        return rules == null || rules.test(x, y, z, state, slope, world);
    }
}
