// Stand-in for the Minecraft 1.21.1 server (Mojang names).
package net.minecraft.core;

public interface HolderLookup {
    /**
     * Empty here, while Minecraft's Provider declares lookup methods.
     */
    interface Provider {
    }
}
