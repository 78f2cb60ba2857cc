package dev.mivovex.server.net;

import java.util.UUID;

/**
 * The engine's side of a player's connection.
 *
 * @param <P> the platform's player handle
 */
public interface ServerTransport<P> {

    /** The player this transport serves. */
    P player();

    /**
     * The player's UUID, the identity half of a Profile; playerName is only for display, so
     * compare players by this id, not by name.
     */
    UUID playerId();

    /** The player's display name. */
    String playerName();

    /** @return whether frames can be sent */
    boolean canSend();

    /** Queue a frame for transmission. */
    void send(byte[] frame);

    /** Handle the client's acknowledgement of {@code sequence}. */
    void acknowledge(int sequence);

    /** Whether the chunk column is tracked for this player. */
    boolean tracks(int chunkX, int chunkZ);

    /** Re-send a chunk column to the client. */
    void resendChunk(int chunkX, int chunkZ);

    /** Close the channel for a reason. */
    void disconnect(String reason);
}
