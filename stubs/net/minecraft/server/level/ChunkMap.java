// Stand-in for the Minecraft 1.21.1 server (Mojang names).
package net.minecraft.server.level;

import java.util.List;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;

/** The stand-in's chunk tracking: every player of the level sees every loaded chunk. */
public class ChunkMap {
    private final ServerLevel level;

    public ChunkMap(ServerLevel level) { this.level = level; }

    /**
     * With the edge flag this always gives an empty list; the server gives the players whose view
     * distance ends at that chunk.
     */
    public List<ServerPlayer> getPlayers(ChunkPos pos, boolean onlyOnWatchDistanceEdge) { return onlyOnWatchDistanceEdge ? List.of() : level.players(); }
    /** Prints {@code biomes NAME CX CZ} for each chunk and each player tracking it. */
    public void resendBiomesForChunks(List<ChunkAccess> chunks) {
        for (ChunkAccess chunk : chunks) {
            for (ServerPlayer player : getPlayers(chunk.getPos(), false)) {
                if (player.connection != null) System.out.println("biomes " + player.getGameProfile().getName() + " " + chunk.getPos().x + " " + chunk.getPos().z);
            }
        }
    }
}
