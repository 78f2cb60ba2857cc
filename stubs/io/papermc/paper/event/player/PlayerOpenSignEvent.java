// Stand-in for the Paper 1.21.1 API (io.papermc).
package io.papermc.paper.event.player;

public class PlayerOpenSignEvent {
    public enum Cause {
        PLACE, PLUGIN, UNKNOWN
    }
}
