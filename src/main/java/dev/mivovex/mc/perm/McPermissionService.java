/*
 * Answers permission questions for players by asking the server loader about each node, falling
 * back to the node's operator level when nothing sets it. ADMIN counts as every node. check tells
 * an explicit grant or denial apart from an unset node by asking with two extreme fallback levels.
 * chunk permits only cells inside the world border, deciding whole chunks by their corners and
 * rasterising the rest.
 */
package dev.mivovex.mc.perm;

import dev.mivovex.core.BlockPos;
import dev.mivovex.core.Box;
import dev.mivovex.mc.loader.Loaders;
import dev.mivovex.mc.world.WorldChecks;
import dev.mivovex.protocol.v2.PermissionMask;
import dev.mivovex.server.config.MivovexConfig;
import dev.mivovex.server.engine.ChunkPermit;
import dev.mivovex.server.engine.Perm;
import dev.mivovex.server.perm.ChunkPermits;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.border.WorldBorder;

/**
 * Node checks through the server loader, with each node's operator level as the fallback when
 * nothing sets the node, and the vanilla permit: nothing outside the world border.
 */
public final class McPermissionService implements McPermissions {

    /** Higher than any operator level, so an unset node answers false with it. */
    private static final int NO_FALLBACK = 5;

    public McPermissionService(MivovexConfig config) {
        configure(config);
    }

    /** The node defaults are each {@link Perm}'s operator level; the configuration sets none. */
    @Override public void configure(MivovexConfig config) { }

    /** ADMIN grants every node. */
    @Override public boolean has(ServerPlayer player, Perm perm) {
        // The perm != ADMIN test avoids asking about the ADMIN node twice when ADMIN itself is
        // checked.
        return node(player, perm) || (perm != Perm.ADMIN && node(player, Perm.ADMIN));
    }

    private static boolean node(ServerPlayer player, Perm perm) {
        return Loaders.server().hasPermission(player, perm.node(), perm.opLevel());
    }

    /**
     * Only an explicit denial counts; an unset node is not denied, even when the operator-level
     * fallback would refuse it.
     */
    @Override public boolean denied(ServerPlayer player, Perm perm) {
        return check(player, perm) == Tri.FALSE;
    }

    /**
     * Asked twice, with a fallback every player passes and with one no player passes: a node set
     * either way answers the same both times.
     */
    @Override public Tri check(ServerPlayer player, Perm perm) {
        // For example, with the node unset, a player at any operator level passes with fallback 0
        // and fails with 5, so the answer is UNSET.
        boolean lenient = Loaders.server().hasPermission(player, perm.node(), 0);
        boolean strict = Loaders.server().hasPermission(player, perm.node(), NO_FALLBACK);
        if (lenient == strict) return lenient ? Tri.TRUE : Tri.FALSE;
        return Tri.UNSET;
    }

    /**
     * Each permission the player holds, including through ADMIN, sets its bit; the result is what
     * ServerNet sends and compares on recheck.
     */
    @Override public PermissionMask mask(ServerPlayer player) {
        int bits = 0;
        for (Perm perm : Perm.values()) {
            if (has(player, perm)) bits |= perm.bit();
        }
        return new PermissionMask(bits);
    }

    @Override public boolean mayWriteOperatorNbt(ServerPlayer player) { return has(player, Perm.OPERATOR_NBT); }

    @Override public boolean operatorNbtDenied(ServerPlayer player) { return denied(player, Perm.OPERATOR_NBT); }

    @Override public ChunkPermit chunk(ServerPlayer player, ServerLevel world, int cx, int cz, Box bounds) {
        WorldBorder border = world.getWorldBorder();
        // A chunk spans cells x0 to x0 + 15. For example, cx = -2 gives x0 = -32, covering -32 to
        // -17.
        int x0 = cx << 4, z0 = cz << 4;
        // Corner cells decide the common cases: a chunk wholly inside or wholly outside.
        boolean inside = WorldChecks.insideBorder(border, x0, z0) && WorldChecks.insideBorder(border, x0 + 15, z0 + 15);
        if (inside) return ChunkPermit.ALLOW;
        // These are whole-chunk misses: for example, cx = 3 covers 48 to 63, so a border whose
        // maxX is 48 denies it.
        if (x0 + 16 <= border.getMinX() || x0 >= border.getMaxX() || z0 + 16 <= border.getMinZ() || z0 >= border.getMaxZ())
            return ChunkPermit.DENY;
        // The border does not depend on height: one layer gives a permit for every layer.
        Box layer = new Box(bounds.min(), new BlockPos(bounds.max().x(), bounds.min().y(), bounds.max().z()));
        return ChunkPermits.rasterize(cx, cz, layer, (x, y, z) -> WorldChecks.insideBorder(border, x, z));
    }
}
