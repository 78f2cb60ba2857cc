package dev.mivovex.mc.engine.impl;

import dev.mivovex.mc.world.BlockWriter;
import dev.mivovex.mc.world.McStateSpace;
import dev.mivovex.mc.world.McWorldReader;
import dev.mivovex.server.config.MivovexConfig;
import dev.mivovex.server.platform.FluidTrailHook;
import dev.mivovex.server.platform.PlatformPermissions;
import dev.mivovex.server.platform.WriteOptions;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * The slice of the MC host the edit engine needs: config, the state codec,
 * permissions, fluid trails and the world reader and writer.
 */
public interface McHost {
    MivovexConfig config();
    McStateSpace states();
    /**
     * Permission checks, typed to this host's players and levels.
     */
    PlatformPermissions<ServerPlayer, ServerLevel> permissions();
    /**
     * The fluid trail hook, typed to server levels.
     */
    FluidTrailHook<ServerLevel> fluidTrails();
    /**
     * Readers and writers are obtained per level; a writer also takes the options for its writes.
     */
    McWorldReader reader(ServerLevel world);
    BlockWriter writer(ServerLevel world, WriteOptions options);
    /** The id of the given level. */
    String worldId(ServerLevel world);
    /** True while on the server thread. */
    boolean isOnThread();
    /** Move the player to the given position and rotation. */
    boolean teleport(ServerPlayer player, double x, double y, double z, float yawDeg, float pitchDeg);
}
