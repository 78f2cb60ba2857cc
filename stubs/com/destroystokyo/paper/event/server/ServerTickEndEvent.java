// Stand-in for the Paper 1.21.1 API (com.destroystokyo).
package com.destroystokyo.paper.event.server;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class ServerTickEndEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();
    public static HandlerList getHandlerList() { return HANDLERS; }

    /**
     * All three values are dropped; Paper's event keeps them for its getters.
     */
    public ServerTickEndEvent(int tickNumber, double tickDuration, long timeRemaining) {}
}
