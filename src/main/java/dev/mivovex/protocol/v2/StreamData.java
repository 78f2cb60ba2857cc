package dev.mivovex.protocol.v2;

import java.util.Objects;

/** Either direction: the next bytes of stream {@code id}. */
public record StreamData(int id, byte[] bytes) implements C2S, S2C {
    public StreamData {
        Objects.requireNonNull(bytes);
    }
}
