/*
 * Declares the permission checks a Minecraft server answers for players and levels: yes/no checks
 * through has and denied, the node's three-way answer from check before any operator fallback, the
 * full node mask the editor shows, a chunk permit for a player's work in a level, and
 * reconfiguration when the settings change.
 */
package dev.mivovex.mc.perm;

import dev.mivovex.core.Box;
import dev.mivovex.protocol.v2.PermissionMask;
import dev.mivovex.server.config.MivovexConfig;
import dev.mivovex.server.engine.ChunkPermit;
import dev.mivovex.server.engine.Perm;
import dev.mivovex.server.platform.PlatformPermissions;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * The permission surface for Minecraft players and levels.
 */
public interface McPermissions extends PlatformPermissions<ServerPlayer, ServerLevel> {

    @Override boolean has(ServerPlayer player, Perm perm);

    @Override boolean denied(ServerPlayer player, Perm perm);

    /** The node's own answer, before any operator fallback. */
    Tri check(ServerPlayer player, Perm perm);

    /** Every node the player has, for the editor. */
    PermissionMask mask(ServerPlayer player);

    /** Takes a new configuration. */
    void configure(MivovexConfig config);

    @Override ChunkPermit chunk(ServerPlayer player, ServerLevel world, int cx, int cz, Box bounds);
}
