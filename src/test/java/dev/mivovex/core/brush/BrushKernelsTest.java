/*
 * Runs each brush tool's kernel against FakeWorld, a flat test world with grass on top at the
 * height given (64 here) and stone beneath. spec builds a circular brush with constant falloff and
 * no symmetry. on places a dab on a block's top face. run plans one step through PlannedStep,
 * writes it through w::set and returns the number of cells it covered. Each test then checks
 * column heights and blocks.
 */
package dev.mivovex.core.brush;

import static dev.mivovex.core.brush.FakeWorld.*;
import static org.junit.jupiter.api.Assertions.*;

import dev.mivovex.core.NamespacedId;
import dev.mivovex.core.edit.Pattern;
import dev.mivovex.core.mask.EditMask;
import dev.mivovex.core.mask.MaskEntry;
import dev.mivovex.core.mask.MaskRule;
import dev.mivovex.core.mask.MaskSide;

import java.util.List;

import org.junit.jupiter.api.Test;

class BrushKernelsTest {

    private static BrushSpec spec(BrushTool tool, int r, int strength, Pattern pattern, WeatherSpec weather) {
        return new BrushSpec(tool, r, Shape.CIRCLE, Falloff.CONSTANT, strength, Symmetry.NONE, null,
                SurfaceMask.ANY, pattern, null, weather, null, null);
    }

    /** A dab on the top face of block (x, y - 1, z). */
    private static Dab on(int x, int y, int z) {
        // Dab coordinates are sixteenths of a block: on(0, 65, 0) is Dab(8, 1040, 8), the centre
        // of the top face of the surface block at y = 64.
        return new Dab(16 * x + 8, 16 * y, 16 * z + 8);
    }

    private static int run(BrushSpec s, FakeWorld w, StrokeState st, Dab... dabs) {
        // The same StrokeState passed across calls carries stroke-wide state from one step to the
        // next.
        PlannedStep step = PlannedStep.of(BrushKernels.forTool(s.tool()), s, List.of(dabs), st, w);
        step.runAll(w, w::set);
        return (int) step.cells();
    }

    private static void weather(WeatherSpec.Mode mode, int r, FakeWorld w, Dab dab) {
        run(spec(BrushTool.WEATHER, r, 1, null, new WeatherSpec(mode)), w, new StrokeState(), dab);
    }

    @Test
    void raiseFillsUpAndCapsWithTheSurfaceWithinTheRadius() {
        FakeWorld w = new FakeWorld(64);
        // Strength 3 lifts column (0, 0) from 64 to 67 with grass on top. Radius 1 reaches (1, 0)
        // but not the diagonal (1, 1), which stays at 64.
        run(spec(BrushTool.RAISE, 1, 3, null, null), w, new StrokeState(), on(0, 65, 0));
        assertEquals(GRASS, w.get(0, 67, 0));
        assertEquals(STONE, w.get(0, 66, 0));
        assertEquals(67, w.top(1, 0));
        assertEquals(64, w.top(1, 1));
    }

    @Test
    void lowerCutsAndWaterBesideFlowsIn() {
        FakeWorld w = new FakeWorld(64);
        w.set(1, 64, 0, WATER);
        // Radius 0 cuts only column (0, 0) down by 2 to 62. The water at (1, 64, 0) then fills the
        // hole at 63 and 64.
        run(spec(BrushTool.LOWER, 0, 2, null, null), w, new StrokeState(), on(0, 65, 0));
        assertEquals(GRASS, w.get(0, 62, 0));
        assertEquals(WATER, w.get(0, 63, 0));
        assertEquals(WATER, w.get(0, 64, 0));
        assertEquals(64, w.top(0, 1));
    }

    @Test
    void smoothLevelsASpike() {
        FakeWorld w = new FakeWorld(64);
        // A spike of stone at 64..69 with grass at 70 sits six blocks above the flat ground;
        // strength 16 levels it back to 64.
        for (int y = 64; y < 70; y++) w.set(0, y, 0, STONE);
        w.set(0, 70, 0, GRASS);
        run(spec(BrushTool.SMOOTH, 0, 16, null, null), w, new StrokeState(), on(0, 71, 0));
        assertEquals(64, w.top(0, 0));
        assertEquals(GRASS, w.get(0, 64, 0));
    }

    @Test
    void flattenKeepsThePlaneOfTheStrokesFirstDab() {
        FakeWorld w = new FakeWorld(64);
        for (int y = 64; y <= 70; y++) w.set(3, y, 0, STONE);
        StrokeState st = new StrokeState();
        BrushSpec s = spec(BrushTool.FLATTEN, 0, 16, null, null);
        // The first dab, on flat ground, changes 0 cells but records the plane at 64 in st. The
        // second dab then cuts the pillar at x = 3 back down to that plane.
        assertEquals(0, run(s, w, st, on(0, 65, 0)));
        run(s, w, st, on(3, 71, 0));
        assertEquals(64, w.top(3, 0));
    }

    @Test
    void paintLaysThePatternDownToItsDepthOverGroundOnly() {
        FakeWorld w = new FakeWorld(64);
        // Water replaces the stone under the grass of column (2, 0), so a depth of 2 reaches water
        // there.
        w.set(2, 63, 0, WATER);
        run(spec(BrushTool.PAINT, 2, 2, new Pattern.Single(SAND), null), w, new StrokeState(), on(0, 65, 0));
        assertEquals(SAND, w.get(0, 64, 0));
        assertEquals(SAND, w.get(0, 63, 0));
        assertEquals(STONE, w.get(0, 62, 0));
        assertEquals(WATER, w.get(2, 63, 0));
        // (2, 0, 2) lies sqrt(8) from the centre, beyond the radius-2 circle, so it keeps its
        // grass.
        assertEquals(GRASS, w.get(2, 64, 2));
    }

    @Test
    void paletteMixesTheSurfacesUnderTheBrush() {
        FakeWorld w = new FakeWorld(64);
        // Sand fills columns x = -3..-1 and grass the rest; mixing must carry some sand to x >= 0
        // and bring in nothing else.
        for (int x = -3; x < 0; x++) for (int z = -3; z <= 3; z++) w.set(x, 64, z, SAND);
        run(spec(BrushTool.PALETTE, 3, 1, null, null), w, new StrokeState(), on(0, 65, 0));
        int sandOnGrassSide = 0;
        for (int x = -3; x <= 3; x++) {
            for (int z = -3; z <= 3; z++) {
                int s = w.get(x, 64, z);
                assertTrue(s == SAND || s == GRASS);
                if (x >= 0 && s == SAND) sandOnGrassSide++;
            }
        }
        assertTrue(sandOnGrassSide > 0);
    }

    @Test
    void surfaceMaskLimitsTerrainToTheColumnsItAccepts() {
        FakeWorld w = new FakeWorld(64);
        w.set(1, 64, 0, SAND);
        SurfaceMask sandOnly = new SurfaceMask.Rules(new EditMask(
                List.of(MaskEntry.of(new MaskRule.Block(new NamespacedId("minecraft:sand")))), MaskSide.DESTINATION));
        BrushSpec s = new BrushSpec(BrushTool.PAINT, 2, Shape.SQUARE, Falloff.CONSTANT, 1, Symmetry.NONE, null,
                sandOnly, new Pattern.Single(DIRT), null, null, null, null);
        run(s, w, new StrokeState(), on(0, 65, 0));
        assertEquals(DIRT, w.get(1, 64, 0));
        assertEquals(GRASS, w.get(0, 64, 0));
        assertEquals(GRASS, w.get(1, 64, 1));
    }

    @Test
    void shapeStampsABallOfTheRadius() {
        FakeWorld w = new FakeWorld(64);
        BrushSpec s = spec(BrushTool.SHAPE, 1, 1, new Pattern.Single(DIRT), null);
        // y = 16 * 100 + 8 is the centre of block 100, and a radius-1 ball holds that block and
        // its six face neighbours, 7 cells. The edge neighbour (1, 101, 0) lies outside the ball.
        assertEquals(7, run(s, w, new StrokeState(), new Dab(8, 16 * 100 + 8, 8)));
        assertEquals(DIRT, w.get(0, 101, 0));
        assertEquals(AIR, w.get(1, 101, 0));
    }

    @Test
    void weatherErodesExposedBlocksAndFillsPits() {
        FakeWorld w = new FakeWorld(64);
        // A stone bump sits at (0, 65, 0) and a pit at (4, 64, 0); eroding takes the bump but
        // leaves level ground, and filling closes the pit without building above it.
        w.set(0, 65, 0, STONE);
        w.set(4, 64, 0, AIR);
        weather(WeatherSpec.Mode.ERODE, 2, w, on(0, 66, 0));
        assertEquals(AIR, w.get(0, 65, 0));
        assertEquals(GRASS, w.get(1, 64, 0));
        weather(WeatherSpec.Mode.FILL_IN, 2, w, on(4, 65, 0));
        assertEquals(GRASS, w.get(4, 64, 0));
        assertEquals(AIR, w.get(4, 65, 1));
    }

    @Test
    void heightmapStampLiftsItsFootprintAndTheMaskCutsCells() {
        FakeWorld w = new FakeWorld(64);
        byte[] full = new byte[9];
        // (byte) 255 is -1 as a signed Java byte; all nine entries hold it.
        java.util.Arrays.fill(full, (byte) 255);
        BrushSpec s = new BrushSpec(BrushTool.HEIGHTMAP, 1, Shape.SQUARE, Falloff.CONSTANT, 1, Symmetry.NONE, null,
                SurfaceMask.ANY, null, null, null, new HeightmapSpec(3, full, 2, false), null);
        PlannedStep.Planner planner = PlannedStep.planner(BrushKernels.forTool(BrushTool.HEIGHTMAP), s,
                List.of(on(0, 65, 0)), new StrokeState(), w, (x, y, z) -> x != 1);
        // An unbounded budget lets planning finish in this one call.
        assertTrue(planner.advance(Long.MAX_VALUE));
        planner.step().runAll(w, w::set);
        // Column (-1, -1) is lifted from 64 to 66, while column (1, 0), refused by the judge,
        // stays at 64.
        assertEquals(66, w.top(-1, -1));
        assertEquals(GRASS, w.get(0, 66, 0));
        assertEquals(64, w.top(1, 0));
    }

    @Test
    void biomeBrushStampsTheQuartsInsideItsBallThatTheJudgeAccepts() {
        FakeWorld w = new FakeWorld(64);
        BrushSpec s = new BrushSpec(BrushTool.BIOME, 4, Shape.CIRCLE, Falloff.CONSTANT, 1, Symmetry.NONE, null,
                SurfaceMask.ANY, null, null, null, null, new BiomeSpec("minecraft:desert", false));
        java.util.Set<List<Integer>> quarts = new java.util.HashSet<>();
        // Any block write fails the test, so the biome brush may only write biomes.
        CellSink sink = new CellSink() {
            @Override public void set(int x, int y, int z, int handle) { fail(); }
            @Override public void biome(int qx, int qy, int qz, String id) { quarts.add(List.of(qx, qy, qz)); }
        };
        ((dev.mivovex.core.mask.MaskedKernel.Grouped) BrushKernels.forTool(BrushTool.BIOME))
                .applyStep(s, List.of(on(0, 65, 0)), new StrokeState(), w, sink, (x, y, z) -> x >= 0);
        // The dab is at y = 65, so 65 >> 2 = 16; quart 15 covers y 60..63. Both lie within the
        // radius-4 ball.
        assertTrue(quarts.contains(List.of(0, 16, 0)));
        assertTrue(quarts.contains(List.of(0, 15, 0)));
        // Quart -1 lies inside the ball but the judge refuses it; quart 2 lies outside.
        assertFalse(quarts.contains(List.of(-1, 16, 0)));
        assertFalse(quarts.contains(List.of(2, 16, 0)));
    }

    @Test
    void badStepsAndSpecsAreRefused() {
        FakeWorld w = new FakeWorld(64);
        BrushSpec raise = spec(BrushTool.RAISE, 1, 1, null, null);
        Dab d = on(0, 65, 0);
        // The first three cases are a step of five dabs, a dab at x = 40,000,000 and one at y =
        // 2100; each is refused when the step is planned.
        assertThrows(IllegalArgumentException.class, () -> run(raise, w, new StrokeState(), d, d, d, d, d));
        assertThrows(IllegalArgumentException.class, () -> run(raise, w, new StrokeState(), on(40_000_000, 65, 0)));
        assertThrows(IllegalArgumentException.class, () -> run(raise, w, new StrokeState(), on(0, 2100, 0)));
        // Both specs are refused when built: PAINT without a pattern and SHAPE with radius 40.
        assertThrows(IllegalArgumentException.class, () -> spec(BrushTool.PAINT, 1, 1, null, null));
        assertThrows(IllegalArgumentException.class, () -> spec(BrushTool.SHAPE, 40, 1, new Pattern.Single(1), null));
    }
}
