// Stand-in for the Minecraft 1.21.1 server (Mojang names).
package net.minecraft.server.network;

import java.util.function.Consumer;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;

/** A player's connection; what is sent goes to {@link #out}, which the stand-in server sets. */
public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;
    public Consumer<Packet<?>> out = p -> {};
    private int ackedSequence = -1;

    public ServerGamePacketListenerImpl(ServerPlayer player) { this.player = player; }

    public void send(Packet<?> packet) { out.accept(packet); }
    /**
     * Only records the highest sequence; the server also sends the client an acknowledgement.
     */
    public void ackBlockChangesUpTo(int sequence) { ackedSequence = Math.max(ackedSequence, sequence); }
}
