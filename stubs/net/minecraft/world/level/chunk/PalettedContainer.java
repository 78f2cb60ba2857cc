// Stand-in for the Minecraft 1.21.1 server (Mojang names).
package net.minecraft.world.level.chunk;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.util.BitStorage;

/**
 * A cube of 16 (blocks) or 4 (biome quarts) cells a side: indexes in a bit storage and the palette
 * they point into; the storage widens as the palette grows. Index order is y, then z, then x.
 */
public class PalettedContainer<T> implements PalettedContainerRO<T> {
    private final int sizeBits;
    private volatile Data<T> data;

    private record Data<T>(BitStorage storage, Palette<T> palette) {
    }

    public PalettedContainer(int sizeBits, T initial) {
        this.sizeBits = sizeBits;
        ListPalette<T> palette = new ListPalette<>();
        palette.idFor(initial);
        this.data = new Data<>(new BitStorage(0, 1 << sizeBits * 3), palette);
    }

    private int index(int x, int y, int z) { return (y << sizeBits | z) << sizeBits | x; }

    @Override public T get(int x, int y, int z) { return get(index(x, y, z)); }
    public T get(int index) {
        Data<T> d = data;
        return d.palette().valueFor(d.storage().get(index));
    }
    /**
     * No lock check, unlike Minecraft, whose getAndSet guards against concurrent access and only
     * the Unchecked form skips it.
     */
    public T getAndSet(int x, int y, int z, T value) { return getAndSetUnchecked(x, y, z, value); }
    public T getAndSetUnchecked(int x, int y, int z, T value) {
        int id = data.palette().idFor(value);
        Data<T> d = widen(id);
        return d.palette().valueFor(d.storage().getAndSet(index(x, y, z), id));
    }
    public void set(int x, int y, int z, T value) { getAndSetUnchecked(x, y, z, value); }
    public void getAll(Consumer<T> action) {
        Data<T> d = data;
        for (int i = 0; i < d.storage().getSize(); i++) action.accept(d.palette().valueFor(d.storage().get(i)));
    }

    /**
     * Grows to just the bits the id needs, e.g. id 2 over 1 bit gives 2; Minecraft switches
     * palette kinds with minimum widths.
     */
    private Data<T> widen(int id) {
        Data<T> d = data;
        if (id < 1 << d.storage().getBits()) return d;
        int bits = 32 - Integer.numberOfLeadingZeros(id);
        BitStorage wider = new BitStorage(bits, d.storage().getSize());
        for (int i = 0; i < wider.getSize(); i++) wider.set(i, d.storage().get(i));
        return data = new Data<>(wider, d.palette());
    }

    private static final class ListPalette<T> implements Palette<T> {
        private final List<T> values = new ArrayList<>();
        private final Map<T, Integer> ids = new IdentityHashMap<>();

        @Override public synchronized int idFor(T value) {
            return ids.computeIfAbsent(value, v -> {
                values.add(v);
                return values.size() - 1;
            });
        }
        @Override public T valueFor(int id) { return values.get(id); }
    }
}
