// Stand-in for the Minecraft 1.21.1 server (Mojang names).
package net.minecraft.world.level.chunk;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunkSection {
    private final PalettedContainer<BlockState> states;
    private final PalettedContainer<Holder<Biome>> biomes;
    private short nonEmptyBlockCount;

    public LevelChunkSection(PalettedContainer<BlockState> states, PalettedContainer<Holder<Biome>> biomes) {
        this.states = states;
        this.biomes = biomes;
        recalcBlockCounts();
    }
    public LevelChunkSection(Holder<Biome> biome) {
        this(new PalettedContainer<>(4, Blocks.AIR.defaultBlockState()), new PalettedContainer<>(2, biome));
    }

    public BlockState getBlockState(int x, int y, int z) { return states.get(x, y, z); }
    public BlockState setBlockState(int x, int y, int z, BlockState state) { return setBlockState(x, y, z, state, true); }
    /**
     * The lock flag is ignored; Minecraft's section only locks the container when it is true.
     */
    public BlockState setBlockState(int x, int y, int z, BlockState state, boolean lock) {
        BlockState old = states.getAndSet(x, y, z, state);
        nonEmptyBlockCount += (state.isAir() ? 0 : 1) - (old.isAir() ? 0 : 1);
        return old;
    }
    public void recalcBlockCounts() {
        int[] n = {0};
        states.getAll(s -> n[0] += s.isAir() ? 0 : 1);
        nonEmptyBlockCount = (short) n[0];
    }
    public PalettedContainer<BlockState> getStates() { return states; }
    public PalettedContainer<Holder<Biome>> getBiomes() { return biomes; }
    public Holder<Biome> getNoiseBiome(int x, int y, int z) { return biomes.get(x, y, z); }
    public void setBiome(int x, int y, int z, Holder<Biome> biome) { biomes.set(x, y, z, biome); }
}
