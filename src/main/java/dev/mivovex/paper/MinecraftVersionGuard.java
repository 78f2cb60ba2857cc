package dev.mivovex.paper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Optional;
import java.util.Properties;
import java.util.function.Supplier;

/**
 * Stops a Mivovex built for one Minecraft version from running on another.
 *
 * <p>The check compares the version the jar was built for, read from a resource in the jar, with
 * the version the server runs. On a mismatch the plugin stays disabled and says why.
 */
final class MinecraftVersionGuard {

  /** Written by the build, next to the classes it describes. */
  static final String RESOURCE = "mivovex-paper.properties";

  private MinecraftVersionGuard() {
  }

  /** The version this jar was built for, or a refusal to guess. */
  static String builtFor() {
    // try-with-resources closes the stream on every path, including the throws below.
    try (InputStream in = MinecraftVersionGuard.class.getClassLoader()
        .getResourceAsStream(RESOURCE)) {
      if (in == null) {
        throw new IllegalStateException(RESOURCE + " is missing from the plugin jar");
      }
      Properties properties = new Properties();
      properties.load(in);
      // A missing key and a blank value both fall to the empty default, so both end in the same
      // refusal.
      String version = properties.getProperty("minecraft", "").trim();
      if (version.isEmpty()) {
        throw new IllegalStateException(RESOURCE + " names no Minecraft version");
      }
      return version;
    } catch (IOException e) {
      throw new UncheckedIOException("could not read " + RESOURCE, e);
    }
  }

  /**
   * The reason this server cannot run this build, or empty when it can.
   *
   * <p>A failure to find out either version counts as a refusal, never as a match.
   */
  static Optional<String> refusalFor(Supplier<String> built, Supplier<String> actual) {
    // LinkageError is caught as well as RuntimeException, so a supplier that fails to link still
    // yields a refusal instead of escaping.
    try {
      return refusal(built.get(), actual.get());
    } catch (RuntimeException | LinkageError e) {
      return Optional.of("Mivovex for Paper could not check the Minecraft version, so it"
          + " stays disabled: " + e);
    }
  }

  static Optional<String> refusal(String built, String actual) {
    // This is an exact string match with no normalisation: a build for 1.21 refuses a server that
    // reports 1.21.1.
    if (built.equals(actual)) {
      return Optional.empty();
    }
    return Optional.of("Mivovex for Paper is built for Minecraft " + built + " only, and this"
        + " server runs Minecraft " + actual + ", so it stays disabled (it uses server internals"
        + " that differ between versions). Install the Mivovex build for Minecraft " + actual
        + " if there is one, or run Paper " + built + ".");
  }
}
