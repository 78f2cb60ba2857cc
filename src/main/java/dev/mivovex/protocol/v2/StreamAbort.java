/*
 * Carries a stream id and a reason text, which the constructor requires non-null.
 */
package dev.mivovex.protocol.v2;

import java.util.Objects;

/** Either direction. */
public record StreamAbort(int id, String reason) implements C2S, S2C {
    public StreamAbort {
        Objects.requireNonNull(reason);
    }
}
