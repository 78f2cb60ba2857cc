// Stand-in for the Paper 1.21.1 API (Bukkit).
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class BlockIgniteEvent extends BlockEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    public static HandlerList getHandlerList() { return HANDLERS; }
    private boolean cancelled;
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
    private final IgniteCause cause;
    private final Block ignitingBlock;

    public BlockIgniteEvent(Block block, IgniteCause cause, Block ignitingBlock) {
        super(block);
        this.cause = cause;
        this.ignitingBlock = ignitingBlock;
    }

    public IgniteCause getCause() { return cause; }
    public Block getIgnitingBlock() { return ignitingBlock; }

    /**
     * Only two causes here; Bukkit's IgniteCause has more, such as FLINT_AND_STEEL and LIGHTNING.
     */
    public enum IgniteCause {
        LAVA, SPREAD
    }
}
