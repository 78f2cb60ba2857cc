// Stand-in for CraftBukkit (Paper 1.21.1 server).
package org.bukkit.craftbukkit.persistence;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.nbt.Tag;

public class CraftPersistentDataContainer {
    private final Map<String, Tag> raw = new HashMap<>();

    public Map<String, Tag> getRaw() { return raw; }
}
