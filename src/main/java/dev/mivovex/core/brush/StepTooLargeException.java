package dev.mivovex.core.brush;

/**
 * A single brush step would write more cells than its limit allows.
 */
public final class StepTooLargeException extends IllegalStateException {
  private final long limit;

  public StepTooLargeException(long limit) {
    // The cap appears in the message and is also returned by limit().
    super("A brush step writes more than " + limit + " cells");
    this.limit = limit;
  }

  /** The cap the step crossed. */
  public long limit() { return limit; }
}
