// Stand-in for the Minecraft 1.21.1 server (Mojang names).
package net.minecraft.world.level.chunk;


public interface Palette<T> {
    int idFor(T value);
    T valueFor(int id);
}
