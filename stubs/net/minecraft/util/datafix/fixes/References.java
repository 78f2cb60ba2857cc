// Stand-in for the Minecraft 1.21.1 server (Mojang names): only the members Mivovex calls.
package net.minecraft.util.datafix.fixes;

import com.mojang.datafixers.DSL;

public class References {
    public static final DSL.TypeReference BLOCK_ENTITY = () -> "block_entity";
    public static final DSL.TypeReference ENTITY = () -> "entity";
    public static final DSL.TypeReference FLAT_BLOCK_STATE = () -> "flat_block_state";
}
