package dev.mivovex.paper;

import dev.mivovex.protocol.v2.MessageType;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Connections that arrived before this enabling, with how many of their frames have been
 * dropped. Keys are held weakly, so a closed connection drops out.
 */
final class ReloadedConnections<K> {

  enum Verdict {
    /** Not tracked, or a {@code HELLO}: deliver it. */
    FORWARD,
    /** The first frame dropped from this connection. */
    DROP_AND_TELL,
    /** A later dropped frame. */
    DROP
  }

  private final Map<K, Integer> dropped =
      Collections.synchronizedMap(new WeakHashMap<K, Integer>());

  /** A connection that is here because of a previous enabling. */
  void joinedBefore(K connection) {
    // putIfAbsent keeps an existing count, so marking a connection a second time does not reset
    // it.
    dropped.putIfAbsent(connection, 0);
  }

  /** Stops tracking this connection, so its frames are delivered again. */
  void forget(K connection) {
    dropped.remove(connection);
  }

  boolean tracks(K connection) {
    return dropped.containsKey(connection);
  }

  /** What one frame from this connection should now do. */
  Verdict receive(K connection, MessageType type) {
    // The synchronized map locks on itself, so this block shares its lock. That keeps two frames
    // from one connection from both seeing a zero count and both telling the player.
    synchronized (dropped) {
      Integer count = dropped.get(connection);
      if (count == null) {
        return Verdict.FORWARD;
      }
      // A HELLO ends the tracking and is delivered.
      if (type == MessageType.HELLO) {
        dropped.remove(connection);
        return Verdict.FORWARD;
      }
      dropped.put(connection, count + 1);
      // count is the value before this frame, so 0 means this is the first drop.
      return count == 0 ? Verdict.DROP_AND_TELL : Verdict.DROP;
    }
  }

  /** Frames dropped from this connection this enabling, or -1 where none was tracked. */
  int dropped(K connection) {
    Integer count = dropped.get(connection);
    return count == null ? -1 : count;
  }

  void clear() {
    dropped.clear();
  }
}
