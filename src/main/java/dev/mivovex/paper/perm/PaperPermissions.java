package dev.mivovex.paper.perm;

import dev.mivovex.core.BlockPos;
import dev.mivovex.core.Box;
import dev.mivovex.mc.perm.McPermissionService;
import dev.mivovex.mc.perm.McPermissions;
import dev.mivovex.mc.perm.Tri;
import dev.mivovex.protocol.v2.PermissionMask;
import dev.mivovex.server.config.MivovexConfig;
import dev.mivovex.server.engine.ChunkPermit;
import dev.mivovex.server.engine.Perm;
import dev.mivovex.server.perm.ChunkPermits;

import java.util.Objects;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * {@link McPermissions} for Paper: the node checks of an {@link McPermissionService},
 * intersected with the regions of a {@link Protection}.
 */
public final class PaperPermissions implements McPermissions {

    private final McPermissionService nodes;
    private final Protection protection;

    public PaperPermissions(McPermissionService nodes, Protection protection) {
        this.nodes = Objects.requireNonNull(nodes);
        this.protection = Objects.requireNonNull(protection);
    }

    /** The node checks. */
    public McPermissionService nodes() { return nodes; }

    /** The protection in use. */
    public Protection protection() { return protection; }

    // -- the node checks belong to the service ----------------------------------------

    @Override public boolean has(ServerPlayer p, Perm node) { return nodes.has(p, node); }
    @Override public boolean denied(ServerPlayer p, Perm node) { return nodes.denied(p, node); }
    @Override public Tri check(ServerPlayer p, Perm node) { return nodes.check(p, node); }
    @Override public PermissionMask mask(ServerPlayer p) { return nodes.mask(p); }
    @Override public void configure(MivovexConfig config) { nodes.configure(config); }
    @Override public boolean mayWriteOperatorNbt(ServerPlayer p) { return nodes.mayWriteOperatorNbt(p); }
    @Override public boolean operatorNbtDenied(ServerPlayer p) { return nodes.operatorNbtDenied(p); }

    @Override
    public ChunkPermit chunk(ServerPlayer p, ServerLevel w, int cx, int cz, Box bounds) {
        // A node-level deny ends the check early, so the protection is never asked.
        ChunkPermit vanilla = nodes.chunk(p, w, cx, cz, bounds);
        if (vanilla instanceof ChunkPermit.Deny) return vanilla;
        return intersect(vanilla, regionPermit(p, w, cx, cz, bounds), cx, cz, bounds);
    }

    /**
     * The region gate for one chunk's part of one edit. A uniform answer becomes
     * {@link ChunkPermits#uniform}; anything else is rasterised.
     */
    ChunkPermit regionPermit(ServerPlayer p, ServerLevel w, int cx, int cz, Box bounds) {
        // Clips the edit to the chunk's columns. For example, cx = -2 covers x -32 to -17, and the
        // shift is also correct for negative chunks.
        int x0 = Math.max(bounds.min().x(), cx << 4), x1 = Math.min(bounds.max().x(), (cx << 4) + 15);
        int z0 = Math.max(bounds.min().z(), cz << 4), z1 = Math.min(bounds.max().z(), (cz << 4) + 15);
        // An edit that misses this chunk yields ALLOW, which the intersection turns back into the
        // node permit.
        if (x0 > x1 || z0 > z1) return ChunkPermit.ALLOW; // no cell here
        Box part = new Box(new BlockPos(x0, bounds.min().y(), z0), new BlockPos(x1, bounds.max().y(), z1));
        Protection.CellTest cells = protection.cells(p, w, part);
        // An identity comparison with the shared constants. An always-true test that is a
        // different instance is still rasterised, cell by cell.
        if (cells == Protection.CellTest.ALLOW || cells == Protection.CellTest.DENY)
            return ChunkPermits.uniform(cx, cz, bounds, cells);
        return ChunkPermits.rasterize(cx, cz, bounds, cells);
    }

    /** Both permits combined: a cell is allowed only where both allow it. */
    static ChunkPermit intersect(ChunkPermit a, ChunkPermit b, int cx, int cz, Box bounds) {
        // Allow is neutral and Deny absorbs. The Allow checks come first, so Allow with Deny
        // returns the Deny.
        if (a instanceof ChunkPermit.Allow) return b;
        if (b instanceof ChunkPermit.Allow) return a;
        if (a instanceof ChunkPermit.Deny || b instanceof ChunkPermit.Deny) return ChunkPermit.DENY;

        // One layer if neither is spatial, the whole y range otherwise.
        boolean flat = !(a instanceof ChunkPermit.Cells) && !(b instanceof ChunkPermit.Cells);
        // Only the lowest layer is sampled when neither is Cells, so such permits must give the
        // same answer at every y of a column.
        int y0 = bounds.min().y(), y1 = flat ? y0 : bounds.max().y();
        Box layers = new Box(new BlockPos(bounds.min().x(), y0, bounds.min().z()),
                new BlockPos(bounds.max().x(), y1, bounds.max().z()));
        return ChunkPermits.rasterize(cx, cz, layers, (x, y, z) -> a.allows(x, y, z) && b.allows(x, y, z));
    }
}
