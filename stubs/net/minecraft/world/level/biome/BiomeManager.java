// Stand-in for the Minecraft 1.21.1 server (Mojang names).
package net.minecraft.world.level.biome;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;

/** Looks biomes up by quart (no fuzz in the stand-in). */
public class BiomeManager {
    private final NoiseBiomeSource source;

    /**
     * Takes no zoom seed, unlike the server's constructor, which takes the source and a long seed.
     */
    public BiomeManager(NoiseBiomeSource source) { this.source = source; }

    public BiomeManager withDifferentSource(NoiseBiomeSource other) { return new BiomeManager(other); }
    public Holder<Biome> getBiome(BlockPos pos) { return source.getNoiseBiome(pos.getX() >> 2, pos.getY() >> 2, pos.getZ() >> 2); }

    public interface NoiseBiomeSource {
        Holder<Biome> getNoiseBiome(int x, int y, int z);
    }
}
