// Stand-in for DataFixerUpper (Mojang): only the members Mivovex calls.
package com.mojang.datafixers;

public interface DSL {
    interface TypeReference {
        String typeName();
    }
}
