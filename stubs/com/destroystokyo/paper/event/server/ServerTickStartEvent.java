// Stand-in for the Paper 1.21.1 API (com.destroystokyo).
package com.destroystokyo.paper.event.server;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class ServerTickStartEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();
    public static HandlerList getHandlerList() { return HANDLERS; }

    /**
     * The tick number is dropped; Paper's event returns it from getTickNumber.
     */
    public ServerTickStartEvent(int tickNumber) {}
}
