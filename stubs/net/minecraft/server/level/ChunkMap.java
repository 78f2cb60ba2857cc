// Stand-in for the Minecraft 1.21.1 server (Mojang names).
package net.minecraft.server.level;

import java.util.List;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;

/** The stand-in's chunk tracking: every player of the level sees every loaded chunk. */
public class ChunkMap {
    private final ServerLevel level;

    public ChunkMap(ServerLevel level) { this.level = level; }

    public List<ServerPlayer> getPlayers(ChunkPos pos, boolean onlyOnWatchDistanceEdge) { return onlyOnWatchDistanceEdge ? List.of() : level.players(); }
    public void resendBiomesForChunks(List<ChunkAccess> chunks) {}
}
