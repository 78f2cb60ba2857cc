// Stand-in for the Minecraft 1.21.1 server (Mojang names).
package net.minecraft.world.entity.decoration;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class BlockAttachedEntity extends Entity {
    protected BlockPos pos;

    public BlockAttachedEntity(EntityType<? extends BlockAttachedEntity> type, Level level) { super(type, level); }

    public BlockPos getPos() { return pos; }
    @Override public CompoundTag saveWithoutId(CompoundTag tag) {
        super.saveWithoutId(tag);
        if (pos != null) {
            tag.putInt("TileX", pos.getX());
            tag.putInt("TileY", pos.getY());
            tag.putInt("TileZ", pos.getZ());
        }
        return tag;
    }
    @Override public void load(CompoundTag tag) {
        super.load(tag);
        // This takes any stored position, while Minecraft logs and ignores a position that is not
        // closer than 16 blocks to the entity.
        if (tag.contains("TileX")) pos = new BlockPos(tag.getInt("TileX"), tag.getInt("TileY"), tag.getInt("TileZ"));
    }
}
