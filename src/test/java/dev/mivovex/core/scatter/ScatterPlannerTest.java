/*
 * Tests ScatterPlanner, which goes over every column of a 10 by 10 area with a seed, runs each
 * rule's candidates through its checks, and returns placements plus a per-rule count of why
 * candidates ended. plan takes the world, a survival check, a work budget and a stop signal. Here
 * the stop signal is always false except in the expiry test. The tests cover ground placement and
 * spacing, each ending reason, and the budget, expiry and size limits.
 */
package dev.mivovex.core.scatter;

import static org.junit.jupiter.api.Assertions.*;

import dev.mivovex.core.BlockPos;
import dev.mivovex.core.Box;
import dev.mivovex.core.brush.FakeWorld;

import java.util.List;

import org.junit.jupiter.api.Test;

class ScatterPlannerTest {

    private static final Box AREA = new Box(new BlockPos(0, 0, 0), new BlockPos(9, 0, 9));
    private final FakeWorld world = new FakeWorld(64);

    /**
     * The rule's only state is FakeWorld.PLANT and it has no feature. The substrate, spacing and
     * count limit vary per test, and a spacing or count limit of 0 is used where neither should
     * bite.
     */
    private static ScatterPlanner.Rule plants(int spacing, int countLimit, int... substrate) {
        return new ScatterPlanner.Rule(new int[] {FakeWorld.PLANT}, null, 1, -64, 319, 1, substrate,
                spacing, countLimit, true, 0, 0);
    }

    /**
     * work caps the planning effort, and the stop supplier always answers false.
     */
    private ScatterPlanner.Plan plan(List<ScatterPlanner.Rule> rules, ScatterPlanner.SurvivalCheck survival, long work) {
        return new ScatterPlanner(AREA, 42, rules).plan(world, survival, null, work, () -> false);
    }

    @Test
    void placesOnTheGroundAndSpacesItemsOut() {
        // With no spacing and no limit, each of the 100 columns gets a plant at y 65, on top of
        // the ground.
        var all = plan(List.of(plants(0, 0)), (x, y, z, s) -> true, 1000);
        assertEquals(100, all.placements().size());
        assertTrue(all.placements().stream().allMatch(p -> p.y() == 65 && p.state() == FakeWorld.PLANT));

        var spaced = plan(List.of(plants(3, 0)), (x, y, z, s) -> true, 1000);
        var items = spaced.placements();
        for (var a : items) for (var b : items) {
            if (a != b) assertTrue(Math.hypot(a.x() - b.x(), a.z() - b.z()) >= 3);
        }
        // Every column dropped for spacing is counted under rule 0, so placements plus SPACING
        // make 100.
        assertEquals(100 - items.size(), spaced.count(0, Outcome.SPACING));
        // The same seed and rules give the same placements in the same order.
        assertEquals(items, plan(List.of(plants(3, 0)), (x, y, z, s) -> true, 1000).placements());
    }

    @Test
    void eachRuleEndsCandidatesWithTheirOutcome() {
        // Water above the ground at (2,2), sand at (5,5) and air below the surface at (7,7) each
        // spoil one column for the plant rule.
        world.set(2, 65, 2, FakeWorld.WATER);
        world.set(5, 64, 5, FakeWorld.SAND);
        world.set(7, 63, 7, FakeWorld.AIR);
        var feature = FeatureCatalog.find("oak");
        var tree = new ScatterPlanner.Rule(new int[0], feature, 1, -64, 319, 1, new int[0], 0, 1, false, 2, 8);
        // The tree rule's count limit of 1 ends the other 99 columns with COUNT_LIMIT. The plant
        // rule needs GRASS beneath it, and the survival check rejects only x 9.
        var plan = plan(List.of(tree, plants(0, 0, FakeWorld.GRASS)), (x, y, z, s) -> x != 9, 1000);
        assertEquals(99, plan.count(0, Outcome.COUNT_LIMIT));
        var oak = plan.placements().get(0);
        // A feature placement carries state -1 rather than a block state.
        assertEquals(-1, oak.state());
        // The plants keep out of the tree's 5 by 5 footprint, off the sand, water, ledge and x = 9.
        assertEquals(3, plan.count(1, Outcome.WATER) + plan.count(1, Outcome.SUPPORT) + plan.count(1, Outcome.SUBSTRATE));
        // Skips the three spoiled diagonal columns, then counts the oak's footprint before x 9, so
        // a column in both is counted as a collision.
        long collide = 0, dead = 0;
        for (int x = 0; x < 10; x++) for (int z = 0; z < 10; z++) {
            if (x == z && (x == 2 || x == 5 || x == 7)) continue;
            if (Math.abs(x - oak.x()) <= 2 && Math.abs(z - oak.z()) <= 2) collide++;
            else if (x == 9) dead++;
        }
        assertEquals(collide, plan.count(1, Outcome.COLLISION));
        assertEquals(dead, plan.count(1, Outcome.SURVIVAL));
        assertTrue(plan.placements().stream().noneMatch(p -> p.x() == 9));
        // Of the 100 columns, 3 are spoiled, and collisions and failed survival drop out. The rest
        // hold plants, and the one remaining placement is the oak.
        assertEquals(97 - collide - dead, plan.placements().size() - 1);
    }

    @Test
    void limitsStopThePlanning() {
        // A budget of 5 stops planning early, leaving more than 90 candidates ended with BUDGET. A
        // null survival check is accepted.
        var starved = plan(List.of(plants(0, 0)), null, 5);
        assertTrue(starved.count(0, Outcome.BUDGET) > 90);
        // The stop signal is true from the start, so all 100 candidates end with WORK_LIMIT.
        var expired = new ScatterPlanner(AREA, 1, List.of(plants(0, 0))).plan(world, null, null, 1000, () -> true);
        assertEquals(100, expired.count(0, Outcome.WORK_LIMIT));
        // An area of 4097 by 4097 is refused, as is a rule that gives both states and a feature.
        assertThrows(IllegalArgumentException.class, () -> new ScatterPlanner(
                new Box(new BlockPos(0, 0, 0), new BlockPos(4096, 0, 4096)), 0, List.of()));
        assertThrows(IllegalArgumentException.class, () -> new ScatterPlanner.Rule(
                new int[] {1}, FeatureCatalog.find("oak"), 1, 0, 0, 0, new int[0], 0, 0, false, 0, 0));
    }
}
