// Stand-in for the Paper 1.21.1 API (Bukkit).
package org.bukkit.event.block;

import java.util.List;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public class BlockMultiPlaceEvent extends BlockPlaceEvent {
    private final List<BlockState> states;

    public BlockMultiPlaceEvent(List<BlockState> states, Block clicked, ItemStack itemInHand, Player player, boolean canBuild, EquipmentSlot hand) {
        super(states.get(0).getBlock(), states.get(0), clicked, itemInHand, player, canBuild, hand);
        this.states = states;
    }

    /**
     * Returns the given list itself; Bukkit returns an immutable copy.
     */
    public List<BlockState> getReplacedBlockStates() { return states; }
}
