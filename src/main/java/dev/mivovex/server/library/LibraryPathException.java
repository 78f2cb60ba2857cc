package dev.mivovex.server.library;

/**
 * A library path was rejected.
 */
public final class LibraryPathException extends Exception {

    /**
     * Checked exception, so callers must catch or declare it; only the message is kept.
     */
    public LibraryPathException(String message) {
        super(message);
    }
}
