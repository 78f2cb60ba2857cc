// Stand-in for the Paper 1.21.1 API (Bukkit).
package org.bukkit.entity;

public interface Hanging extends Entity {
}
