// Stand-in for the Minecraft 1.21.1 server (Mojang names).
package net.minecraft.server.level;

import io.papermc.paper.configuration.WorldConfiguration;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

import org.bukkit.craftbukkit.CraftWorld;

/** A level of the stand-in server, named as its Bukkit world and kept in the server folder under that name. */
public class ServerLevel extends Level implements net.minecraft.world.level.WorldGenLevel {
    private final MinecraftServer server;
    private final String name;
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);
    private final StructureTemplateManager structures = new StructureTemplateManager();
    private final WorldConfiguration paperConfig = new WorldConfiguration();
    private CraftWorld world;

    public ServerLevel(MinecraftServer server, String name, ResourceKey<Level> dimension) {
        super(dimension, server.registryAccess());
        this.server = server;
        this.name = name;
    }

    public MinecraftServer getServer() { return server; }
    @Override public ServerChunkCache getChunkSource() { return chunkSource; }
    public StructureTemplateManager getStructureManager() { return structures; }
    public WorldConfiguration paperConfig() { return paperConfig; }
    public Path folder() { return server.serverDirectory().resolve(name); }
    public List<ServerPlayer> players() {
        return server.getPlayerList().getPlayers().stream().filter(p -> p.serverLevel() == this).toList();
    }

    public CraftWorld getWorld() {
        if (world == null) world = new CraftWorld(name, this);
        return world;
    }

    /** Writes every loaded chunk; the server's save hook runs first (the Bukkit world save event). */
    public void save(boolean flush) {
        server.hooks.levelSaving(this);
        chunkSource.saveAll();
    }
    /**
     * Saves every loaded chunk on each call; Paper's incremental save writes only up to its
     * per-tick chunk limit.
     */
    public void saveIncrementally(boolean doFull) { save(doFull); }
}
