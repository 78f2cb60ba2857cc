/*
 * Carries the weather brush's one setting: which of the four modes it uses.
 */
package dev.mivovex.core.brush;

import java.util.Objects;

/** Weather brush settings. */
public record WeatherSpec(Mode mode) {
  public enum Mode { ERODE, FILL_IN, ROUGHEN, MELT }
  /**
   * Construction with a null mode throws NullPointerException.
   */
  public WeatherSpec { Objects.requireNonNull(mode); }
}
