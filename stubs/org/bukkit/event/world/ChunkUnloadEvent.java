// Stand-in for the Paper 1.21.1 API (Bukkit).
package org.bukkit.event.world;

import org.bukkit.Chunk;
import org.bukkit.event.HandlerList;

public class ChunkUnloadEvent extends ChunkEvent {
    private static final HandlerList HANDLERS = new HandlerList();
    public static HandlerList getHandlerList() { return HANDLERS; }
    /**
     * Final here; Bukkit allows changing it via setSaveChunk.
     */
    private final boolean saveChunk;

    public ChunkUnloadEvent(Chunk chunk, boolean saveChunk) {
        super(chunk);
        this.saveChunk = saveChunk;
    }

    public boolean isSaveChunk() { return saveChunk; }
}
