/*
 * Carries the count an edit reached and the budget it crossed; as an IllegalStateException
 * subtype, handlers of that type also catch it.
 */
package dev.mivovex.core.edit;

/** An edit would touch more cells than its budget allows. */
public final class EditTooLargeException extends IllegalStateException {

    private final long cells;
    private final long limit;

    public EditTooLargeException(String message, long cells, long limit) {
        super(message);
        this.cells = cells;
        this.limit = limit;
    }

    /** The cells the edit would touch. */
    public long cells() {
        return cells;
    }

    /** The budget it crossed. */
    public long limit() {
        return limit;
    }
}
