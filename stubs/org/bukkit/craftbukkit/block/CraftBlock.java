// Stand-in for CraftBukkit (Paper 1.21.1 server).
package org.bukkit.craftbukkit.block;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.LevelAccessor;
import org.bukkit.World;
import org.bukkit.block.Block;

public class CraftBlock implements Block {
    private final LevelAccessor world;
    private final BlockPos position;

    public CraftBlock(LevelAccessor world, BlockPos position) {
        this.world = world;
        this.position = position.immutable();
    }

    public static CraftBlock at(LevelAccessor world, BlockPos position) {
        return new CraftBlock(world, position);
    }

    public LevelAccessor getHandle() { return world; }
    public BlockPos getPosition() { return position; }
    @Override public int getX() { return position.getX(); }
    @Override public int getY() { return position.getY(); }
    @Override public int getZ() { return position.getZ(); }
    /**
     * Casts to ServerLevel, so blocks on other accessors throw here; CraftBukkit goes through the
     * accessor's owning level.
     */
    @Override public World getWorld() { return ((ServerLevel) world).getWorld(); }

    @Override public boolean equals(Object o) {
        return o instanceof CraftBlock b && b.world == world && b.position.equals(position);
    }

    @Override public int hashCode() { return position.hashCode(); }
}
