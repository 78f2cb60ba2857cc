// Stand-in for the Minecraft 1.21.1 server (Mojang names).
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public interface LevelHeightAccessor {
    int getHeight();
    int getMinBuildHeight();

    default int getMaxBuildHeight() { return getMinBuildHeight() + getHeight(); }
    default int getSectionsCount() { return getMaxSection() - getMinSection(); }
    default int getMinSection() { return getMinBuildHeight() >> 4; }
    default int getMaxSection() { return (getMaxBuildHeight() - 1 >> 4) + 1; }
    default boolean isOutsideBuildHeight(int y) { return y < getMinBuildHeight() || y >= getMaxBuildHeight(); }
    default boolean isOutsideBuildHeight(BlockPos pos) { return isOutsideBuildHeight(pos.getY()); }
    default int getSectionIndex(int y) { return getSectionIndexFromSectionY(y >> 4); }
    default int getSectionIndexFromSectionY(int sectionY) { return sectionY - getMinSection(); }
}
