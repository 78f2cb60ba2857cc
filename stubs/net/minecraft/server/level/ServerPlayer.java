// Stand-in for the Minecraft 1.21.1 server (Mojang names).
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;

import org.bukkit.craftbukkit.entity.CraftPlayer;

/** An online player: its connection (null once it left) and the op level the player list gives it. */
public class ServerPlayer extends Player {
    public final MinecraftServer server;
    public ServerGamePacketListenerImpl connection;
    private boolean disconnected;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(EntityType.PLAYER, level, profile);
        this.server = server;
        this.connection = new ServerGamePacketListenerImpl(this);
    }

    @Override public CraftPlayer getBukkitEntity() { return (CraftPlayer) super.getBukkitEntity(); }
    public ServerLevel serverLevel() { return (ServerLevel) level(); }
    public boolean hasPermissions(int level) { return server.getPlayerList().opLevel(getGameProfile()) >= level; }
    public int getPermissionLevel() { return server.getPlayerList().opLevel(getGameProfile()); }
    public boolean hasDisconnected() { return disconnected; }
    public void disconnect() {
        disconnected = true;
        // The server keeps the connection object on disconnect; here it becomes null, so callers
        // must check it.
        connection = null;
    }
    /**
     * Prints to standard out instead of sending a chat packet.
     */
    public void sendSystemMessage(Component message) { System.out.println("chat " + getGameProfile().getName() + " " + message.getString()); }
    public void teleportTo(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        setLevel(level);
        moveTo(x, y, z, yRot, xRot);
    }
}
