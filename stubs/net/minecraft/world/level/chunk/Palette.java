// Stand-in for the Minecraft 1.21.1 server (Mojang names).
package net.minecraft.world.level.chunk;

import java.util.function.Predicate;

/** Maps a container's small indexes to its values. */
public interface Palette<T> {
    int idFor(T value);
    T valueFor(int id);
    int getSize();
    boolean maybeHas(Predicate<T> filter);
}
