// Stand-in for the Minecraft 1.21.1 server (Mojang names).
package net.minecraft.util;

public interface RandomSource {
    int nextInt(int bound);

    static RandomSource create(long seed) {
        java.util.Random random = new java.util.Random(seed);
        return random::nextInt;
    }
}
