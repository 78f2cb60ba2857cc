/*
 * Checks BoundRules and SurfaceRules, which pair an EditMask with a world and decide whether a
 * block position passes every entry. The helpers bind a mask to the shared FakeWorld W and test a
 * position against W's own block there, with no source world. The tests cover how entries combine
 * and invert, slope limits, the neighbour reach of Near rules, and which world a SOURCE-side mask
 * reads.
 */
package dev.mivovex.core.mask;

import static dev.mivovex.core.brush.FakeWorld.*;
import static org.junit.jupiter.api.Assertions.*;

import dev.mivovex.core.NamespacedId;
import dev.mivovex.core.brush.FakeWorld;

import java.util.List;

import org.junit.jupiter.api.Test;

class BoundRulesTest {

    private static final FakeWorld W = new FakeWorld(64);

    /**
     * Wraps the entries in an EditMask on the chosen side and binds it to W, so every test reads
     * the same fake world.
     */
    private static BoundRules bind(MaskSide side, MaskEntry... entries) {
        return new BoundRules(new EditMask(List.of(entries), side), W);
    }

    /**
     * Hands W's own block at the position in as the tested state and passes null as the source
     * world, so only destination reads can happen.
     */
    private static boolean at(BoundRules r, int x, int y, int z, int slope) {
        return r.test(x, y, z, W.get(x, y, z), W, slope, null);
    }

    @Test
    void entriesMustAllHoldAndNotInverts() {
        BoundRules dirt = bind(MaskSide.DESTINATION, MaskEntry.of(new MaskRule.Tag(new NamespacedId("minecraft:dirt"))));
        assertTrue(at(dirt, 0, 64, 0, 0));
        assertFalse(at(dirt, 0, 63, 0, 0));
        // The first entry is a Block rule with its invert flag set, and the second a Height rule
        // of -64 to 64. The expectations show that y 64 passes, y 63 fails the negated stone rule,
        // and y 65 fails the height bound, so every entry must hold.
        BoundRules notStoneLow = bind(MaskSide.DESTINATION,
                new MaskEntry(new MaskRule.Block(new NamespacedId("minecraft:stone")), true),
                MaskEntry.of(new MaskRule.Height(-64, 64)));
        assertTrue(at(notStoneLow, 0, 64, 0, 0));
        assertFalse(at(notStoneLow, 0, 63, 0, 0));
        assertFalse(at(notStoneLow, 0, 65, 0, 0));
        // The State rule compares against the state passed in, here AIR at y 0, rather than
        // reading the world.
        assertTrue(bind(MaskSide.DESTINATION, MaskEntry.of(new MaskRule.State(AIR))).test(0, 0, 0, AIR, W, 0, null));
    }

    @Test
    void slopeRulesSeeTheSlopeAndNegativeCountsAsFlat() {
        EditMask mask = new EditMask(List.of(MaskEntry.of(new MaskRule.Slope(0, 2))), MaskSide.DESTINATION);
        SurfaceRules rules = SurfaceRules.bind(mask, W);
        assertTrue(rules.usesSlope());
        assertFalse(rules.readsNeighbours());
        // A slope of -5 passes the 0..2 range, so a negative slope is read as flat, while 3 falls
        // outside the range.
        assertTrue(rules.test(0, 64, 0, GRASS, -5, W));
        assertFalse(rules.test(0, 64, 0, GRASS, 3, W));
        // Rules bound from EditMask.OFF accept any slope, even 99.
        assertTrue(SurfaceRules.bind(EditMask.OFF, W).test(0, 64, 0, GRASS, 99, W));
    }

    @Test
    void nearReadsNeighboursWithinItsReach() {
        FakeWorld w = new FakeWorld(64);
        w.set(2, 64, 0, WATER);
        // With water at (2,64,0) and a reach of 1, the cell (1,65,0), one step off in both x and
        // y, counts as near. The cell (0,64,0), two steps away, does not, and neither does the
        // water cell itself.
        BoundRules r = new BoundRules(new EditMask(List.of(MaskEntry.of(
                new MaskRule.Near(new NamespacedId("minecraft:water"), 1))), MaskSide.DESTINATION), w);
        assertEquals(1, r.reachWithoutSlope());
        assertTrue(r.test(1, 65, 0, AIR, w, 0, null));
        assertFalse(r.test(0, 64, 0, GRASS, w, 0, null));
        assertFalse(r.test(2, 64, 0, WATER, w, 0, null));
        // Near refuses a reach of 9 at construction.
        assertThrows(IllegalArgumentException.class, () -> new MaskRule.Near(new NamespacedId("minecraft:water"), 9));
    }

    @Test
    void aSourceMaskReadsTheSourceWhenGiven() {
        FakeWorld source = new FakeWorld(10);
        // When a source world is given, a SOURCE mask tests the source's block, which the test
        // expects to be air, even though GRASS is passed in. Without a source the mask fails, and
        // a DESTINATION mask ignores the source and sees GRASS.
        BoundRules air = bind(MaskSide.SOURCE, MaskEntry.of(new MaskRule.State(AIR)));
        assertTrue(air.test(0, 64, 0, GRASS, W, 0, source));
        assertFalse(air.test(0, 64, 0, GRASS, W, 0, null));
        assertFalse(bind(MaskSide.DESTINATION, MaskEntry.of(new MaskRule.State(AIR))).test(0, 64, 0, GRASS, W, 0, source));
    }
}
