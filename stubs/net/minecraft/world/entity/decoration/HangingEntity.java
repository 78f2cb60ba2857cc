// Stand-in for the Minecraft 1.21.1 server (Mojang names).
package net.minecraft.world.entity.decoration;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** Hangs on the block behind it; survives while that block is not air. */
public class HangingEntity extends BlockAttachedEntity {
    protected Direction direction = Direction.SOUTH;

    public HangingEntity(EntityType<? extends HangingEntity> type, Level level) { super(type, level); }

    public Direction getDirection() { return direction; }
    public boolean survives() {
        // Minecraft also requires free space, solid support across the entity's width and no
        // overlapping hanging entity.
        return pos != null && level() != null && !level().getBlockState(pos.relative(direction.getOpposite())).isAir();
    }
    @Override public CompoundTag saveWithoutId(CompoundTag tag) {
        super.saveWithoutId(tag);
        tag.putByte("Facing", (byte) direction.ordinal());
        return tag;
    }
    @Override public void load(CompoundTag tag) {
        super.load(tag);
        direction = Direction.from3DDataValue(tag.getByte("Facing"));
    }
}
