/*
 * Reads and writes biomes at quart resolution, four blocks per step on each axis, in the loaded
 * chunks of one world, translating between biome ids and integer handles. The set method writes
 * straight into a section's biome container and records its chunk column. Then flush marks those
 * chunks unsaved, sends their biomes out again and forgets the recorded columns, so written biomes
 * are only flagged for saving and resent once flush runs.
 */
package dev.mivovex.mc.world;

import dev.mivovex.server.platform.WorldBiomes;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainer;

/**
 * The biome quarts of one world's loaded chunks; handles are the ids of the world's biome
 * registry. Writes go straight into the section palettes; {@link #flush} saves and resends them.
 */
public final class McWorldBiomes implements WorldBiomes {

    private final ServerLevel world;
    private final Registry<Biome> registry;
    /**
     * Handles index this list in registry iteration order; the handles map goes back the other way
     * and returns -1 for unknown ids.
     */
    private final List<String> ids = new ArrayList<>();
    private final Object2IntOpenHashMap<String> handles = new Object2IntOpenHashMap<>();
    /**
     * Chunk columns touched by set since the last flush, as packed chunk positions.
     */
    private final LongOpenHashSet written = new LongOpenHashSet();

    public McWorldBiomes(ServerLevel world) {
        this.world = world;
        this.registry = world.registryAccess().registryOrThrow(Registries.BIOME);
        handles.defaultReturnValue(-1);
        for (Biome biome : registry) {
            handles.put(registry.getKey(biome).toString(), ids.size());
            ids.add(registry.getKey(biome).toString());
        }
    }

    /**
     * Takes block coordinates, unlike get and set, which take quart coordinates.
     */
    @Override public boolean loaded(int bx, int bz) { return WorldChecks.isChunkLoaded(world, bx >> 4, bz >> 4); }

    @Override public List<String> ids() { return ids; }

    /**
     * A bare id is read in the minecraft namespace, so plains resolves as minecraft:plains.
     */
    @Override public int handle(String id) { return handles.getInt(id.indexOf(':') < 0 ? "minecraft:" + id : id); }

    @Override public String id(int handle) { return handle >= 0 && handle < ids.size() ? ids.get(handle) : null; }

    /** The section holding a quart, or null when its chunk is not loaded or it lies outside the height. */
    private LevelChunkSection section(int x, int y, int z) {
        // Quart y >> 2 is the section y and quart x >> 2 the chunk x; for example, quart 9 lies in
        // chunk 2 at offset 9 & 3 = 1.
        int index = world.getSectionIndexFromSectionY(y >> 2);
        LevelChunk chunk = world.getChunkSource().getChunkNow(x >> 2, z >> 2);
        // getChunkNow does not load a chunk, so an absent chunk or a section index outside the
        // world's count gives null.
        return chunk == null || index < 0 || index >= world.getSectionsCount() ? null : chunk.getSection(index);
    }

    @Override public int get(int x, int y, int z) {
        LevelChunkSection section = section(x, y, z);
        return section == null ? -1 : registry.getId(section.getNoiseBiome(x & 3, y & 3, z & 3).value());
    }

    @SuppressWarnings({"unchecked", "cast", "RedundantCast"})
    @Override public int set(int x, int y, int z, int handle) {
        LevelChunkSection section = section(x, y, z);
        Biome biome = handle >= 0 ? registry.byId(handle) : null;
        // An unloaded quart or a handle with no biome writes nothing and returns -1.
        if (section == null || biome == null) return -1;
        Holder<Biome> previous = ((PalettedContainer<Holder<Biome>>) section.getBiomes())
                .getAndSetUnchecked(x & 3, y & 3, z & 3, registry.wrapAsHolder(biome));
        // The column is recorded even when the new biome equals the old one.
        written.add(ChunkPos.asLong(x >> 2, z >> 2));
        return registry.getId(previous.value());
    }

    @Override public int flush() {
        List<ChunkAccess> chunks = new ArrayList<>();
        for (long column : written) {
            LevelChunk chunk = world.getChunkSource().getChunkNow(ChunkPos.getX(column), ChunkPos.getZ(column));
            // Columns whose chunk has unloaded since are dropped along with the rest when the set
            // is cleared.
            if (chunk == null) continue;
            chunk.setUnsaved(true);
            chunks.add(chunk);
        }
        written.clear();
        if (!chunks.isEmpty()) world.getChunkSource().chunkMap.resendBiomesForChunks(chunks);
        // Counts only the chunks that were still loaded.
        return chunks.size();
    }
}
