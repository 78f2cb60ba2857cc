/*
 * Converts between an in-memory block body and gzipped Sponge schematic bytes. `of` copies a box
 * out of a BlockBuffer, and `write` turns the body into NBT, with `paletted` building each name
 * palette and its varint cell data. `read` works the other way: it unpacks the file through
 * `inflate` and parses its NBT. It then maps palette names to state ids, passing them through the
 * DataFixHook when the data version is older, and decodes the cells with `cells`, the block
 * entities, the entities and the version 3 biomes. Every part shares one cell numbering, i = x +
 * sx*(z + sz*y), and state -1 marks a cell the body does not hold.
 */
package dev.mivovex.server.engine.impl;

import dev.mivovex.core.BlockPos;
import dev.mivovex.core.Box;
import dev.mivovex.core.biome.BiomeGrid;
import dev.mivovex.core.buffer.BlockBuffer;
import dev.mivovex.core.buffer.BlockEntityData;
import dev.mivovex.core.edit.SourceBlocks;
import dev.mivovex.core.entity.EntityNbt;
import dev.mivovex.core.entity.EntitySnapshot;
import dev.mivovex.core.nbt.NbtCompound;
import dev.mivovex.core.nbt.NbtIo;
import dev.mivovex.core.nbt.NbtLimits;
import dev.mivovex.core.state.StateSpace;
import dev.mivovex.server.library.DataFixHook;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.IntFunction;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * A body of blocks (a clipboard, a library asset or an upload), with the entities and biomes it
 * carries, and its file form: a gzipped Sponge schematic, written as version 3 and read as version 2
 * or 3. Cells are indexed x, then z, then y.
 */
final class Schematic implements SourceBlocks {

    /** The palette name of a cell the body does not hold. */
    static final String VOID = "minecraft:structure_void";

    /** Block-entity data as a schematic holds it: the tag without its id and position. */
    record Tile(String typeId, byte[] nbtBytes) implements BlockEntityData {
        /**
         * The cost is a fixed 32 plus the id length plus the tag byte count; for example, a
         * 15-character id with 40 tag bytes comes to 87.
         */
        @Override public int estimatedBytes() { return 32 + typeId.length() + nbtBytes.length; }

        @Override public boolean sameContent(BlockEntityData other) {
            // Compares the array contents, not the array references, so two tiles copied from the
            // same block count as the same even when their byte arrays are distinct objects.
            return other != null && typeId.equals(other.typeId()) && Arrays.equals(nbtBytes, other.nbtBytes());
        }
    }

    private final BlockPos size;
    private final BlockPos anchor;
    /**
     * Holds one state id per cell in `index` order, where -1 is a cell the body does not hold (the
     * VOID name in the file).
     */
    private final int[] states;
    /**
     * Keyed by cell index; cells without block-entity data have no entry.
     */
    private final Int2ObjectMap<BlockEntityData> tiles;
    private final List<EntitySnapshot> entities;
    /**
     * May be null: bodies built by `of` and bodies read from version 2 files carry no biomes.
     */
    private final BiomeGrid biomes;

    /** @param biomes the biomes over the cells, or null */
    Schematic(BlockPos size, BlockPos anchor, int[] states, Int2ObjectMap<BlockEntityData> tiles,
            List<EntitySnapshot> entities, BiomeGrid biomes) {
        this.size = size;
        this.anchor = anchor;
        this.states = states;
        this.tiles = tiles;
        this.entities = entities;
        this.biomes = biomes;
    }

    /** The cells of {@code buffer} inside {@code box}, as a body whose cell 0 lies on the box's min corner. */
    static Schematic of(BlockBuffer buffer, Box box, BlockPos anchor) {
        BlockPos min = box.min();
        // Starts with no entities and no biomes; the loops below fill the state array and the tile
        // map.
        Schematic body = new Schematic(new BlockPos(box.sizeX(), box.sizeY(), box.sizeZ()), anchor,
                new int[box.sizeX() * box.sizeY() * box.sizeZ()], new Int2ObjectOpenHashMap<>(), List.of(), null);
        for (int y = 0; y < box.sizeY(); y++) {
            for (int z = 0; z < box.sizeZ(); z++) {
                for (int x = 0; x < box.sizeX(); x++) {
                    // With x innermost, then z, then y, `i` rises by one on each step, so every
                    // cell is written once in array order.
                    int i = body.index(x, y, z);
                    body.states[i] = buffer.get(min.x() + x, min.y() + y, min.z() + z);
                    BlockEntityData tile = buffer.tile(min.x() + x, min.y() + y, min.z() + z);
                    if (tile != null) body.tiles.put(i, tile);
                }
            }
        }
        return body;
    }

    /**
     * For a body sized x=4, y=3, z=5, cell (1,2,3) gets 1 + 4*(3 + 5*2) = 53. The inverse used
     * elsewhere gives back x = 53%4 = 1, y = 53/20 = 2 and z = 53/4%5 = 3.
     */
    int index(int x, int y, int z) { return x + size.x() * (z + size.z() * y); }

    @Override public BlockPos size() { return size; }

    @Override public BlockPos anchor() { return anchor; }

    /**
     * Returns -1 for a cell the body does not hold.
     */
    @Override public int state(int x, int y, int z) { return states[index(x, y, z)]; }

    @Override public BlockEntityData tile(int x, int y, int z) { return tiles.get(index(x, y, z)); }

    @Override public List<EntitySnapshot> entities() { return entities; }

    @Override public BiomeGrid biomes() { return biomes; }

    /** The gzipped file bytes, stamped with {@code dataVersion}. */
    byte[] write(StateSpace space, int dataVersion) {
        List<Object> blockEntities = new ArrayList<>();
        for (Int2ObjectMap.Entry<BlockEntityData> e : tiles.int2ObjectEntrySet()) {
            int i = e.getIntKey();
            NbtCompound tile = new NbtCompound();
            // Rebuilds x, y and z from the key with the inverse of `index`, in x, y, z order.
            tile.put("Pos", new int[] {i % size.x(), i / (size.x() * size.z()), i / size.x() % size.z()});
            tile.put("Id", e.getValue().typeId());
            try {
                // A tile whose stored bytes do not parse is left out of the file and does not fail
                // the write.
                tile.put("Data", NbtIo.fromBytes(e.getValue().nbtBytes(), NbtLimits.BLOCK_ENTITY));
            } catch (IOException bad) {
                continue;
            }
            blockEntities.add(tile);
        }
        // Cells with a negative state are named VOID. The block entities go inside the Blocks
        // compound, which is the version 3 layout that `read` expects.
        NbtCompound blocks = paletted(i -> states[i] < 0 ? VOID : text(space, states[i])).put("BlockEntities", blockEntities);
        // Sizes are stored as shorts; a size above 32767 becomes a negative short, which
        // `dimension` reads back unsigned. Offset is the negated anchor, so an anchor of (2,0,3)
        // is written as (-2,0,-3), and `read` negates it again.
        NbtCompound schem = new NbtCompound().put("Version", 3).put("DataVersion", dataVersion)
                .put("Width", (short) size.x()).put("Height", (short) size.y()).put("Length", (short) size.z())
                .put("Offset", new int[] {-anchor.x(), -anchor.y(), -anchor.z()}).put("Blocks", blocks);
        List<Object> carried = new ArrayList<>();
        for (EntitySnapshot e : entities()) {
            NbtCompound data;
            try {
                // An entity whose data does not parse is left out, like an unreadable tile above.
                data = NbtIo.fromBytes(e.data(), NbtLimits.BLOCK_ENTITY);
            } catch (IOException bad) {
                continue;
            }
            data.put("Rotation", List.of(e.yaw(), e.pitch()));
            // The attached block position goes into the entity data as TileX, TileY and TileZ,
            // which `entity` reads back only when all three are present.
            if (e.attached() != null) data.put("TileX", e.attached().x()).put("TileY", e.attached().y()).put("TileZ", e.attached().z());
            carried.add(new NbtCompound().put("Pos", List.of(e.x(), e.y(), e.z())).put("Id", e.typeId()).put("Data", data));
        }
        // The Entities list is written only when at least one entity survived.
        if (!carried.isEmpty()) schem.put("Entities", carried);
        // A quart the body holds no biome for is written as the void name, and read as none.
        if (biomes != null) {
            // Writes one biome name per body cell, using the same index decomposition as the block
            // entities.
            schem.put("Biomes", paletted(i -> {
                String id = biomes.biomeAt(i % size.x(), i / (size.x() * size.z()), i / size.x() % size.z());
                return id == null ? VOID : id;
            }));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
            gz.write(NbtIo.toBytes(new NbtCompound().put("Schematic", schem)));
        } catch (IOException impossible) {
            throw new IllegalStateException(impossible);
        }
        return out.toByteArray();
    }

    /**
     * Reads a schematic file (gzipped or not). Data of an older data version goes through {@code fix}.
     *
     * @throws IOException when the bytes are no schematic, or hold more than {@code maxCells} cells
     */
    static Schematic read(byte[] file, StateSpace space, DataFixHook fix, long maxCells) throws IOException {
        // Caps both the unpacked size and the NBT parse. With maxCells = 1,000,000 the cap is
        // 8,000,000 + 1,048,576 = 9,048,576 bytes, and it is never lower than the file's own
        // length.
        long maxBytes = Math.max(file.length, 8 * maxCells + (1 << 20));
        NbtCompound root = NbtIo.fromBytes(inflate(file, maxBytes), new NbtLimits(maxBytes, 512));
        // Version 3 files nest everything under "Schematic", with the cells under "Blocks";
        // version 2 files keep both at the root.
        NbtCompound v3 = root.getCompound("Schematic");
        NbtCompound s = v3 != null ? v3 : root;
        NbtCompound blocks = v3 != null ? s.getCompound("Blocks") : s;
        if (blocks == null) throw new IOException("No blocks in the schematic");
        // A file without an integer DataVersion is taken as current, so nothing in it is passed
        // through the hook.
        int version = s.get("DataVersion") instanceof Integer v ? v : fix.dataVersion();
        boolean old = version < fix.dataVersion();
        int sx = dimension(s, "Width"), sy = dimension(s, "Height"), sz = dimension(s, "Length");
        // Multiplies as long, because three sizes of up to 65535 would overflow an int before the
        // limit check.
        if ((long) sx * sy * sz > maxCells) throw new IOException("The schematic has more than " + maxCells + " cells");
        String[] names = names(blocks.getCompound("Palette"));
        // Version 3 names the cell bytes "Data"; version 2 names them "BlockData".
        if (names == null || !(blocks.get(v3 != null ? "Data" : "BlockData") instanceof byte[] data)) {
            throw new IOException("No palette or block data in the schematic");
        }
        int[] palette = new int[names.length];
        // Palette ids that no name uses stay air.
        Arrays.fill(palette, space.air());
        for (int id = 0; id < names.length; id++) {
            if (names[id] == null) continue;
            int state = space.parse(old ? fix.state(names[id], version) : names[id]);
            // Checks VOID against the name as stored, before any upgrade. A name the StateSpace
            // cannot parse becomes air rather than failing the read.
            palette[id] = names[id].equals(VOID) ? -1 : state < 0 ? space.air() : state;
        }
        // `cells` rejects any id outside the palette, so the lookup on the next line stays in
        // range.
        int[] states = cells(data, sx * sy * sz, palette.length);
        for (int i = 0; i < states.length; i++) states[i] = palette[states[i]];
        BlockPos size = new BlockPos(sx, sy, sz);
        // A missing or malformed Offset gives an anchor at cell 0.
        int[] offset = s.get("Offset") instanceof int[] o && o.length == 3 ? o : new int[3];
        List<EntitySnapshot> carried = new ArrayList<>();
        List<Object> entityTags = s.getList("Entities");
        for (Object entry : entityTags == null ? List.of() : entityTags) {
            // Entries that are not compounds, and entities that `entity` finds malformed, are
            // dropped without failing the read.
            EntitySnapshot entity = entry instanceof NbtCompound tag ? entity(tag, v3 != null) : null;
            if (entity != null) carried.add(entity);
        }
        Schematic schematic = new Schematic(size, new BlockPos(-offset[0], -offset[1], -offset[2]), states,
                new Int2ObjectOpenHashMap<>(), carried, v3 != null ? biomes(s.getCompound("Biomes"), size) : null);
        List<Object> blockEntities = blocks.getList("BlockEntities");
        if (blockEntities == null) blockEntities = List.of();
        for (Object entry : blockEntities) {
            // Skips a block entity that lacks a three-int Pos or an Id, or whose Pos lies outside
            // the body.
            if (!(entry instanceof NbtCompound tile) || !(tile.get("Pos") instanceof int[] pos) || pos.length != 3
                    || tile.getString("Id") == null) continue;
            if (pos[0] < 0 || pos[1] < 0 || pos[2] < 0 || pos[0] >= sx || pos[1] >= sy || pos[2] >= sz) continue;
            String id = tile.getString("Id");
            // In version 2 the entry itself is the tag, so it is copied before Pos and Id are
            // removed.
            NbtCompound tag = v3 != null ? tile.getCompound("Data") : tile.copy();
            if (tag == null) tag = new NbtCompound();
            // Removing Pos and Id leaves only the data, which is the form `write` wraps again
            // under Data with a fresh Pos and Id.
            tag.remove("Pos");
            tag.remove("Id");
            if (old) tag = fix.blockEntity(id, tag, version);
            schematic.tiles.put(schematic.index(pos[0], pos[1], pos[2]), new Tile(id, NbtIo.toBytes(tag)));
        }
        return schematic;
    }

    /** The Sponge 3 biomes of a body of {@code size}, or null when the schematic has none. */
    private static BiomeGrid biomes(NbtCompound tag, BlockPos size) throws IOException {
        if (tag == null) return null;
        String[] names = names(tag.getCompound("Palette"));
        if (names == null || !(tag.get("Data") instanceof byte[] data)) throw new IOException("No biome palette or data in the schematic");
        int[] ids = cells(data, size.x() * size.y() * size.z(), names.length);
        BiomeGrid.Builder grid = BiomeGrid.builder(new BlockPos(0, 0, 0), size);
        try {
            for (int i = 0; i < ids.length; i++) {
                String name = names[ids[i]];
                if (name != null && !name.equals(VOID)) grid.setAt(i % size.x(), i / (size.x() * size.z()), i / size.x() % size.z(), name);
            }
            return grid.build();
        } catch (IllegalArgumentException e) {
            throw new IOException("Bad biomes in the schematic: " + e.getMessage());
        }
    }

    /** An entity of the schematic, its position relative to cell 0; null when it is malformed. */
    private static EntitySnapshot entity(NbtCompound tag, boolean v3) {
        NbtCompound data = v3 ? tag.getCompound("Data") : tag.copy();
        List<Object> pos = tag.getList("Pos");
        if (data == null || tag.getString("Id") == null || pos == null || pos.size() != 3
                || !(pos.get(0) instanceof Double x) || !(pos.get(1) instanceof Double y) || !(pos.get(2) instanceof Double z)) return null;
        List<Object> rotation = data.getList("Rotation");
        boolean turned = rotation != null && rotation.size() == 2 && rotation.get(0) instanceof Float && rotation.get(1) instanceof Float;
        BlockPos attached = data.get("TileX") instanceof Integer tx && data.get("TileY") instanceof Integer ty
                && data.get("TileZ") instanceof Integer tz ? new BlockPos(tx, ty, tz) : null;
        data.remove("Id");
        try {
            return new EntitySnapshot(tag.getString("Id"), x, y, z, turned ? (Float) rotation.get(0) : 0, turned ? (Float) rotation.get(1) : 0,
                    attached, NbtIo.toBytes(EntityNbt.snapshotData(data)), false);
        } catch (IllegalArgumentException notFinite) {
            return null;
        }
    }

    /** One name per cell as a Sponge palette and its varint data. */
    private NbtCompound paletted(IntFunction<String> name) {
        Object2IntOpenHashMap<String> palette = new Object2IntOpenHashMap<>();
        ByteArrayOutputStream data = new ByteArrayOutputStream(states.length);
        for (int i = 0; i < states.length; i++) {
            // The palette size is read before the insert, so a new name gets the next free id.
            int id = palette.computeIfAbsent(name.apply(i), k -> palette.size());
            for (; (id & ~0x7F) != 0; id >>>= 7) data.write(id & 0x7F | 0x80);
            data.write(id);
        }
        NbtCompound paletteTag = new NbtCompound();
        // Entries are added in ascending id order.
        palette.object2IntEntrySet().stream().sorted(Map.Entry.comparingByValue())
                .forEach(e -> paletteTag.put(e.getKey(), e.getIntValue()));
        return new NbtCompound().put("Palette", paletteTag).put("Data", data.toByteArray());
    }

    /** The names of a Sponge palette by id (null for an id it skips), or null when there is no palette. */
    private static String[] names(NbtCompound palette) throws IOException {
        if (palette == null) return null;
        // The array is as long as the palette has entries, so valid ids are 0 to size-1. Two names
        // on one id leave a later slot null; for example, {a:0, b:0} gives [b, null].
        String[] names = new String[palette.size()];
        for (String name : palette.keys()) {
            if (!(palette.get(name) instanceof Integer id) || id < 0 || id >= names.length) {
                throw new IOException("Bad palette entry " + name);
            }
            names[id] = name;
        }
        return names;
    }

    /** The palette ids of {@code count} cells in varint data. */
    private static int[] cells(byte[] data, int count, int paletteSize) throws IOException {
        int[] ids = new int[count];
        int at = 0;
        for (int i = 0; i < count; i++) {
            int id = 0;
            for (int shift = 0; ; shift += 7) {
                if (at >= data.length || shift > 28) throw new IOException("Cell data ends early");
                byte b = data[at++];
                id |= (b & 0x7F) << shift;
                if (b >= 0) break;
            }
            if (id >= paletteSize) throw new IOException("Cell data names no palette entry");
            ids[i] = id;
        }
        return ids;
    }

    /** A state as text, e.g. {@code minecraft:oak_stairs[facing=east,half=top]}. */
    static String text(StateSpace space, int state) {
        return space.text(state);
    }

    private static int dimension(NbtCompound s, String key) throws IOException {
        // The size must be a nonzero short and is read unsigned, so a stored -1 is 65535.
        if (!(s.get(key) instanceof Short v) || v == 0) throw new IOException("Bad schematic " + key);
        return v & 0xFFFF;
    }

    private static byte[] inflate(byte[] file, long maxBytes) throws IOException {
        // Data without the gzip magic bytes 1F 8B is returned as it is and parsed as uncompressed
        // NBT.
        if (file.length < 2 || (file[0] & 0xFF) != 0x1F || (file[1] & 0xFF) != 0x8B) return file;
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(file))) {
            // Reads one byte more than the cap, so a stream that reaches cap+1 bytes shows it is
            // over the limit; the count is also held below the largest array size.
            byte[] out = in.readNBytes((int) Math.min(Integer.MAX_VALUE - 16, maxBytes + 1));
            if (out.length > maxBytes) throw new IOException("The schematic unpacks past " + maxBytes + " bytes");
            return out;
        }
    }
}
