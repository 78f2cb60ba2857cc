// Stand-in for the Paper 1.21.1 API (Bukkit).
package org.bukkit.event.player;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public class PlayerInteractAtEntityEvent extends PlayerInteractEntityEvent {
    private static final HandlerList HANDLERS = new HandlerList();
    public static HandlerList getHandlerList() { return HANDLERS; }
    /**
     * No clicked position, unlike Bukkit's getClickedPosition.
     */
    public PlayerInteractAtEntityEvent(Player player, Entity rightClicked) { super(player, rightClicked); }
}
