// Stand-in for the Paper 1.21.1 API (Bukkit).
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public class BlockPlaceEvent extends BlockEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    public static HandlerList getHandlerList() { return HANDLERS; }
    /** Console {@code veto true}: each place event starts cancelled, as another plug-in's listener would leave it. */
    public static volatile boolean vetoed;
    private boolean cancelled = vetoed;
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
    private final boolean canBuild;

    /**
     * Only the placed block and canBuild are kept; Bukkit also stores the other arguments for its
     * getters.
     */
    public BlockPlaceEvent(Block placedBlock, BlockState blockReplacedState, Block blockAgainst, ItemStack itemInHand, Player player, boolean canBuild, EquipmentSlot hand) {
        super(placedBlock);
        this.canBuild = canBuild;
    }

    public boolean canBuild() { return canBuild; }
}
