/*
 * Runs each generator kernel once over flat terrain. The output is rendered as sorted
 * "x,y,z=state" text and compared with hand-worked results. States print as numbers: 1 is STONE, 2
 * is GRASS and 6 is DIRT. Each kernel gets a cell budget of 1000 and the -64..320 build height.
 */
package dev.mivovex.core.generate;

import dev.mivovex.core.BlockPos;
import dev.mivovex.core.Box;
import dev.mivovex.core.brush.FakeWorld;
import dev.mivovex.core.edit.Pattern;
import dev.mivovex.core.path.PathKind;

import java.util.List;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

import static dev.mivovex.core.brush.FakeWorld.AIR;
import static dev.mivovex.core.brush.FakeWorld.DIRT;
import static dev.mivovex.core.brush.FakeWorld.GRASS;
import static dev.mivovex.core.brush.FakeWorld.STONE;
import static org.junit.jupiter.api.Assertions.assertEquals;

/** Each editor generator makes its cells from a spec, over a flat world with grass at y 0. */
class KernelsTest {

    private static final FakeWorld W = new FakeWorld(0);

    /** The cells as sorted "x,y,z=state" text. */
    private static String cells(GeneratedSource source) {
        // TreeSet sorts as text, so the expected strings are written in that order rather than
        // numerically.
        TreeSet<String> out = new TreeSet<>();
        source.forEach((x, y, z, state) -> out.add(x + "," + y + "," + z + "=" + state));
        return String.join(" ", out);
    }

    private static FaceCells face(int axis, int[] xs, int[] ys, int[] zs) {
        int[] states = new int[xs.length];
        java.util.Arrays.fill(states, STONE);
        // Every face cell is stone, and the second argument is kept at 1 for all faces.
        return new FaceCells(axis, 1, xs, ys, zs, states);
    }

    @Test
    void smartSurfaceLaysTheOutlinedSquare() {
        var shape = new SmartSurfaceKernel.Shape(List.of(new BlockPos(0, 5, 0), new BlockPos(4, 5, 0),
                new BlockPos(4, 5, 4), new BlockPos(0, 5, 4)), List.of(), false);
        var source = SmartSurfaceKernel.generate(SmartSurfaceKernel.surface(shape),
                SmartSurfaceKernel.Fill.of(new Pattern.Single(STONE)), null, -64, 320, 1000).source();
        // The 5 by 5 outline is filled including its edges, giving 25 cells.
        assertEquals(25, source.cells());
        assertEquals(STONE, source.get(2, 5, 2));
        assertEquals(STONE, source.get(4, 5, 4));
    }

    @Test
    void pathAndSweepFollowTheirPoints() {
        var path = new PathExtrudeKernel.Spec(face(0, new int[] {0}, new int[] {0}, new int[] {0}),
                List.of(new BlockPos(5, 0, 0)), PathKind.STRAIGHT, 0, false);
        // The expected result holds x 1 to 5 but not the face's own cell at x 0.
        assertEquals("1,0,0=1 2,0,0=1 3,0,0=1 4,0,0=1 5,0,0=1", cells(PathExtrudeKernel.generate(path, W, 1000, -64, 320).source()));
        // a profile stands on its path
        var sweep = new SweepKernel.Spec(new SweepKernel.Profile(new int[] {0}, new int[] {0}, new int[] {0}, new int[] {STONE}),
                List.of(new BlockPos(0, 0, 0), new BlockPos(0, 0, 4)), PathKind.STRAIGHT, 0, false);
        // The profile sits one above the path, at y 1, and covers z 0..4 including the start.
        assertEquals("0,1,0=1 0,1,1=1 0,1,2=1 0,1,3=1 0,1,4=1", cells(SweepKernel.generate(sweep, W, 1000, -64, 320).source()));
    }

    @Test
    void taperNarrowsToItsTip() {
        // A 3 by 3 face lying in the y 0 plane.
        var square = face(1, new int[] {0, 1, 2, 0, 1, 2, 0, 1, 2}, new int[9], new int[] {0, 0, 0, 1, 1, 1, 2, 2, 2});
        var source = TaperKernel.generate(new TaperKernel.Spec(square, new BlockPos(1, 3, 1), TaperKernel.Curve.STRAIGHT),
                W, 1000, -64, 320).source();
        // The taper ends in the single column at x 1, z 1, at y 2 and 3.
        assertEquals("1,2,1=1 1,3,1=1", cells(source).substring(cells(source).indexOf("1,2,1")));
        assertEquals(6, source.cells());
    }

    @Test
    void heightmapRaisesAColumnToItsByte() {
        var spec = new HeightmapAreaKernel.Spec(new Box(new BlockPos(0, 0, 0), new BlockPos(1, 0, 0)), 0, 4, new byte[] {0, (byte) 255});
        int[] range = HeightmapAreaKernel.range(spec, -64, 320);
        // capture reads each column's existing surface within the band that range computes from
        // the spec.
        var result = HeightmapAreaKernel.generate(spec, (x, z) -> HeightmapAreaKernel.capture(W, x, z, range[0], range[1], 0), W, -64, 320, 1000);
        // the column at byte 0 stays at its ground; the one at 255 grows to y 4 with grass on top
        assertEquals("1,0,0=1 1,1,0=1 1,2,0=1 1,3,0=1 1,4,0=" + GRASS, cells(result.source()));
    }

    @Test
    void groundFillReachesDownToTheGround() {
        var one = GeneratedSource.builder(10);
        one.set(0, 4, 0, STONE);
        GeneratedSource body = one.build();
        // Each column below the body's lowest cells is filled down to the ground with the filler's
        // state, here dirt. 100 is the budget and -64 the floor.
        var filled = GroundFill.extend(body, GroundFill.lowest(body), SurfaceReader.of(W), (x, y, z, carried) -> DIRT, 100, -64);
        // The grass at y 0 is the ground and is left alone, so y 1..3 under the stone get dirt.
        assertEquals("0,1,0=6 0,2,0=6 0,3,0=6 0,4,0=1", cells(filled));
    }

    @Test
    void slopeStepsTurnTheStepsOfARamp() {
        var ramp = GeneratedSource.builder(10);
        // A ramp along x at (x, y) pairs (0,0), (1,0), (1,1), (2,1) and (2,2).
        for (int[] c : new int[][] {{0, 0}, {1, 0}, {1, 1}, {2, 1}, {2, 2}}) ramp.set(c[0], c[1], 0, STONE);
        // Stairs report 101 for the top half and 100 for the bottom, and slabs report 200, so the
        // output shows which variant each cell took.
        var steps = SlopeSteps.apply(ramp.build(), (x, y, z) -> SlopeSteps.AXIS_X, new SlopeSteps.Variants() {
            @Override public int stairs(int base, String facing, String half) { return half.equals("top") ? 101 : 100; }
            @Override public int slab(int base, String half) { return 200; }
        }, AIR);
        assertEquals(2, steps.stepped());
        // Only x 1 is turned: y 0 becomes a top stair and y 1 a bottom stair. No slab is used.
        assertEquals("0,0,0=1 1,0,0=101 1,1,0=100 2,1,0=1 2,2,0=1", cells(steps.source()));
    }

    @Test
    void rotationShowcaseBuildsTheCottageGrid() {
        var cells = RotationShowcase.cells();
        assertEquals(332, cells.size());
        assertEquals(RotationShowcase.SIZE_X * RotationShowcase.SIZE_Z, cells.stream().filter(c -> c.y() == 0).count());
        // placement(3, 2) at (54, 0, 36) is 18 blocks per step in both x and z.
        assertEquals(new BlockPos(54, 0, 36), RotationShowcase.placement(3, 2));
    }
}
