// Stand-in for DataFixerUpper (Mojang): only the members Mivovex calls.
package com.mojang.serialization;

public class Dynamic<T> {
    private final DynamicOps<T> ops;
    private final T value;

    public Dynamic(DynamicOps<T> ops, T value) { this.ops = ops; this.value = value; }

    public DynamicOps<T> getOps() { return ops; }
    public T getValue() { return value; }
}
