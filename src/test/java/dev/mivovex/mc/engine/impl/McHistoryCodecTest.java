/*
 * Tests McHistoryCodec, the codec that HistoryStore uses to turn edit records into stored data and
 * back for the running data version. The first test writes an entry through one store and reads it
 * back through a second store opened on the same folder. That entry holds air before, and a
 * waterlogged stair plus a sign with block-entity NBT after. It then checks that the states and
 * the tile match. The second test calls the codec directly and expects UnrestorableException for a
 * block, tile or entity name the state space does not know.
 */
package dev.mivovex.mc.engine.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.mivovex.core.buffer.BlockBuffer;
import dev.mivovex.core.history.EditRecord;
import dev.mivovex.core.history.HistoryEntry;
import dev.mivovex.core.history.store.HistoryStore;
import dev.mivovex.core.history.store.StorageIo;
import dev.mivovex.core.history.store.UnrestorableException;
import dev.mivovex.mc.schem.McDataFixHook;
import dev.mivovex.mc.world.McEntities;
import dev.mivovex.mc.world.McStateSpace;
import dev.mivovex.mc.world.McTile;

import java.io.IOException;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class McHistoryCodecTest {

    /**
     * A log that drops every message, so opening and writing stores prints nothing during the
     * tests.
     */
    static final HistoryStore.Log QUIET = new HistoryStore.Log() {
        public void info(String message) { }
        public void warn(String message, Throwable cause) { }
    };

    final McStateSpace states = McStateSpace.build(true);
    /**
     * The codec is bound to this state space and to the current data version; the second test
     * reads that version back through dataVersion().
     */
    final McHistoryCodec codec = new McHistoryCodec(states, McDataFixHook.currentDataVersion());

    @TempDir
    Path dir;

    @Test
    void statesAndBlockEntitiesComeBackFromDisk() throws IOException {
        int stairs = states.parse("minecraft:oak_stairs[facing=east,half=top,shape=straight,waterlogged=true]");
        int sign = states.parse("minecraft:oak_sign[rotation=4]");
        CompoundTag nbt = new CompoundTag();
        nbt.putBoolean("is_waxed", true);
        McTile tile = McTile.of("minecraft:sign", nbt);
        BlockBuffer before = new BlockBuffer(), after = new BlockBuffer();
        before.set(1, 64, 1, states.air());
        before.set(2, 64, 1, states.air());
        after.set(1, 64, 1, stairs);
        after.set(2, 64, 1, sign);
        after.setTile(2, 64, 1, tile);
        UUID player = UUID.randomUUID();
        // The write and the read use two separate HistoryStore instances on the same folder, so
        // the entry read back has gone through the codec and storage rather than through one
        // store's memory.
        HistoryStore.open(dir, codec, HistoryStore.Settings.DEFAULTS, StorageIo.SYSTEM, QUIET)
                .write(player, new HistoryEntry(1, "Set", "minecraft:overworld", 5, new EditRecord(before, after)));

        EditRecord read = HistoryStore.open(dir, codec, HistoryStore.Settings.DEFAULTS, StorageIo.SYSTEM, QUIET)
                .load(player).entries().getFirst().record();
        assertEquals(states.air(), read.before().get(1, 64, 1));
        assertEquals(stairs, read.after().get(1, 64, 1));
        assertEquals(sign, read.after().get(2, 64, 1));
        // The tile read back is a different object, so it is compared with sameContent rather than
        // by identity.
        assertTrue(tile.sameContent(read.after().tile(2, 64, 1)));
    }

    @Test
    void unknownStatesAndTypesAreUnrestorable() {
        int version = codec.dataVersion();
        // The NBT bytes of an empty compound tag, so the tile and entity calls can only fail on
        // their unknown type id, not on their data.
        byte[] empty = McEntities.bytes(new CompoundTag());
        assertThrows(UnrestorableException.class, () -> codec.state("minecraft:no_such_block", version));
        assertThrows(UnrestorableException.class, () -> codec.tile("minecraft:no_such_tile", empty, version));
        assertThrows(UnrestorableException.class, () -> codec.entityNbt("minecraft:no_such_entity", empty, version));
    }
}
