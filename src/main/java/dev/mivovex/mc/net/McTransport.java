package dev.mivovex.mc.net;

import dev.mivovex.server.net.ServerTransport;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/**
 * Minecraft-typed view of the server transport; the player id and name come from the
 * {@link ServerPlayer}, or are null when there is none.
 */
public interface McTransport extends ServerTransport<ServerPlayer> {

    @Override
    default UUID playerId() {
        // player() is read once, so the null check and the id lookup see the same player.
        ServerPlayer player = player();
        return player == null ? null : player.getUUID();
    }

    @Override
    default String playerName() {
        ServerPlayer player = player();
        // The name is taken from the player's game profile; with no player it is null.
        return player == null ? null : player.getGameProfile().getName();
    }
}
