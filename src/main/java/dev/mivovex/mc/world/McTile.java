/*
 * Freezes a block entity's NBT into a byte array, minus its id and position keys, together with
 * its type id and a flag saying whether it was saved from a live block entity. The factories
 * decide the flag, copyNbt rebuilds a fresh tag with the id put back, and sameContent compares the
 * stored bytes directly.
 */
package dev.mivovex.mc.world;

import dev.mivovex.core.buffer.BlockEntityData;
import dev.mivovex.core.nbt.NbtLimits;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

/**
 * An immutable block-entity snapshot: its type id and its NBT without the id and position keys, as
 * bytes. A server-captured one was read from the live world and is trusted.
 */
public final class McTile implements BlockEntityData {

    /**
     * Removed before encoding, so the same content saved at different positions yields equal
     * bytes.
     */
    private static final String[] DROPPED = {"id", "x", "y", "z"};

    private final String typeId;
    private final byte[] bytes;
    private final boolean serverCaptured;

    private McTile(String typeId, CompoundTag nbt, boolean serverCaptured) {
        this.typeId = typeId;
        this.serverCaptured = serverCaptured;
        // Works on a copy so that the caller's tag keeps its id and position keys.
        CompoundTag copy = nbt.copy();
        for (String key : DROPPED) copy.remove(key);
        ByteArrayOutputStream out = new ByteArrayOutputStream(256);
        try (DataOutputStream data = new DataOutputStream(out)) {
            // NbtIo.write produces the uncompressed encoding that read parses back.
            NbtIo.write(copy, data);
        } catch (IOException impossible) {
            throw new UncheckedIOException(impossible);
        }
        this.bytes = out.toByteArray();
    }

    /** The live block entity's data, trusted. */
    public static McTile capture(BlockEntity entity, HolderLookup.Provider registries) {
        return new McTile(BlockEntityType.getKey(entity.getType()).toString(), entity.saveWithoutMetadata(registries), true);
    }

    /** Data from elsewhere (a client, a file): never trusted. */
    public static McTile of(String typeId, CompoundTag nbt) {
        return new McTile(typeId, nbt, false);
    }

    /** The data as an McTile; other implementations are read from their bytes, untrusted. */
    public static McTile from(BlockEntityData data) throws IOException {
        // An McTile keeps its own trust flag; any other data is reparsed and marked untrusted.
        if (data instanceof McTile tile) return tile;
        return of(data.typeId(), read(data.nbtBytes()));
    }

    public static boolean isServerCaptured(BlockEntityData data) {
        // True only for an McTile built by capture.
        return data instanceof McTile tile && tile.serverCaptured;
    }

    private static CompoundTag read(byte[] bytes) throws IOException {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes))) {
            // The accounter caps the decoded size at the block-entity limit, and any runtime error
            // thrown on oversized or malformed data is rethrown as IOException.
            return NbtIo.read(in, NbtAccounter.create(NbtLimits.BLOCK_ENTITY.maxBytes()));
        } catch (RuntimeException tooLarge) {
            throw new IOException(tooLarge);
        }
    }

    public boolean serverCaptured() { return serverCaptured; }

    /** A fresh copy of the NBT with the type id, ready for {@code BlockEntity.loadStatic}. */
    public CompoundTag copyNbt() {
        try {
            CompoundTag nbt = read(bytes);
            nbt.putString("id", typeId);
            return nbt;
        } catch (IOException written) {
            // The bytes were written by this class, so a read failure here is surfaced as
            // unchecked.
            throw new UncheckedIOException(written);
        }
    }

    @Override public String typeId() { return typeId; }

    /**
     * Returns a clone, so callers cannot change the snapshot.
     */
    @Override public byte[] nbtBytes() { return bytes.clone(); }

    /**
     * For 100 NBT bytes and a 20-character id this gives 64 + 100 + 40 = 204.
     */
    @Override public int estimatedBytes() { return 64 + bytes.length + 2 * typeId.length(); }

    @Override public boolean sameContent(BlockEntityData other) {
        // Another McTile is compared without cloning its bytes.
        return other != null && typeId.equals(other.typeId())
                && Arrays.equals(bytes, other instanceof McTile tile ? tile.bytes : other.nbtBytes());
    }
}
