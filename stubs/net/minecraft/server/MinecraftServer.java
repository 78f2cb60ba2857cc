// Stand-in for the Minecraft 1.21.1 server (Mojang names).
package net.minecraft.server;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.WorldData;

/**
 * The server: its levels (each in a folder of the server directory), players, commands and
 * ticks. Whoever plays the Bukkit side sets {@link #hooks} to hear ticks and saves.
 */
public class MinecraftServer implements Executor {
    private static MinecraftServer instance;

    /** What the Bukkit side does at a tick's start and end and before a level saves. */
    public interface Hooks {
        default void tickStart(int tick) {}
        default void tickEnd(int tick) {}
        default void levelSaving(ServerLevel level) {}
        default void chunkLoaded(ServerLevel level, int x, int z, boolean fresh) {}
        default void entityAdded(ServerLevel level, net.minecraft.world.entity.Entity entity) {}
    }

    public Hooks hooks = new Hooks() {};
    private final Path directory;
    private final RegistryAccess.Frozen registries = RegistryAccess.of(BuiltInRegistries.BLOCK, BuiltInRegistries.ITEM,
            BuiltInRegistries.ENTITY_TYPE, BuiltInRegistries.BLOCK_ENTITY_TYPE, Biomes.registry(),
            net.minecraft.world.level.levelgen.feature.ConfiguredFeature.registry());
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final GameProfileCache profileCache = new GameProfileCache();
    private final Commands commands = new Commands();
    private final WorldData worldData = new WorldData();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private volatile Thread serverThread = Thread.currentThread();
    private int tickCount;

    public MinecraftServer(Path directory) {
        this.directory = directory;
        instance = this;
    }

    public static MinecraftServer getServer() { return instance; }

    public Path serverDirectory() { return directory; }
    public RegistryAccess.Frozen registryAccess() { return registries; }
    public WorldData getWorldData() { return worldData; }
    public Commands getCommands() { return commands; }
    public PlayerList getPlayerList() { return playerList; }
    public GameProfileCache getProfileCache() { return profileCache; }
    public boolean isDedicatedServer() { return true; }
    /**
     * The level is null and output goes to standard out; the server's console source stands in the
     * overworld at its spawn point.
     */
    public CommandSourceStack createCommandSourceStack() { return new CommandSourceStack(this, null, 4, System.out::println); }

    /** Adds a level named as its folder. */
    public ServerLevel createLevel(String name, ResourceKey<Level> dimension) {
        ServerLevel level = new ServerLevel(this, name, dimension);
        levels.put(dimension, level);
        return level;
    }
    public void removeLevel(ServerLevel level) { levels.remove(level.dimension(), level); }
    public Iterable<ServerLevel> getAllLevels() { return List.copyOf(levels.values()); }
    public ServerLevel getLevel(ResourceKey<Level> dimension) { return levels.get(dimension); }
    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }
    /**
     * Resolves under the overworld's folder, so the overworld must already be created; the server
     * resolves under its world storage folder.
     */
    public Path getWorldPath(LevelResource resource) { return overworld().folder().resolve(resource.getId()).normalize(); }

    public Thread getRunningThread() { return serverThread; }
    public boolean isSameThread() { return Thread.currentThread() == serverThread; }
    /** Runs at once on the server thread, else at the next tick. */
    @Override public void execute(Runnable task) {
        if (isSameThread()) task.run();
        else tasks.add(task);
    }
    public int getTickCount() { return tickCount; }

    /** One tick: queued tasks, then the tick start and end hooks. */
    public void tickServer() {
        // The loop polls until the queue is empty, so tasks queued during it still run this tick;
        // the server's tick also ticks levels, entities and autosaves, which never happens here.
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
        tickCount++;
        hooks.tickStart(tickCount);
        hooks.tickEnd(tickCount);
    }
    public void saveAllChunks() { levels.values().forEach(level -> level.save(true)); }
}
