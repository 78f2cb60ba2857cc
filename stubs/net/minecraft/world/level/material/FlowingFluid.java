// Stand-in for the Minecraft 1.21.1 server (Mojang names).
package net.minecraft.world.level.material;

import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/** Water or lava, source or flowing; the pair shares its block and tick delay. */
public class FlowingFluid extends Fluid {
    private final String name;
    private final boolean source;
    private final int tickDelay;
    private final FluidState[] states = new FluidState[16];
    FlowingFluid other;

    FlowingFluid(String name, boolean source, int tickDelay) {
        this.name = name;
        this.source = source;
        this.tickDelay = tickDelay;
    }

    public FlowingFluid getSource() { return source ? this : other; }
    public FlowingFluid getFlowing() { return source ? other : this; }
    public boolean isSource() { return source; }
    @Override public boolean isSame(Fluid f) { return f == this || f == other; }
    /**
     * The level is ignored; Minecraft's lava uses 10 ticks in ultrawarm dimensions.
     */
    @Override public int getTickDelay(LevelReader level) { return tickDelay; }
    @Override public FluidState defaultFluidState() { return getSource().stateOf(0); }

    /** The fluid state of a liquid block's level. */
    public FluidState stateOf(int level) {
        FlowingFluid s = getSource(), f = getFlowing();
        if (s.states[level] == null) s.states[level] = level == 0 ? new FluidState(s, 8, false) : new FluidState(f, level >= 8 ? 8 : 8 - level, level >= 8);
        return s.states[level];
    }

    Block block() { return name.equals("water") ? Blocks.WATER : Blocks.LAVA; }

    BlockState legacyBlock(FluidState state) {
        int level = state.isSource() ? 0 : state.falling ? 8 : 8 - state.getAmount();
        return block().defaultBlockState().setValue(BlockStateProperties.LEVEL, level);
    }
    @Override public String toString() { return (source ? "" : "flowing_") + name; }
}
