package dev.mivovex.core.mask;

import dev.mivovex.core.state.StateSpace;
import dev.mivovex.core.world.WorldReader;

import java.util.Objects;

// Mask matching for single positions read from the world; an off mask
// matches everything.
public final class SurfaceRules {

    private final BoundRules rules;
    private final boolean off;

    private SurfaceRules(EditMask mask, StateSpace states) {
        this.off = mask.isOff();
        // rules stays null when the mask is off. Every method checks off before touching it.
        this.rules = off ? null : new BoundRules(mask, states);
    }

    public static SurfaceRules bind(EditMask mask, StateSpace states) {
        return new SurfaceRules(
                Objects.requireNonNull(mask), Objects.requireNonNull(states));
    }

    // Whether matching reads blocks around each position.
    public boolean readsNeighbours() {
        // An off mask never reads neighbouring blocks. Otherwise a reach above zero means blocks
        // around each position are read.
        return !off && rules.reachWithoutSlope() > 0;
    }

    // Whether matching needs a slope.
    public boolean usesSlope() {
        return !off && rules.usesSlope();
    }

    // Whether the block passes; a negative slope counts as zero.
    public boolean test(int x, int y, int z, int state, int slope, WorldReader world) {
        if (off) {
            return true;
        }
        // Slope is clamped here so the rules never see a negative value.
        return rules.test(x, y, z, state, world, Math.max(0, slope), null);
    }
}
