// Stand-in for the Minecraft 1.21.1 server (Mojang names).
package net.minecraft.world.level.levelgen.feature;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;

/** A feature with its settings; the stand-in has one, {@code minecraft:oak}: a small oak on dirt or grass. */
public final class ConfiguredFeature<FC, F> {
    private final int minHeight;

    private ConfiguredFeature(int minHeight) { this.minHeight = minHeight; }

    public static Registry<ConfiguredFeature<?, ?>> registry() {
        Registry<ConfiguredFeature<?, ?>> r = new Registry<>(Registries.CONFIGURED_FEATURE);
        r.register(ResourceLocation.withDefaultNamespace("oak"), new ConfiguredFeature<>(4));
        return r;
    }

    /** A trunk of 4 to 6 logs on dirt or grass (which turns to dirt) under a leaf crown; false where it does not fit. */
    public boolean place(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin) {
        Block ground = level.getBlockState(origin.below()).getBlock();
        if (ground != Blocks.DIRT && ground != Blocks.GRASS_BLOCK) return false;
        int height = minHeight + random.nextInt(3);
        for (int dy = 0; dy <= height; dy++) if (!level.getBlockState(origin.above(dy)).isAir()) return false;
        level.setBlock(origin.below(), Blocks.DIRT.defaultBlockState(), 19);
        BlockState leaves = Blocks.OAK_LEAVES.defaultBlockState();
        for (int dy = height - 2; dy <= height; dy++) {
            int r = dy == height ? 1 : 2;
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    BlockPos at = origin.offset(dx, dy, dz);
                    if (level.getBlockState(at).isAir()) level.setBlock(at, leaves, 19);
                }
            }
        }
        for (int dy = 0; dy < height; dy++) level.setBlock(origin.above(dy), Blocks.OAK_LOG.defaultBlockState(), 19);
        return true;
    }
}
