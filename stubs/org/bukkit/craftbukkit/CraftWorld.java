// Stand-in for CraftBukkit (Paper 1.21.1 server).
package org.bukkit.craftbukkit;

import net.minecraft.server.level.ServerLevel;
import org.bukkit.Chunk;
import org.bukkit.World;

public class CraftWorld implements World {
    private final String name;
    private final ServerLevel level;

    public CraftWorld(String name, ServerLevel level) {
        this.name = name;
        this.level = level;
    }

    public ServerLevel getHandle() { return level; }
    @Override public String getName() { return name; }

    @Override public Chunk[] getLoadedChunks() {
        return level.getChunkSource().getLoadedChunks().stream().map(c -> new CraftChunk(this, c.getPos().x, c.getPos().z)).toArray(Chunk[]::new);
    }

    @Override public String toString() { return "CraftWorld{name=" + name + "}"; }
}
