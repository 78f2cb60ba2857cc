// Stand-in for the Minecraft 1.21.1 server (Mojang names).
package net.minecraft.server.level;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

/**
 * The loaded chunks of a level. A chunk loads from the level's folder ("chunks/c.X.Z.nbt") when
 * it was saved there, else generates flat: stone at the bottom, two dirt, grass at y -61.
 */
public class ServerChunkCache {
    private final ServerLevel level;
    private final net.minecraft.world.level.chunk.ChunkGenerator generator = new net.minecraft.world.level.chunk.ChunkGenerator();
    private final Long2ObjectLinkedOpenHashMap<LevelChunk> loaded = new Long2ObjectLinkedOpenHashMap<>();

    public final ChunkMap chunkMap;

    public ServerChunkCache(ServerLevel level) { this.level = level; this.chunkMap = new ChunkMap(level); }

    /** The chunk if loaded; never loads. */
    public LevelChunk getChunkNow(int x, int z) { return loaded.get(ChunkPos.asLong(x, z)); }

    public LevelChunk getChunk(int x, int z, boolean load) {
        LevelChunk chunk = getChunkNow(x, z);
        if (chunk != null || !load) return chunk;
        boolean fresh = !Files.exists(file(x, z));
        chunk = read(x, z);
        loaded.put(ChunkPos.asLong(x, z), chunk);
        level.getServer().hooks.chunkLoaded(level, x, z, fresh);
        return chunk;
    }

    public net.minecraft.world.level.chunk.ChunkGenerator getGenerator() { return generator; }
    public Collection<LevelChunk> getLoadedChunks() { return List.copyOf(loaded.values()); }
    /**
     * Does nothing; the server queues the change for the players tracking the chunk.
     */
    public void blockChanged(BlockPos pos) {}
    public ThreadedLevelLightEngine getLightEngine() { return (ThreadedLevelLightEngine) level.getLightEngine(); }
    /** A ticket loads its chunk (at once here; the server does it some ticks later). */
    public <T> void addRegionTicket(TicketType<T> type, ChunkPos pos, int radius, T value) { getChunk(pos.x, pos.z, true); }
    /**
     * Does nothing, so chunks stay loaded; the server unloads a chunk once no ticket holds it.
     */
    public <T> void removeRegionTicket(TicketType<T> type, ChunkPos pos, int radius, T value) {}

    public void saveAll() { loaded.values().forEach(this::save); }

    private Path file(int x, int z) { return level.folder().resolve("chunks").resolve("c." + x + "." + z + ".nbt"); }
    private Registry<Biome> biomes() { return level.registryAccess().registryOrThrow(Registries.BIOME); }

    /**
     * Writes one compressed NBT file per chunk, holding full block and biome id arrays for each
     * section; the server stores chunks in region files with paletted sections.
     */
    public void save(LevelChunk chunk) {
        CompoundTag tag = new CompoundTag();
        ListTag sections = new ListTag();
        Registry<Biome> biomes = biomes();
        for (LevelChunkSection section : chunk.getSections()) {
            int[] states = new int[4096], quarts = new int[64];
            for (int i = 0; i < 4096; i++) states[i] = Block.getId(section.getStates().get(i));
            for (int i = 0; i < 64; i++) quarts[i] = biomes.getId(section.getBiomes().get(i).value());
            CompoundTag s = new CompoundTag();
            s.putIntArray("states", states);
            s.putIntArray("biomes", quarts);
            sections.add(s);
        }
        tag.put("sections", sections);
        ListTag entities = new ListTag();
        for (BlockEntity e : chunk.getBlockEntities().values()) entities.add(e.saveWithFullMetadata(level.registryAccess()));
        tag.put("block_entities", entities);
        CompoundTag pdc = new CompoundTag();
        chunk.persistentDataContainer.getRaw().forEach((k, v) -> pdc.put(k, v.copy()));
        tag.put("PublicBukkitValues", pdc);
        try {
            Files.createDirectories(file(0, 0).getParent());
            NbtIo.writeCompressed(tag, file(chunk.getPos().x, chunk.getPos().z));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        chunk.setUnsaved(false);
    }

    private LevelChunk read(int x, int z) {
        Registry<Biome> biomes = biomes();
        LevelChunk chunk = new LevelChunk(level, new ChunkPos(x, z), biomes.getHolderOrThrow(Biomes.PLAINS));
        Path file = file(x, z);
        if (!Files.exists(file)) {
            // Only four layers from y -64 are placed; the server runs its configured generator.
            BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
            BlockState[] layers = {Blocks.STONE.defaultBlockState(), Blocks.DIRT.defaultBlockState(), Blocks.DIRT.defaultBlockState(), Blocks.GRASS_BLOCK.defaultBlockState()};
            for (int dx = 0; dx < 16; dx++) {
                for (int dz = 0; dz < 16; dz++) {
                    for (int i = 0; i < layers.length; i++) chunk.setBlockState(pos.set(x * 16 + dx, -64 + i, z * 16 + dz), layers[i], false);
                }
            }
            chunk.setUnsaved(false);
            return chunk;
        }
        try {
            CompoundTag tag = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
            ListTag sections = tag.getList("sections", Tag.TAG_COMPOUND);
            for (int s = 0; s < sections.size(); s++) {
                LevelChunkSection section = chunk.getSection(s);
                int[] states = sections.getCompound(s).getIntArray("states"), quarts = sections.getCompound(s).getIntArray("biomes");
                for (int i = 0; i < 4096; i++) section.setBlockState(i & 15, i >> 8, i >> 4 & 15, Block.stateById(states[i]));
                for (int i = 0; i < 64; i++) section.setBiome(i & 3, i >> 4, i >> 2 & 3, biomes.wrapAsHolder(biomes.byId(quarts[i])));
            }
            ListTag entities = tag.getList("block_entities", Tag.TAG_COMPOUND);
            for (int i = 0; i < entities.size(); i++) {
                CompoundTag e = entities.getCompound(i);
                BlockPos pos = new BlockPos(e.getInt("x"), e.getInt("y"), e.getInt("z"));
                BlockEntity entity = BlockEntity.loadStatic(pos, chunk.getBlockState(pos), e, level.registryAccess());
                if (entity != null) chunk.setBlockEntity(entity);
            }
            CompoundTag pdc = tag.getCompound("PublicBukkitValues");
            for (String key : pdc.getAllKeys()) chunk.persistentDataContainer.getRaw().put(key, pdc.get(key));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        chunk.setUnsaved(false);
        return chunk;
    }
}
