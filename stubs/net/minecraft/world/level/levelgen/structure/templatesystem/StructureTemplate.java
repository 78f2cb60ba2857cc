// Stand-in for the Minecraft 1.21.1 server (Mojang names).
package net.minecraft.world.level.levelgen.structure.templatesystem;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/** Only its size; the box it covers placed at a position (rotation and mirror aside). */
public class StructureTemplate {
    private final int sizeX, sizeY, sizeZ;

    public StructureTemplate(int sizeX, int sizeY, int sizeZ) { this.sizeX = sizeX; this.sizeY = sizeY; this.sizeZ = sizeZ; }

    public BoundingBox getBoundingBox(StructurePlaceSettings settings, BlockPos pos) {
        return new BoundingBox(pos.getX(), pos.getY(), pos.getZ(), pos.getX() + sizeX - 1, pos.getY() + sizeY - 1, pos.getZ() + sizeZ - 1);
    }
}
