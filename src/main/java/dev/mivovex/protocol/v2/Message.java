package dev.mivovex.protocol.v2;

public sealed interface Message permits C2S, S2C {

    /** The wire type; derived from the concrete class. */
    default MessageType type() {
        // The type follows the runtime class, so it cannot disagree with the record sent.
        return MessageType.of(getClass());
    }
}
