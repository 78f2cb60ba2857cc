// Stand-in for the Paper 1.21.1 API (Bukkit).
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public abstract class PlayerBucketEvent extends PlayerEvent implements Cancellable {
    private boolean cancelled;
    private final Block block;

    /**
     * Bukkit also takes clicked block, face, bucket and item.
     */
    protected PlayerBucketEvent(Player player, Block block) {
        super(player);
        this.block = block;
    }

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
    public Block getBlock() { return block; }
}
