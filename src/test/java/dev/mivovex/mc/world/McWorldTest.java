/*
 * Tests the world adapters against a real level. It covers McStateSpace parsing, property changes,
 * fluid sources and flags, McTile NBT conversion and McTileMatcher comparison. It also writes a
 * section of chunk 0,0 with BlockWriter and reads it back through McWorldReader, the writer's tile
 * lookup and McWorldBiomes. The state helper turns parse's negative handle into a failed assertion
 * that names the text.
 */
package dev.mivovex.mc.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.mivovex.core.buffer.BlockBuffer;
import dev.mivovex.core.buffer.BlockEntityData;
import dev.mivovex.core.buffer.SectionBuffer;
import dev.mivovex.core.state.StateFlags;
import dev.mivovex.server.platform.WriteOptions;

import java.io.IOException;
import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class McWorldTest {

    /**
     * One state space shared by every test, since building it does not depend on any level.
     */
    private static final McStateSpace STATES = McStateSpace.build(true);

    @TempDir
    Path dir;

    /**
     * parse reports text it cannot read with a negative handle, so this fails the test there with
     * the text as the message.
     */
    private static int state(String text) {
        int h = STATES.parse(text);
        assertTrue(h >= 0, text);
        return h;
    }

    @Test
    void statesParseDescribeAndFlag() {
        int stairs = state("minecraft:oak_stairs[facing=east,half=top]");
        // A bare name without namespace or properties gives the block's default state, the same id
        // Block.getId returns.
        assertEquals(Block.getId(Blocks.OAK_STAIRS.defaultBlockState()), STATES.parse("oak_stairs"));
        assertEquals("east", STATES.describe(stairs).get("facing"));
        // withProperty changes one property and keeps the others, so the result equals a parse
        // that lists the same values in another order.
        assertEquals(state("oak_stairs[half=top,facing=west]"), STATES.withProperty(stairs, "facing", "west"));
        assertTrue(STATES.parse("minecraft:nope") < 0);
        assertTrue(STATES.parse("oak_stairs[bogus=1]") < 0);
        // An unknown block, an unknown property and a value the property does not allow all give
        // negative handles.
        assertTrue(STATES.withProperty(stairs, "facing", "up") < 0);

        // level=3 is flowing water. fluidSource maps both it and a waterlogged stair to the plain
        // water source, and gives a negative value for a dry stair.
        int source = state("water"), flowing = state("water[level=3]"), wet = state("oak_stairs[waterlogged=true]");
        // Masking with AIR checks that this one bit is set, whatever other flags air carries.
        assertEquals(StateFlags.AIR, STATES.flags(STATES.air()) & StateFlags.AIR);
        assertTrue(StateFlags.has(STATES.flags(flowing), StateFlags.LIQUID | StateFlags.HOLDS_FLUID));
        assertEquals(source, STATES.fluidSource(flowing));
        assertEquals(source, STATES.fluidSource(wet));
        assertTrue(STATES.fluidSource(stairs) < 0);
        assertTrue(StateFlags.has(STATES.flags(state("oak_door[half=lower]")), StateFlags.LOWER_HALF));
        assertTrue(StateFlags.has(STATES.flags(state("oak_door[half=upper]")), StateFlags.UPPER_HALF));
        assertTrue(StateFlags.has(STATES.flags(state("stone")), StateFlags.GROUND));
        assertTrue(StateFlags.has(STATES.flags(state("chest")), StateFlags.BLOCK_ENTITY));
        assertTrue(STATES.inTag(state("oak_log"), new dev.mivovex.core.NamespacedId("minecraft:logs")));
    }

    @Test
    void tileRoundTripsWithoutPositionAndTrust() throws IOException {
        CompoundTag nbt = new CompoundTag();
        nbt.putString("Text", "hello");
        nbt.putInt("x", 5);
        McTile tile = McTile.of("minecraft:sign", nbt);
        // A tile built from NBT in code is not server-captured, unlike the tile the writer reports
        // further down.
        assertFalse(tile.serverCaptured());
        // A BlockEntityData that is not an McTile and only exposes type and bytes, so McTile.from
        // has to rebuild a tile from them.
        BlockEntityData foreign = new BlockEntityData() {
            public String typeId() { return "minecraft:sign"; }
            public byte[] nbtBytes() { return tile.nbtBytes(); }
            public int estimatedBytes() { return 0; }
            public boolean sameContent(BlockEntityData other) { return false; }
        };
        // The rebuilt NBT keeps Text, gains the id from the type, and drops the position key x.
        CompoundTag back = McTile.from(foreign).copyNbt();
        assertEquals("hello", back.getString("Text"));
        assertEquals("minecraft:sign", back.getString("id"));
        assertFalse(back.contains("x"));
        assertTrue(tile.sameContent(McTile.from(foreign)));
        // The matcher takes registry access from a server on the temp folder.
        McTileMatcher matcher = new McTileMatcher(new MinecraftServer(dir).registryAccess(), STATES);
        CompoundTag ticking = new CompoundTag(), other = new CompoundTag();
        ticking.putString("Lock", "k");
        other.putString("Lock", "j");
        BlockEntityData chest = McTile.of("minecraft:chest", ticking);
        ticking.putInt("TransferCooldown", 3);
        // The second chest's tag differs at least by TransferCooldown, which same ignores. A
        // different Lock value makes them unequal.
        assertTrue(matcher.same(chest, McTile.of("minecraft:chest", ticking)), "timers are ignored");
        assertFalse(matcher.same(chest, McTile.of("minecraft:chest", other)));
        assertFalse(matcher.same(chest, null));
        // A null tile matches only another null.
        assertTrue(matcher.same(null, null));
        BlockEntityData broken = McTile.of("minecraft:sign", nbt);
        // Bytes that do not parse as NBT make from throw IOException rather than return a tile.
        assertThrows(IOException.class, () -> McTile.from(new BlockEntityData() {
            public String typeId() { return broken.typeId(); }
            public byte[] nbtBytes() { return new byte[] {3, 0}; }
            public int estimatedBytes() { return 0; }
            public boolean sameContent(BlockEntityData other) { return false; }
        }));
    }

    @Test
    void writerWritesRecordsAndSkipsUnloaded() {
        ServerLevel world = new MinecraftServer(dir).createLevel("world", Level.OVERWORLD);
        world.getChunk(0, 0);
        // cells holds what to write; replaced is filled by write with what each written cell held
        // before.
        SectionBuffer cells = new SectionBuffer(), replaced = new SectionBuffer();
        int chest = state("chest[facing=east]");
        cells.set(1, 2, 3, chest);
        CompoundTag items = new CompoundTag();
        items.putString("Lock", "key");
        cells.setTile(SectionBuffer.index(1, 2, 3), McTile.of("minecraft:chest", items));
        cells.set(4, 0, 4, STATES.air());
        BlockWriter writer = new BlockWriter(world, STATES, new WriteOptions(false, null), false);
        // Section y -4 covers blocks -64 to -49, so local y 2 is world y -62 and local y 0 is
        // world y -64.
        long key = BlockBuffer.key(0, -4, 0);
        // Both set cells differ from the world, so write reports 2, and replaced receives the dirt
        // and stone they held.
        assertEquals(2, writer.write(key, cells, replaced));
        writer.finish();
        assertEquals(state("dirt"), replaced.get(1, 2, 3));
        assertEquals(state("stone"), replaced.get(4, 0, 4));
        McWorldReader reader = new McWorldReader(world, STATES);
        assertEquals(chest, reader.get(1, -62, 3));
        assertEquals(STATES.air(), reader.get(4, -64, 4));
        // The tile at the chest's cell comes back as a server-captured McTile carrying the Lock
        // written with it; any other kind gives null and fails.
        assertEquals("key", McTile.isServerCaptured(writer.tile(1, -62, 3))
                ? ((McTile) writer.tile(1, -62, 3)).copyNbt().getString("Lock") : null);
        // A second write of the same cells finds nothing different and returns 0.
        assertEquals(0, writer.write(key, cells, null), "unchanged cells are not written again");
        // Section 5,-4,5 lies in chunk 5,5, which was never loaded, so write returns -1 instead of
        // writing.
        assertEquals(-1, writer.write(BlockBuffer.key(5, -4, 5), cells, null));
        // Block 80,80 also lies in chunk 5,5, so the tile lookup gives null.
        assertNull(writer.tile(80, -62, 80));

        // Removes the chest's block entity while leaving the chest block.
        BlockWriter.removeBlockEntityQuietly(world, new BlockPos(1, -62, 3));
        assertNull(world.getChunk(0, 0).getBlockEntity(new BlockPos(1, -62, 3)));

        McWorldBiomes biomes = new McWorldBiomes(world);
        // other is any biome id other than the current one, 1 unless the current one is 1.
        int plains = biomes.get(0, -16, 0), other = plains == 0 ? 1 : 0;
        assertNotNull(biomes.id(other));
        // set returns the previous id, the change is read straight back, and flush reports 1.
        assertEquals(plains, biomes.set(0, -16, 0, other));
        assertEquals(other, biomes.get(0, -16, 0));
        assertEquals(1, biomes.flush());
        // A position outside the loaded chunk reads as -1.
        assertEquals(-1, biomes.get(40, -16, 40));
    }
}
