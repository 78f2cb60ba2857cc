// Stand-in for the Minecraft 1.21.1 server (Mojang names): only the members Mivovex calls.
package net.minecraft.util.datafix;

import com.mojang.datafixers.DSL;
import com.mojang.datafixers.DataFixer;
import com.mojang.serialization.Dynamic;

/** The stand-in carries no fixes: every update returns its input. */
public class DataFixers {
    private static final DataFixer FIXER = new DataFixer() {
        @Override public <T> Dynamic<T> update(DSL.TypeReference type, Dynamic<T> input, int version, int newVersion) {
            return input;
        }
    };

    public static DataFixer getDataFixer() { return FIXER; }
}
