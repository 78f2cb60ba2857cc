/*
 * Carries, beside its message, the count a region reached and the limit it passed, so a caller can
 * report both numbers without parsing the text.
 */
package dev.mivovex.core.region;

/**
 * A region covers more cells, sections or chunk columns than a limit allows.
 */
public class RegionTooLargeException extends RuntimeException {

  private final long cells;
  private final long limit;

  public RegionTooLargeException(String message, long cells, long limit) {
    super(message);
    this.cells = cells;
    this.limit = limit;
  }

  /** How many units the region needs (counted up to the point it failed). */
  public long cells() {
    return cells;
  }

  /**
   * The limit that was passed, exactly as the caller supplied it.
   */
  public long limit() {
    return limit;
  }
}
