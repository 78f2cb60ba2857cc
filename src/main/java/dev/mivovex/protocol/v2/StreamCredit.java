/*
 * Grants a stream id a byte count; negatives are rejected, zero allowed.
 */
package dev.mivovex.protocol.v2;

/** Either direction. */
public record StreamCredit(int id, long bytes) implements C2S, S2C {
    public StreamCredit {
        if (bytes < 0) throw new IllegalArgumentException("Negative credit");
    }
}
