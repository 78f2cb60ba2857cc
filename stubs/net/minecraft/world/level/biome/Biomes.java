// Stand-in for the Minecraft 1.21.1 server (Mojang names).
package net.minecraft.world.level.biome;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class Biomes {
    public static final ResourceKey<Biome> PLAINS = key("plains"), DESERT = key("desert"), FOREST = key("forest"), OCEAN = key("ocean");

    private static ResourceKey<Biome> key(String id) { return ResourceKey.create(Registries.BIOME, ResourceLocation.withDefaultNamespace(id)); }

    /**
     * The server's Biomes holds only keys; here each call builds a new registry with just these
     * four.
     */
    public static Registry<Biome> registry() {
        Registry<Biome> r = new Registry<>(Registries.BIOME);
        for (ResourceKey<Biome> k : java.util.List.of(PLAINS, DESERT, FOREST, OCEAN)) r.register(k.location(), new Biome());
        return r;
    }
}
