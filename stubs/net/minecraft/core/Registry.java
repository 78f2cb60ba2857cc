// Stand-in for the Minecraft 1.21.1 server (Mojang names).
package net.minecraft.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** A fixed registry: values in registration order, each with an id and a key. */
public class Registry<T> implements Iterable<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final List<Holder.Reference<T>> byId = new ArrayList<>();
    private final Map<ResourceLocation, Holder.Reference<T>> byLocation = new HashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new HashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key) { this.key = key; }

    /**
     * Never frozen, and a duplicate id is accepted: the new value replaces the old in lookups but
     * both stay in byId, shifting later ids. Minecraft's registries throw on a duplicate key.
     */
    public <V extends T> V register(ResourceLocation id, V value) {
        var ref = new Holder.Reference<T>(ResourceKey.create(key, id), value);
        byId.add(ref);
        byLocation.put(id, ref);
        byValue.put(value, ref);
        return value;
    }

    public ResourceKey<? extends Registry<T>> key() { return key; }
    /**
     * Gives null for an unknown id, while Minecraft's defaulted registries, such as blocks, return
     * their default value.
     */
    public T get(ResourceLocation id) { var r = byLocation.get(id); return r == null ? null : r.value(); }
    public Optional<T> getOptional(ResourceLocation id) { return Optional.ofNullable(get(id)); }
    public boolean containsKey(ResourceLocation id) { return byLocation.containsKey(id); }
    public ResourceLocation getKey(T value) { var r = byValue.get(value); return r == null ? null : r.key().location(); }
    public int getId(T value) { var r = byValue.get(value); return r == null ? -1 : byId.indexOf(r); }
    public T byId(int id) { return id >= 0 && id < byId.size() ? byId.get(id).value() : null; }
    public Optional<Holder.Reference<T>> getHolder(ResourceKey<T> k) { return Optional.ofNullable(byLocation.get(k.location())); }
    public Holder.Reference<T> getHolderOrThrow(ResourceKey<T> k) {
        return getHolder(k).orElseThrow(() -> new IllegalStateException("Missing key in " + key + ": " + k));
    }
    public Holder<T> wrapAsHolder(T value) { var r = byValue.get(value); return r != null ? r : Holder.direct(value); }
    @Override public Iterator<T> iterator() { return byId.stream().map(Holder.Reference::value).iterator(); }
}
