// Stand-in for the Minecraft 1.21.1 server (Mojang names).
package net.minecraft.world.level.levelgen.structure.templatesystem;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/** Only its size; the rotated box it covers when placed at a position (mirror aside). */
public class StructureTemplate {
    private final int sizeX, sizeY, sizeZ;

    public StructureTemplate(int sizeX, int sizeY, int sizeZ) { this.sizeX = sizeX; this.sizeY = sizeY; this.sizeZ = sizeZ; }

    public BoundingBox getBoundingBox(StructurePlaceSettings settings, BlockPos pos) {
        int dx = sizeX - 1, dz = sizeZ - 1;
        Rotation r = settings.getRotation();
        int ex = switch (r) { case NONE -> dx; case CLOCKWISE_90 -> -dz; case CLOCKWISE_180 -> -dx; case COUNTERCLOCKWISE_90 -> dz; };
        int ez = switch (r) { case NONE -> dz; case CLOCKWISE_90 -> dx; case CLOCKWISE_180 -> -dz; case COUNTERCLOCKWISE_90 -> -dx; };
        return new BoundingBox(pos.getX(), pos.getY(), pos.getZ(), pos.getX() + ex, pos.getY() + sizeY - 1, pos.getZ() + ez);
    }
}
