// Stand-in for the Minecraft 1.21.1 server (Mojang names).
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;

public interface Holder<T> {
    T value();

    /**
     * A lambda here, so equals is by identity, unlike Minecraft's Direct record.
     */
    static <T> Holder<T> direct(T value) { return () -> value; }

    final class Reference<T> implements Holder<T> {
        private final ResourceKey<T> key;
        private final T value;

        public Reference(ResourceKey<T> key, T value) { this.key = key; this.value = value; }

        @Override public T value() { return value; }
        public ResourceKey<T> key() { return key; }
        @Override public String toString() { return "Reference{" + key + "=" + value + "}"; }
    }
}
