/*
 * Picks the Protection from the enabled plugins: a WorldGuard-backed one when WorldGuard is
 * enabled and its classes link, a refuse-all one when they fail to link, and Protection.NONE
 * otherwise.
 */
package dev.mivovex.paper.perm;

import dev.mivovex.core.Box;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.bukkit.Bukkit;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Chooses the protection by the installed plugins: WorldGuard if it is enabled, refusing
 * everything if its API cannot be used, otherwise none.
 */
public final class MivovexProtection {

    private static final Logger LOG = LoggerFactory.getLogger("mivovex");

    private MivovexProtection() {}

    public static Protection detect() {
        if (Bukkit.getPluginManager().isPluginEnabled("WorldGuard")) {
            try {
                Protection worldGuard = new WorldGuardProtection();
                LOG.info("Mivovex: edits ask WorldGuard's build rule for each region they touch");
                return worldGuard;
            } catch (LinkageError unusable) {
                LOG.error("Mivovex: WorldGuard is installed but its API could not be used ({}); edits are refused everywhere until this is fixed", unusable.toString());
                // This fallback denies every cell of every part, for any player and world.
                return new Protection() {
                    @Override public Protection.CellTest cells(ServerPlayer player, ServerLevel world, Box part) {
                        return Protection.CellTest.DENY;
                    }
                    @Override public String name() { return "WorldGuard (unusable: refusing all)"; }
                };
            }
        }
        return Protection.NONE;
    }
}
