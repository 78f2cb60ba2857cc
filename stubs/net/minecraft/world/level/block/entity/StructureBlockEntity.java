// Stand-in for the Minecraft 1.21.1 server (Mojang names).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.StructureMode;

/** Its settings are read from the saved data under Minecraft's keys. */
public class StructureBlockEntity extends BlockEntity {
    public StructureBlockEntity(BlockPos pos, BlockState state) { super(BlockEntityType.STRUCTURE_BLOCK, pos, state); }

    @Override public boolean onlyOpCanSetNbt() { return true; }
    public StructureMode getMode() { return named(StructureMode.class, "mode", StructureMode.DATA); }
    public boolean isPowered() { return data.getBoolean("powered"); }
    public boolean hasStructureName() { return !data.getString("name").isEmpty(); }
    public String getStructureName() { return data.getString("name"); }
    /**
     * Reads the offsets as stored, unlike Minecraft, which clamps each to -48..48 when it loads
     * them.
     */
    public BlockPos getStructurePos() { return new BlockPos(data.getInt("posX"), data.getInt("posY"), data.getInt("posZ")); }
    public Mirror getMirror() { return named(Mirror.class, "mirror", Mirror.NONE); }
    public Rotation getRotation() { return named(Rotation.class, "rotation", Rotation.NONE); }

    private <E extends Enum<E>> E named(Class<E> type, String key, E fallback) {
        try {
            return Enum.valueOf(type, data.getString(key));
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }
}
