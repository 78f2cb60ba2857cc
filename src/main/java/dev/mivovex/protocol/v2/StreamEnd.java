/*
 * Closes a stream id with its SHA-256 digest, which must be non-null.
 */
package dev.mivovex.protocol.v2;

import dev.mivovex.core.Sha256;

import java.util.Objects;

/** Either direction. */
public record StreamEnd(int id, Sha256 sha256) implements C2S, S2C {
    public StreamEnd {
        Objects.requireNonNull(sha256);
    }
}
