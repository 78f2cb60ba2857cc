// Stand-in for the Minecraft 1.21.1 server (Mojang names).
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** The online players and the op levels (kept across joins). */
public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    private final Map<UUID, Integer> ops = new HashMap<>();

    public PlayerList(MinecraftServer server) { this.server = server; }

    public List<ServerPlayer> getPlayers() { return players; }
    public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer p : players) if (p.getUUID().equals(id)) return p;
        return null;
    }
    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer p : players) if (p.getGameProfile().getName().equalsIgnoreCase(name)) return p;
        return null;
    }
    public void placeNewPlayer(ServerPlayer player) {
        server.getProfileCache().add(player.getGameProfile());
        players.add(player);
        player.serverLevel().addFreshEntity(player);
    }
    public void remove(ServerPlayer player) {
        players.remove(player);
        player.discard();
        player.disconnect();
    }
    /**
     * Always grants level 4 and keeps it only in memory; the server uses its configured op level
     * and saves ops to a file.
     */
    public void op(GameProfile profile) { ops.put(profile.getId(), 4); }
    public void deop(GameProfile profile) { ops.remove(profile.getId()); }
    public int opLevel(GameProfile profile) { return ops.getOrDefault(profile.getId(), 0); }
}
