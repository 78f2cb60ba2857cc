// Stand-in for the Paper 1.21.1 API (Bukkit).
package org.bukkit.entity;

import java.util.UUID;

public interface Entity {
    UUID getUniqueId();
}
