/*
 * Round-trips a schematic through write and read, then reads a hand-built older-format compound.
 * Both checks cover block states, block entities, entities and biomes, and confirm the data-fix
 * hook is applied to what was read. Reading throws IOException for the same bytes under a lower
 * last argument, and for a compound whose block data is too short.
 */
package dev.mivovex.server.engine.impl;

import static dev.mivovex.core.brush.FakeWorld.GRASS;
import static dev.mivovex.core.brush.FakeWorld.SAND;
import static dev.mivovex.core.brush.FakeWorld.STONE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.mivovex.core.BlockPos;
import dev.mivovex.core.biome.BiomeGrid;
import dev.mivovex.core.brush.FakeWorld;
import dev.mivovex.core.buffer.BlockEntityData;
import dev.mivovex.core.entity.EntitySnapshot;
import dev.mivovex.core.nbt.NbtCompound;
import dev.mivovex.core.nbt.NbtIo;
import dev.mivovex.core.nbt.NbtLimits;
import dev.mivovex.server.library.DataFixHook;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.Test;

class SchematicTest {

    /** Data version 100 named sand {@code old_sand}; upgraded block entities are marked. */
    static final DataFixHook FIX = new DataFixHook() {
        @Override public int dataVersion() { return 200; }
        @Override public String state(String state, int from) { return state.replace("old_sand", "sand"); }
        // Copies before adding, so the compound passed in stays unchanged, and records from, which
        // the test later sees as 100.
        @Override public NbtCompound blockEntity(String typeId, NbtCompound data, int from) { return data.copy().put("fixed", from); }
    };

    final FakeWorld space = new FakeWorld(10);

    @Test
    void aFileReadsBackAsWrittenAndAnOlderOneIsUpgraded() throws IOException {
        var tiles = new Int2ObjectOpenHashMap<BlockEntityData>();
        tiles.put(0, new Schematic.Tile("minecraft:chest", NbtIo.toBytes(new NbtCompound().put("Lock", "k"))));
        BiomeGrid desert = BiomeGrid.builder(new BlockPos(0, 0, 0), new BlockPos(2, 2, 1)).set(0, 0, 0, "minecraft:desert").build();
        byte[] invisible = NbtIo.toBytes(new NbtCompound().put("Invisible", (byte) 1));
        // States run x first, then y: indexes 0 to 3 are (0,0,0), (1,0,0), (0,1,0) and (1,1,0),
        // and the -1 at (0,1,0) reads back as -1.
        Schematic body = new Schematic(new BlockPos(2, 2, 1), new BlockPos(1, 0, 0), new int[] {STONE, SAND, -1, GRASS}, tiles,
                List.of(new EntitySnapshot("minecraft:armor_stand", 1.5, 0, 0.5, 90, 0, null, invisible, true)), desert);
        byte[] file = body.write(space, 200);
        Schematic read = Schematic.read(file, space, FIX, 100);
        assertEquals(new BlockPos(2, 2, 1), read.size());
        assertEquals(new BlockPos(1, 0, 0), read.anchor());
        assertEquals(List.of(STONE, SAND, -1, GRASS), List.of(read.state(0, 0, 0), read.state(1, 0, 0), read.state(0, 1, 0), read.state(1, 1, 0)));
        assertTrue(body.tile(0, 0, 0).sameContent(read.tile(0, 0, 0)));
        // The armor stand's final flag is true when written and false when read back, so that flag
        // does not survive the file.
        assertEquals(List.of(new EntitySnapshot("minecraft:armor_stand", 1.5, 0, 0.5, 90, 0, null, invisible, false)), read.entities());
        assertEquals(desert, read.biomes());
        assertThrows(IOException.class, () -> Schematic.read(file, space, FIX, 3));

        // The palette maps old_sand to 0 and stone to 1, and BlockData {0, 1} fills the 2 × 1 × 1
        // volume, so x 0 holds old_sand before fixing.
        NbtCompound v2 = new NbtCompound().put("Version", 2).put("DataVersion", 100).put("Width", (short) 2)
                .put("Height", (short) 1).put("Length", (short) 1)
                .put("Palette", new NbtCompound().put("minecraft:old_sand", 0).put("minecraft:stone", 1))
                .put("BlockData", new byte[] {0, 1})
                .put("BlockEntities", List.of(new NbtCompound().put("Pos", new int[] {1, 0, 0}).put("Id", "minecraft:chest").put("Lock", "k")));
        Schematic old = Schematic.read(NbtIo.toBytes(v2), space, FIX, 100);
        assertEquals(List.of(SAND, STONE), List.of(old.state(0, 0, 0), old.state(1, 0, 0)));
        // Pos and Id are gone from the stored tile data, Lock stays, and the hook's fixed entry
        // holds the file version 100.
        assertEquals(new NbtCompound().put("Lock", "k").put("fixed", 100),
                NbtIo.fromBytes(old.tile(1, 0, 0).nbtBytes(), NbtLimits.BLOCK_ENTITY));
        // One entry now stands for a volume of two cells, and the read throws.
        v2.put("BlockData", new byte[] {0});
        assertThrows(IOException.class, () -> Schematic.read(NbtIo.toBytes(v2), space, FIX, 100));
    }
}
