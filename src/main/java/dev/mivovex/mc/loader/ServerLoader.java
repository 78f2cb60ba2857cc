package dev.mivovex.mc.loader;

import com.mojang.brigadier.CommandDispatcher;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Loader-agnostic seam over the server lifecycle, registration, and packet transport.
 * No loader-specific type crosses it. Made available through {@link Loaders}.
 */
public interface ServerLoader extends LoaderInfo {
    // Server lifecycle
    void onServerStarting(Consumer<MinecraftServer> h);
    /**
     * Each on method registers a handler for that event; none of them returns anything.
     */
    void onServerStarted(Consumer<MinecraftServer> h);
    void onServerStopping(Consumer<MinecraftServer> h);
    void onServerStopped(Consumer<MinecraftServer> h);
    void onAfterSave(Consumer<MinecraftServer> h);

    // Ticks
    void onStartServerTick(Consumer<MinecraftServer> h);
    /**
     * Called per level, with the level being ticked.
     */
    void onStartWorldTick(Consumer<ServerLevel> h);
    void onEndServerTick(Consumer<MinecraftServer> h);
    /**
     * The handler gets both the server and the level being unloaded.
     */
    void onWorldUnload(BiConsumer<MinecraftServer, ServerLevel> h);

    // Players
    void onPlayerJoin(Consumer<ServerPlayer> h);
    void onPlayerDisconnect(Consumer<ServerPlayer> h);

    // Brigadier commands (registration time)
    void onCommands(BiConsumer<CommandDispatcher<CommandSourceStack>, CommandBuildContext> h);

    // Packet transport: inbound payloads and outbound sends.
    void receiveC2S(BiConsumer<ServerPlayer, byte[]> handler);
    /**
     * Reports whether the given player can take outbound payloads from sendS2C.
     */
    boolean canSendS2C(ServerPlayer player);
    void sendS2C(ServerPlayer player, byte[] data);

    /** Permission check for a node, with an operator level to fall back on. */
    boolean hasPermission(ServerPlayer player, String node, int opFallbackLevel);
}
