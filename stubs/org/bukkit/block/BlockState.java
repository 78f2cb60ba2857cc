// Stand-in for the Paper 1.21.1 API (Bukkit).
package org.bukkit.block;

public interface BlockState {
    int getX();
    int getY();
    int getZ();
    Block getBlock();
}
