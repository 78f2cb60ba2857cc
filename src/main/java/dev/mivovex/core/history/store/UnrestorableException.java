/*
 * A CorruptDataException subtype that carries only a message.
 */
package dev.mivovex.core.history.store;

public final class UnrestorableException extends CorruptDataException {

    public UnrestorableException(String message) {
        super(message);
    }
}
