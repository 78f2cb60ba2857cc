package dev.mivovex.server.engine.impl;

/**
 * Where the acknowledgements go: {@code (player, sequence)} → ACK the player.
 *
 * @param <P> the player model
 */
@FunctionalInterface
public interface AckSink<P> {
    /**
     * A functional interface, so a lambda or method reference can serve as the sink.
     */
    void ack(P player, int sequence);
}
