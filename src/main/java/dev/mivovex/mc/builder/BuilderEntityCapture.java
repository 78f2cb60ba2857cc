package dev.mivovex.mc.builder;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

/**
 * Collects entities added to one level by the thread that opened the capture, while it is open.
 */
public final class BuilderEntityCapture implements AutoCloseable {

  /** At most one capture is open at a time. */
  private static volatile BuilderEntityCapture open;

  private final ServerLevel world;
  private final Thread thread;
  private final List<Entity> added = new ArrayList<>();

  private BuilderEntityCapture(ServerLevel world) {
    this.world = world;
    this.thread = Thread.currentThread();
  }

  /** Start a capture, or null if another capture is already open. */
  public static BuilderEntityCapture open(ServerLevel world) {
    Objects.requireNonNull(world);
    // Check and set under the class lock so two threads can never both open a capture.
    synchronized (BuilderEntityCapture.class) {
      if (open != null) {
        return null;
      }
      BuilderEntityCapture capture = new BuilderEntityCapture(world);
      open = capture;
      return capture;
    }
  }

  /** Records an added entity if it belongs to the open capture's level and thread. */
  public static void added(ServerLevel world, Entity entity) {
    // Read the field once so all three checks apply to the same capture. Only the opening thread
    // ever appends, so the unsynchronized list is written by one thread.
    BuilderEntityCapture capture = open;
    if (capture == null || capture.world != world || capture.thread != Thread.currentThread()) {
      return;
    }
    capture.added.add(entity);
  }

  /** The entities captured so far, oldest first. */
  public List<Entity> entities() {
    // A snapshot: later additions do not show in it.
    return List.copyOf(added);
  }

  @Override
  public void close() {
    synchronized (BuilderEntityCapture.class) {
      // Clear only if this capture is still the open one, so closing twice does nothing.
      if (open == this) {
        open = null;
      }
    }
  }
}
