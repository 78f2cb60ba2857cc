/*
 * Checked exception for frames the codec refuses to encode or decode.
 */
package dev.mivovex.protocol.v2;

/** A malformed or over-limit frame. */
public class ProtocolException extends Exception {

    public ProtocolException(String message) {
        super(message);
    }
}
