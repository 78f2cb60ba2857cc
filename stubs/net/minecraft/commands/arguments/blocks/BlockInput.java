// Stand-in for the Minecraft 1.21.1 server (Mojang names).
package net.minecraft.commands.arguments.blocks;

import net.minecraft.world.level.block.state.BlockState;

public class BlockInput {
    /**
     * Only a state here, while Minecraft's also carries block-entity NBT.
     */
    private final BlockState state;

    public BlockInput(BlockState state) { this.state = state; }

    public BlockState getState() { return state; }
}
