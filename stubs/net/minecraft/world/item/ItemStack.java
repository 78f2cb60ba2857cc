// Stand-in for the Minecraft 1.21.1 server (Mojang names).
package net.minecraft.world.item;

public final class ItemStack {
    /**
     * The item is dropped here; Minecraft's stack keeps it with a count of one.
     */
    public ItemStack(Item item) {}
}
