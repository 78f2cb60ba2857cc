// Stand-in for CraftBukkit (Paper 1.21.1 server).
package org.bukkit.craftbukkit.inventory;

import net.minecraft.world.item.ItemStack;

/**
 * asBukkitCopy ignores its argument and returns an empty stack; CraftBukkit's copies the item's
 * type, amount and data.
 */
public class CraftItemStack extends org.bukkit.inventory.ItemStack {
    public static org.bukkit.inventory.ItemStack asBukkitCopy(ItemStack original) {
        return new CraftItemStack();
    }
}
