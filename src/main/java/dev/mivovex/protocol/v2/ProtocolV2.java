package dev.mivovex.protocol.v2;

/**
 * Protocol constants.
 *
 * <p>Limits: client frames at most {@link #MAX_C2S_FRAME},
 * server frames at most {@link #MAX_S2C_FRAME}.</p>
 */
public final class ProtocolV2 {

    /** The protocol version. */
    public static final int VERSION = 6;

    /** The largest accepted client frame. */
    public static final int MAX_C2S_FRAME = 32_000;

    /** The largest frame the server sends. */
    public static final int MAX_S2C_FRAME = 256 * 1024;

    /**
     * MAX_S2C_FRAME is 262,144 bytes, about eight times the client limit.
     */
    private ProtocolV2() {}
}
