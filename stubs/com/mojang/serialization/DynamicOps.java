// Stand-in for DataFixerUpper (Mojang): only the members Mivovex calls.
package com.mojang.serialization;

public interface DynamicOps<T> {
}
