// Stand-in for the Minecraft 1.21.1 server (Mojang names).
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * The direction goes unused, so canSurvive stays true, unlike the server's, which checks the block
 * it grows from.
 */
public abstract class GrowingPlantBlock extends Block {
    private final Direction growthDirection;

    protected GrowingPlantBlock(Direction growthDirection, Property<?>... properties) {
        super(properties);
        this.growthDirection = growthDirection;
    }
}
