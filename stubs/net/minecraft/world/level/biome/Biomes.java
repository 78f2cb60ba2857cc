// Stand-in for the Minecraft 1.21.1 server (Mojang names).
package net.minecraft.world.level.biome;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class Biomes {
    public static final ResourceKey<Biome> PLAINS = key("plains");
    public static final ResourceKey<Biome> DESERT = key("desert");
    public static final ResourceKey<Biome> FOREST = key("forest");
    public static final ResourceKey<Biome> OCEAN = key("ocean");
    public static final ResourceKey<Biome> SNOWY_PLAINS = key("snowy_plains");
    public static final ResourceKey<Biome> THE_VOID = key("the_void");

    private Biomes() {}

    private static ResourceKey<Biome> key(String id) { return ResourceKey.create(Registries.BIOME, ResourceLocation.withDefaultNamespace(id)); }

    /** The biome registry of the stand-in server, plains first. */
    public static Registry<Biome> registry() {
        Registry<Biome> r = new Registry<>(Registries.BIOME);
        float[] temperatures = {0.8f, 2f, 0.7f, 0.5f, 0f, 0.5f};
        ResourceKey<?>[] keys = {PLAINS, DESERT, FOREST, OCEAN, SNOWY_PLAINS, THE_VOID};
        for (int i = 0; i < keys.length; i++) r.register(keys[i].location(), new Biome(temperatures[i]));
        return r;
    }
}
