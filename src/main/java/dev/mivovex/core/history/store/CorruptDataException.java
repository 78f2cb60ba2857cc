/*
 * Checked IOException subtype, so bad stored data goes through the same handling as other I/O
 * errors.
 */
package dev.mivovex.core.history.store;

import java.io.IOException;

/**
 * Stored history that does not decode: damaged, truncated, or out of its limits.
 */
public class CorruptDataException extends IOException {

    public CorruptDataException(String message) {
        super(message);
    }

    public CorruptDataException(String message, Throwable cause) {
        super(message, cause);
    }
}
