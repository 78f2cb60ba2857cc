// Stand-in for the Paper 1.21.1 API (Bukkit).
package org.bukkit.inventory;

public enum EquipmentSlot {
    HAND, OFF_HAND, CHEST, HEAD
}
