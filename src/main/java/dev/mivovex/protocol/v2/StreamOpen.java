package dev.mivovex.protocol.v2;

import java.util.Objects;

/**
 * Either direction: the sender opens stream {@code id}; data follows as {@link StreamData} within
 * the credit the receiver grants, and {@link StreamEnd} closes it.
 *
 * @param request the request the stream answers, or 0 when the sender opened it unasked
 * @param size    the total bytes, or -1 when not known ahead
 * @param name    what the kind needs beyond itself (a library path, a preview id), may be empty
 */
public record StreamOpen(int id, StreamKind kind, int request, long size, String name) implements C2S, S2C {
    public StreamOpen {
        Objects.requireNonNull(kind);
        Objects.requireNonNull(name);
    }
}
