/*
 * Upgrades block state strings, block-entity NBT and entity NBT written at an older data version
 * to the running server's version, using the game's data fixer through one shared instance. Every
 * path returns its input as it is when the source version is already the current one or newer. The
 * library-compound path converts the data through bytes into a game CompoundTag and back, so that
 * the fixer can work on it.
 */
package dev.mivovex.mc.schem;

import com.mojang.datafixers.DSL;
import com.mojang.serialization.Dynamic;

import dev.mivovex.core.nbt.NbtCompound;
import dev.mivovex.core.nbt.NbtIo;
import dev.mivovex.mc.world.McEntities;
import dev.mivovex.server.library.DataFixHook;

import java.io.IOException;

import net.minecraft.SharedConstants;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.util.datafix.DataFixers;
import net.minecraft.util.datafix.fixes.References;

/**
 * Upgrades block states, block entities and entities written by an older game version through the
 * game's own data fixer.
 */
public final class McDataFixHook implements DataFixHook {

    private static final McDataFixHook INSTANCE = new McDataFixHook();

    private McDataFixHook() {}

    public static McDataFixHook get() { return INSTANCE; }

    /** The server's data version. */
    public static int currentDataVersion() { return SharedConstants.WORLD_VERSION; }

    @Override public int dataVersion() { return currentDataVersion(); }

    @Override public String state(String state, int from) {
        // Versions at or above the server's own never go through the fixer, so data from a newer
        // server passes through unchanged.
        if (from >= currentDataVersion()) return state;
        return fix(References.FLAT_BLOCK_STATE, StringTag.valueOf(state), from).getAsString();
    }

    @Override public NbtCompound blockEntity(String typeId, NbtCompound data, int from) {
        if (from >= currentDataVersion()) return data;
        try {
            // The library compound is serialized and read back as a game CompoundTag, then sent
            // through the CompoundTag overload below.
            CompoundTag fixed = blockEntity(typeId, McEntities.compound(NbtIo.toBytes(data)), from);
            // The upgraded type id is only there for the fixer; the compound returned to the
            // library leaves it out.
            fixed.remove("id");
            return McEntities.fromBytes(McEntities.bytes(fixed));
        } catch (IOException unreadable) {
            // Data that cannot be converted either way comes back exactly as given, without an
            // upgrade.
            return data;
        }
    }

    /** Block-entity NBT upgraded; the result carries its (possibly renamed) type as "id". */
    public CompoundTag blockEntity(String typeId, CompoundTag nbt, int from) {
        return upgrade(References.BLOCK_ENTITY, typeId, nbt, from);
    }

    /** Entity NBT upgraded; the result carries its (possibly renamed) type as "id". */
    public CompoundTag entity(String typeId, CompoundTag nbt, int from) {
        return upgrade(References.ENTITY, typeId, nbt, from);
    }

    private static CompoundTag upgrade(DSL.TypeReference type, String typeId, CompoundTag nbt, int from) {
        // The tag is copied so the caller's tag is never changed; the fixer needs "id" to choose
        // the type, so typeId fills it in only when the tag has none.
        CompoundTag in = nbt.copy();
        if (!in.contains("id")) in.putString("id", typeId);
        // The version check comes after the id is added, so even an unfixed result carries its
        // type as "id".
        if (from >= currentDataVersion()) return in;
        // If the fixer returns something other than a compound, the copy with its id is returned
        // instead.
        return fix(type, in, from) instanceof CompoundTag out ? out : in;
    }

    private static Tag fix(DSL.TypeReference type, Tag tag, int from) {
        // Runs the fixer from the given version to the server's version and unwraps the resulting
        // NBT tag from the Dynamic.
        return DataFixers.getDataFixer().update(type, new Dynamic<>(NbtOps.INSTANCE, tag), from, currentDataVersion())
                .getValue();
    }
}
