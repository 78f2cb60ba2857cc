// Stand-in for the Minecraft 1.21.1 server (Mojang names).
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.properties.Property;

public class WitherSkullBlock extends Block {
    public WitherSkullBlock(Property<?> placement) { super(placement); }

    /** The stand-in spawns no wither. */
    public static void checkSpawn(Level level, BlockPos pos) {}
}
