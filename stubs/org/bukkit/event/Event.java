// Stand-in for the Paper 1.21.1 API (Bukkit).
package org.bukkit.event;

public abstract class Event {
    /**
     * Found here by reflection through HandlerList.of; in Bukkit every event class must supply
     * this itself.
     */
    public HandlerList getHandlers() { return HandlerList.of(getClass()); }

    public String getEventName() { return getClass().getSimpleName(); }
}
