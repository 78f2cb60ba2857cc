package dev.mivovex.paper;

/**
 * Which path a clientbound frame for a player travels. A pure function, so the choice can be
 * asked rather than inferred.
 *
 * <ul>
 *   <li>registered on {@code s2c}, not forced: {@link #MESSENGER};</li>
 *   <li>registered but forced to raw packets: {@link #PACKET};</li>
 *   <li>unregistered but spoke on {@code c2s}: {@link #PACKET};</li>
 *   <li>neither: {@link #NONE}, and the frame is dropped.</li>
 * </ul>
 */
public enum S2CRoute {
  /** Through the Bukkit messenger. */
  MESSENGER,
  /** As a raw custom payload packet. */
  PACKET,
  /** No registration and no c2s message: drop. */
  NONE;

  /**
   * The route for a send, from whether the player registered {@code s2c}, whether its connection
   * has spoken on {@code c2s}, and whether raw packets are forced.
   */
  static S2CRoute of(boolean registered, boolean spokeC2S, boolean forcePacket) {
    // Forcing raw packets alone never reaches a player: the player must still have registered s2c
    // or spoken on c2s.
    if (!registered && !spokeC2S) {
      return NONE;
    }
    // A player who spoke but never registered goes by packet even when packets are not forced,
    // because the messenger only sends on registered channels.
    return registered && !forcePacket ? MESSENGER : PACKET;
  }
}
