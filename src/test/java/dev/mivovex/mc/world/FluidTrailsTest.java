/*
 * Tests FluidTrails. Its static hooks record which owner placed or spread fluid in a level. An
 * instance bound to the current thread holds those marks, saves them into and loads them from
 * chunk tags, and hands changed cells to a trail callback when ticked. Each test builds a level
 * with chunk 0,0 loaded and installs a fresh instance; the first test saves, reinstalls and
 * reloads marks. The second follows a water flow through eventChange, eventCellChanged and
 * finishEventChanges to the tick, then checks holding still, changes from other causes and
 * forgetting an owner.
 */
package dev.mivovex.mc.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FluidTrailsTest {

    private static final UUID OWNER = UUID.randomUUID();
    private static final BlockState WATER = Blocks.WATER.defaultBlockState();

    @TempDir
    Path dir;

    private FluidTrails trails;

    private ServerLevel world() {
        ServerLevel world = new MinecraftServer(dir).createLevel("world", Level.OVERWORLD);
        world.getChunk(0, 0);
        install();
        return world;
    }

    private void install() {
        // Bound to the test's own thread, the thread every static hook in these tests is called
        // on.
        trails = new FluidTrails(Thread.currentThread());
        trails.install();
    }

    @AfterEach
    void close() {
        if (trails != null) trails.close();
    }

    @Test
    void marksGoThroughTheChunkTagAndCellsGoneToAirAreDropped() {
        ServerLevel world = world();
        // Only water is really set in the world; gone is marked but stays air, which the save must
        // detect.
        BlockPos water = new BlockPos(3, -60, 5), gone = new BlockPos(4, 70, 5);
        world.setBlock(water, WATER, 3);
        FluidTrails.placed(world, water, WATER, OWNER);
        FluidTrails.placed(world, gone, WATER, OWNER);
        CompoundTag data = new CompoundTag();
        FluidTrails.chunkSaved(world, new ChunkPos(0, 0), data, world.getChunk(0, 0));

        // The first instance is closed and a new one installed, so the marks checked below are the
        // ones the new instance took from the tag.
        trails.close();
        install();
        FluidTrails.chunkLoaded(world, new ChunkPos(0, 0), data);
        assertEquals(OWNER, FluidTrails.markOwner(world, water));
        assertNull(FluidTrails.markOwner(world, gone));
        // Only the column at x 3, z 5 is left, because gone at x 4 held air when saved and was
        // dropped.
        assertEquals(1, trails.markedColumns(world).size());
        // Saving again gives the same tag, so the chunk is not rewritten for nothing.
        CompoundTag again = new CompoundTag();
        FluidTrails.chunkSaved(world, new ChunkPos(0, 0), again, world.getChunk(0, 0));
        assertEquals(data, again);
    }

    @Test
    void fluidThatFlowsIsCreditedToItsOwnerAndHandedToTheTrail() {
        ServerLevel world = world();
        BlockPos source = new BlockPos(0, 80, 0), to = new BlockPos(1, 80, 0), beside = new BlockPos(1, 80, 1);
        world.setBlock(source, WATER, 3);
        FluidTrails.placed(world, source, WATER, OWNER);
        List<String> folded = new ArrayList<>();
        // Records each cell handed over as text. add returns true, so the callback returns true !=
        // (x == 1 && z == 1): false only for the cell at 1,80,1, which it refuses.
        trails.trail((owner, w, x, y, z, before, after) -> folded.add(owner + " " + x + "," + y + "," + z + " " + before + ">" + after)
                != (x == 1 && z == 1));

        // the flow to the east, and the cell beside it that the change updates
        FluidTrails.eventChange(world, to, FluidTrails.eventOwner(world, source));
        FluidTrails.eventCellChanged(world, beside);
        world.setBlock(to, WATER, 3);
        world.setBlock(beside, WATER, 3);
        FluidTrails.finishEventChanges();
        assertEquals(OWNER, FluidTrails.markOwner(world, to));
        // Nothing is handed to the trail until tick, even after the event changes are finished.
        assertEquals(0, folded.size());
        trails.tick();
        int air = Block.getId(Blocks.AIR.defaultBlockState()), water = Block.getId(WATER);
        // The before and after values are block ids. Sorting the list keeps the check from
        // depending on the order in which tick hands cells over.
        assertEquals(List.of(OWNER + " 1,80,0 " + air + ">" + water, OWNER + " 1,80,1 " + air + ">" + water),
                folded.stream().sorted().toList());
        // the cell the trail could not take is forgotten
        assertNull(FluidTrails.markOwner(world, beside));

        trails.holdStill(OWNER, true);
        assertTrue(FluidTrails.heldStill(OWNER));
        FluidTrails.changedOtherwise(world, to);
        // After changedOtherwise, the cell is no longer credited to any owner.
        assertNull(FluidTrails.eventOwner(world, to));
        trails.forget(OWNER);
        // forget drops every mark of the owner, including the source placed at the start of the
        // test.
        assertNull(FluidTrails.markOwner(world, source));
    }
}
