/*
 * Compiles edit operations into EditProgram objects and runs them against a FakeWorld with ground
 * at 64. The run helper copies the caller's loop: for each key in sectionOrder it snapshots the
 * world into a before section. It then calls compute with a context holding the write permit, seed
 * and conflict counter, and collects the output into one buffer. Fill, patterns, multi-paste with
 * symmetry and orientation, biome fill and copy ordering are checked, along with cell budgets and
 * the build height.
 */
package dev.mivovex.core.edit;

import static dev.mivovex.core.brush.FakeWorld.*;
import static org.junit.jupiter.api.Assertions.*;

import dev.mivovex.core.BlockPos;
import dev.mivovex.core.Box;
import dev.mivovex.core.NamespacedId;
import dev.mivovex.core.brush.FakeWorld;
import dev.mivovex.core.brush.Symmetry;
import dev.mivovex.core.buffer.BlockBuffer;
import dev.mivovex.core.buffer.SectionBuffer;
import dev.mivovex.core.mask.EditMask;
import dev.mivovex.core.mask.MaskEntry;
import dev.mivovex.core.mask.MaskRule;
import dev.mivovex.core.mask.MaskSide;
import dev.mivovex.core.state.StateSpace;
import dev.mivovex.core.transform.Orientation;
import dev.mivovex.core.transform.Transform;
import dev.mivovex.core.world.WorldReader;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.List;

import org.junit.jupiter.api.Test;

class EditProgramTest {

    /**
     * Matches FakeWorld's bottomY of -64 and exclusive top of 320.
     */
    private static final RegionProgram.Height HEIGHT = new RegionProgram.Height(-64, 320);
    /** A row of three cells along x: stone, air, dirt. */
    private static final SourceBlocks ROW = new SourceBlocks() {
        @Override public BlockPos size() { return new BlockPos(3, 1, 1); }
        @Override public BlockPos anchor() { return BlockPos.ORIGIN; }
        @Override public int state(int x, int y, int z) { return x == 0 ? STONE : x == 1 ? AIR : DIRT; }
    };

    /**
     * The permit's fourth argument is always 0 here. Conflict counts add into the one-element
     * array so the test can read them afterwards.
     */
    private static ComputeContext ctx(FakeWorld w, long seed, CellPredicate may, int[] conflicts) {
        return new ComputeContext() {
            @Override public StateSpace states() { return w; }
            @Override public WorldReader world() { return w; }
            @Override public boolean mayWrite(int x, int y, int z) { return may.test(x, y, z, 0); }
            @Override public long seed() { return seed; }
            @Override public SectionBuffer source(long key) { return null; }
            @Override public void conflicts(int count) { conflicts[0] += count; }
        };
    }

    /** Runs every section against the world and returns what the program wrote. */
    private static BlockBuffer run(EditProgram p, FakeWorld w, CellPredicate may, int[] conflicts) {
        BlockBuffer written = new BlockBuffer();
        for (long key : p.sectionOrder()) {
            // Keys hold section coordinates, and shifting left by 4 gives the block coordinate of
            // the section's minimum corner.
            int bx = BlockBuffer.keyX(key) << 4, by = BlockBuffer.keyY(key) << 4, bz = BlockBuffer.keyZ(key) << 4;
            SectionBuffer before = new SectionBuffer(), out = new SectionBuffer();
            // Index bits are x in 0-3, z in 4-7 and y above. For example, index 257 is local (1,
            // 1, 0).
            for (int i = 0; i < SectionBuffer.CELLS; i++) before.set(i, w.get(bx + (i & 15), by + (i >> 8), bz + (i >> 4 & 15)));
            p.compute(key, before, out, ctx(w, 0, may, conflicts));
            written.put(key, out);
        }
        return written;
    }

    private static EditProgram compile(OpSpec op) {
        // The first limit is the cell budget, and 100,000 is far above any edit here.
        return EditProgram.compile(op, ROW, new FakeWorld(64), HEIGHT, 100_000, 1000);
    }

    private static OpSpec.PasteMany paste(PasteOptions.Into into, Symmetry symmetry, BlockPos... origins) {
        // Every origin gets the identity orientation. The options differ from DEFAULT only in what
        // the paste may overwrite.
        return new OpSpec.PasteMany(new OpSpec.PasteMany.Source(OpSpec.PasteMany.Source.Kind.CLIPBOARD, null),
                java.util.Arrays.stream(origins).map(o -> new OpSpec.PasteMany.Placement(o, Orientation.IDENTITY)).toList(),
                PasteOptions.DEFAULT.withInto(into), symmetry);
    }

    @Test
    void fillWritesThePatternWhereTheMaskAndPermitsAllow() {
        FakeWorld w = new FakeWorld(64);
        CellMask stone = new CellMask(new EditMask(List.of(MaskEntry.of(new MaskRule.Block(new NamespacedId("minecraft:stone")))),
                MaskSide.DESTINATION));
        EditProgram p = compile(new OpSpec.Fill(new Box(new BlockPos(0, 60, 0), new BlockPos(17, 70, 1)),
                new Pattern.Single(SAND), stone));
        // The estimate counts the whole box before any mask: 18 * 11 * 2 = 396.
        assertEquals(18 * 11 * 2, p.estimatedCells());
        // x 0..17 spans two sections, y 60..70 spans the sections for 48-63 and 64-79, and z stays
        // in one. That gives 2 * 2 = 4 sections.
        assertEquals(4, p.sectionOrder().length);
        // The permit refuses column x 5 only.
        BlockBuffer out = run(p, w, (x, y, z, b) -> x != 5, new int[1]);
        assertEquals(SAND, out.get(17, 60, 1));
        assertEquals(SAND, out.get(0, 63, 0));
        assertTrue(out.get(0, 64, 0) < 0, "grass is masked out");
        assertTrue(out.get(0, 65, 0) < 0, "air is masked out");
        assertTrue(out.get(5, 60, 0) < 0, "no permit");
        assertTrue(out.get(18, 60, 0) < 0, "outside the box");
        // Only stone at y 60..63 matches the mask. That is 17 permitted x values * 4 heights * 2
        // rows = 136.
        assertEquals(17 * 4 * 2, out.count());
    }

    @Test
    void fillBudgetsAndBuildHeightAreEnforced() {
        Box tall = new Box(new BlockPos(0, 300, 0), new BlockPos(9, 400, 9));
        OpSpec.Fill fill = new OpSpec.Fill(tall, new Pattern.Single(SAND), CellMask.ANY);
        // y 300..400 is clipped to 300..319, which is 20 layers over 10 by 10 columns.
        assertEquals(10 * 20 * 10, compile(fill).estimatedCells(), "clipped to the build height");
        var e = assertThrows(EditTooLargeException.class,
                () -> EditProgram.compile(fill, null, new FakeWorld(64), HEIGHT, 1999, 1000));
        assertEquals(2000, e.cells());
        // A box starting at 320 lies wholly above the build height and is refused as an argument
        // error, not treated as an empty edit.
        assertThrows(IllegalArgumentException.class, () -> compile(new OpSpec.Fill(
                new Box(new BlockPos(0, 320, 0), new BlockPos(0, 330, 0)), new Pattern.Single(SAND), CellMask.ANY)));
    }

    @Test
    void fillLaysArrangedMixesAndReadsAroundOnlyForSteepness() {
        FakeWorld w = new FakeWorld(64);
        Box box = new Box(new BlockPos(0, 60, 0), new BlockPos(3, 63, 3));
        // With thickness 2, y 60-61 fall in an even layer and take sand, while y 62-63 take the
        // mix.
        var layered = new Pattern.Arranged(Pattern.Arranged.Arrangement.LAYERS,
                List.of(new Pattern.Single(SAND), new Pattern.Weighted(new int[] {DIRT, GRASS}, new int[] {1, 1})), 2);
        EditProgram p = compile(new OpSpec.Fill(box, layered, CellMask.ANY));
        BlockBuffer out = run(p, w, CellPredicate.ALWAYS, new int[1]);
        // With mask ANY and a full permit, all 4 * 4 * 4 = 64 cells are written.
        assertEquals(64, out.count());
        java.util.Set<Integer> mixed = new java.util.HashSet<>();
        for (int x = 0; x < 4; x++) for (int z = 0; z < 4; z++) {
            assertEquals(SAND, out.get(x, 61, z));
            mixed.add(out.get(x, 62, z));
        }
        assertEquals(java.util.Set.of(DIRT, GRASS), mixed);
        long key = p.sectionOrder()[0];
        // Plain layers read no neighbouring columns, but a steepness arrangement asks for some
        // around the section.
        assertEquals(0, p.readColumns(key).length);
        var steep = new Pattern.Arranged(Pattern.Arranged.Arrangement.STEEPNESS, List.of(layered), 1);
        assertTrue(compile(new OpSpec.Fill(box, steep, CellMask.ANY)).readColumns(key).length > 0);
    }

    @Test
    void patternsMixArrangeAndReadSteepness() {
        FakeWorld w = new FakeWorld(64);
        Pattern mix = new Pattern.Weighted(new int[] {STONE, DIRT}, new int[] {1, 3});
        int dirt = 0;
        // Weights 1:3 should give dirt in about 3/4 of 4096 cells, which is 3072, within 200.
        for (int x = 0; x < 64; x++) for (int z = 0; z < 64; z++) if (mix.apply(null, x, 0, z, -1) == DIRT) dirt++;
        assertEquals(3072, dirt, 200);
        ComputeContext seeded = ctx(w, 99, CellPredicate.ALWAYS::test, new int[1]);
        // The same seed and position repeat the pick, so the mix depends only on its inputs.
        assertEquals(mix.apply(seeded, 5, 6, 7, -1), mix.apply(seeded, 5, 6, 7, -1));

        var layers = new Pattern.Arranged(Pattern.Arranged.Arrangement.LAYERS,
                List.of(new Pattern.Single(STONE), new Pattern.Single(DIRT)), 2);
        // Layers alternate every 2 blocks: y 0-1 take the first pattern and y 2-3 the second. y -1
        // falls in the layer below 0, which is the second again.
        assertEquals(STONE, layers.apply(null, 0, 1, 0, -1));
        assertEquals(DIRT, layers.apply(null, 0, 2, 0, -1));
        assertEquals(DIRT, layers.apply(null, 0, -1, 0, -1));

        var steep = new Pattern.Arranged(Pattern.Arranged.Arrangement.STEEPNESS,
                List.of(new Pattern.Single(GRASS), new Pattern.Single(DIRT), new Pattern.Single(STONE)), 2);
        // A three-block stone column beside (0, 64, 0) makes that spot steep, while (5, 64, 5)
        // stays flat.
        for (int y = 65; y <= 67; y++) w.set(1, y, 0, STONE);
        assertTrue(steep.steepness());
        assertEquals(GRASS, steep.apply(ctx(w, 0, CellPredicate.ALWAYS::test, new int[1]), 5, 64, 5, -1));
        assertEquals(DIRT, steep.apply(ctx(w, 0, CellPredicate.ALWAYS::test, new int[1]), 0, 64, 0, -1));
        assertEquals(GRASS, steep.apply(null, 0, 64, 0, -1), "no world reads as flat");
    }

    @Test
    void pasteSkipsSourceAirAndTheLaterPlacementWinsOverlaps() {
        FakeWorld w = new FakeWorld(64);
        // The two copies start two apart, so they share cell x 2.
        EditProgram p = compile(paste(PasteOptions.Into.EVERYTHING, Symmetry.NONE,
                new BlockPos(0, 70, 0), new BlockPos(2, 70, 0)));
        assertEquals(new Box(new BlockPos(0, 70, 0), new BlockPos(4, 70, 0)), p.bounds());
        int[] conflicts = new int[1];
        BlockBuffer out = run(p, w, CellPredicate.ALWAYS, conflicts);
        assertEquals(STONE, out.get(0, 70, 0));
        // The source's air cell at x 1 leaves no write behind.
        assertTrue(out.get(1, 70, 0) < 0, "source air is no write");
        assertEquals(STONE, out.get(2, 70, 0));
        assertEquals(DIRT, out.get(4, 70, 0));
        // x 2 gets dirt from the first copy and stone from the second. The later stone stays, and
        // the overlap counts once.
        assertEquals(1, conflicts[0]);
    }

    @Test
    void pasteIntoExistingAndMirroredImages() {
        FakeWorld w = new FakeWorld(64);
        w.set(2, 70, 0, SAND);
        // EXISTING writes only where the world is not air. Of x 0..2 at y 70 only x 2 holds sand,
        // so only x 2 is written.
        BlockBuffer existing = run(compile(paste(PasteOptions.Into.EXISTING, Symmetry.NONE, new BlockPos(0, 70, 0))),
                w, CellPredicate.ALWAYS, new int[1]);
        assertEquals(1, existing.count());
        assertEquals(DIRT, existing.get(2, 70, 0));

        EditProgram mirrored = compile(paste(PasteOptions.Into.EVERYTHING,
                new Symmetry(Symmetry.Mode.MIRROR_X, 0, 0), new BlockPos(1, 70, 5)));
        BlockBuffer out = run(mirrored, w, CellPredicate.ALWAYS, new int[1]);
        assertEquals(STONE, out.get(1, 70, 5));
        assertEquals(DIRT, out.get(3, 70, 5));
        assertEquals(STONE, out.get(-2, 70, 5));
        assertEquals(DIRT, out.get(-4, 70, 5));
        // The row's air cell is skipped on both sides, which leaves two stones and two dirts.
        assertEquals(4, out.count());

        // A quarter turn lays the row along z; a free turn still lands both blocks.
        var turned = new OpSpec.PasteMany.Placement(new BlockPos(0, 80, 0), Orientation.of(Transform.rotation(1)));
        var free = new OpSpec.PasteMany.Placement(new BlockPos(9, 80, 9), Orientation.free(Transform.IDENTITY, 4500, 0, 0));
        OpSpec.PasteMany two = paste(PasteOptions.Into.EVERYTHING, Symmetry.NONE, BlockPos.ORIGIN);
        out = run(compile(new OpSpec.PasteMany(two.src(), List.of(turned, free), two.options(), Symmetry.NONE)),
                w, CellPredicate.ALWAYS, new int[1]);
        assertEquals(STONE, out.get(0, 80, 0));
        assertEquals(DIRT, out.get(0, 80, 2));
        assertEquals(STONE, out.get(9, 80, 9));
        // Two writes come from each placement. Only the free turn's stone position is checked.
        assertEquals(4, out.count());
    }

    @Test
    void biomeFillCoversEverySymmetryImage() {
        Box box = new Box(new BlockPos(0, 64, 0), new BlockPos(3, 67, 3));
        var fill = new OpSpec.BiomeFill(box, "minecraft:desert", false, new Symmetry(Symmetry.Mode.MIRROR_X, 0, 0));
        EditProgram p = compile(fill);
        // Counted in quarts: the 4-block cube is one quart and its mirror is a second. No block
        // sections are written.
        assertEquals(2, p.estimatedCells());
        assertEquals(0, p.sectionOrder().length);
        var quarts = ((BiomeFillProgram) p).quarts();
        // Quart coordinates are block coordinates divided by 4, so y 64 is quart 16. Mirror
        // parameter 0 sends quart 0 to -1.
        assertTrue(quarts.contains(0, 16, 0) && quarts.contains(-1, 16, 0));
        assertFalse(quarts.contains(0, 17, 0) || quarts.contains(1, 16, 0));
        // A column fill takes every quart of the build height above the box.
        var columns = (BiomeFillProgram) compile(new OpSpec.BiomeFill(box, "minecraft:desert", true, Symmetry.NONE));
        // The build height of 384 blocks is 96 quarts, from quart y -16 to 79.
        assertEquals(96, columns.estimatedCells());
        assertTrue(columns.quarts().contains(0, -16, 0) && columns.quarts().contains(0, 79, 0));
        // An image onto the box itself adds nothing.
        assertEquals(1, OpSymmetry.copies(new OpSpec.BiomeFill(box, "minecraft:desert", false,
                new Symmetry(Symmetry.Mode.MIRROR_X, 4, 0))).size());
    }

    @Test
    void copyGeometryOrdersColumnsAndRefusesOverflow() {
        long[] order = CopySupport.ordered(new LongOpenHashSet(new long[] {
                BlockBuffer.key(1, 0, 0), BlockBuffer.key(0, 5, 0), BlockBuffer.key(0, 0, 1), BlockBuffer.key(0, -1, 0)}));
        // Keys are ordered by x, then z, then y ascending within a column.
        assertArrayEquals(new long[] {BlockBuffer.key(0, -1, 0), BlockBuffer.key(0, 5, 0),
                BlockBuffer.key(0, 0, 1), BlockBuffer.key(1, 0, 0)}, order);
        assertThrows(IllegalArgumentException.class,
                () -> CopySupport.boxAt(Integer.MAX_VALUE - 1L, 0, 0, new BlockPos(3, 1, 1)));
    }
}
