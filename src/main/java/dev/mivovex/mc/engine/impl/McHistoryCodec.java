/*
 * Converts stored history data back into live values: block states are stored as text and parsed
 * through the state space, while block entities and entities are stored as NBT bytes. Data written
 * under an older data version goes through the data-fix hook before use. Anything whose type is no
 * longer known raises UnrestorableException, and unparsable bytes raise CorruptDataException.
 */
package dev.mivovex.mc.engine.impl;

import dev.mivovex.core.buffer.BlockEntityData;
import dev.mivovex.core.history.store.CorruptDataException;
import dev.mivovex.core.history.store.HistoryStore;
import dev.mivovex.core.history.store.UnrestorableException;
import dev.mivovex.mc.schem.McDataFixHook;
import dev.mivovex.mc.world.McEntities;
import dev.mivovex.mc.world.McStateSpace;
import dev.mivovex.mc.world.McTile;

import java.io.IOException;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

/**
 * History files in a form that outlives restarts and game updates: block states as their text,
 * block entities and entities as NBT, stamped with the data version and upgraded when read back
 * from an older one.
 */
public final class McHistoryCodec implements HistoryStore.Codec {

    private final McStateSpace states;
    private final int dataVersion;

    public McHistoryCodec(McStateSpace states, int dataVersion) {
        this.states = states;
        this.dataVersion = dataVersion;
    }

    @Override public int dataVersion() { return dataVersion; }

    @Override public String stateText(int state) { return states.text(state); }

    @Override public int state(String text, int version) throws CorruptDataException {
        // The text is fixed up only when it was written under an older data version; text from the
        // same or a newer version is parsed as stored.
        int state = states.parse(version < dataVersion ? McDataFixHook.get().state(text, version) : text);
        // A negative parse result means the state space does not know the text.
        if (state < 0) throw new UnrestorableException("Unknown block state " + text);
        return state;
    }

    @Override public BlockEntityData tile(String typeId, byte[] nbt, int version) throws CorruptDataException {
        // The fix hook runs on every block entity, whatever its version, and its output is what is
        // kept.
        CompoundTag fixed = McDataFixHook.get().blockEntity(typeId, read(nbt), version);
        // The type is taken from the fixed tag's id rather than from typeId, so any change the fix
        // made to the id is what gets checked.
        String type = fixed.getString("id");
        ResourceLocation id = ResourceLocation.tryParse(type);
        if (id == null || !BuiltInRegistries.BLOCK_ENTITY_TYPE.containsKey(id)) {
            throw new UnrestorableException("Unknown block entity type " + type);
        }
        return McTile.of(type, fixed);
    }

    @Override public byte[] entityNbt(String typeId, byte[] nbt, int version) throws CorruptDataException {
        if (!McEntities.knownType(typeId)) throw new UnrestorableException("Unknown entity type " + typeId);
        // Data from the same or a newer version is returned as the original bytes, without being
        // parsed.
        if (version >= dataVersion) return nbt;
        return McEntities.bytes(McDataFixHook.get().entity(typeId, read(nbt), version));
    }

    private static CompoundTag read(byte[] nbt) throws CorruptDataException {
        try {
            return McEntities.compound(nbt);
        } catch (IOException e) {
            // A parse IOException is reported as corrupt data, keeping the cause.
            throw new CorruptDataException("Unreadable NBT: " + e.getMessage(), e);
        }
    }
}
