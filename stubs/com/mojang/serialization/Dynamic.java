// Stand-in for DataFixerUpper (Mojang): only the members Mivovex calls.
package com.mojang.serialization;

public class Dynamic<T> {
    private final T value;

    /**
     * The ops are dropped here, while Mojang's Dynamic keeps them for getOps.
     */
    public Dynamic(DynamicOps<T> ops, T value) { this.value = value; }

    public T getValue() { return value; }
}
