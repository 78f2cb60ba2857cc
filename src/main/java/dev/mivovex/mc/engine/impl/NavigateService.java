/*
 * Works out where a navigation request should put the player by stepping along the look ray from
 * the request's position, then teleports the player there through the host. JUMP lands on top of
 * the first blocked cell hit; THROUGH waits for a blocked cell, then takes the first free two-high
 * space beyond it and drops to the ground. Blocks are read through a LoadedOnlyView; spot reports
 * a position outside the build height as null and an unloaded chunk as UNLOADED, and navigate
 * turns these into INVALID and UNLOADED replies.
 */
package dev.mivovex.mc.engine.impl;

import dev.mivovex.protocol.v2.C2S;
import dev.mivovex.protocol.v2.NavigateMode;
import dev.mivovex.protocol.v2.RejectReason;
import dev.mivovex.protocol.v2.S2C;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

/**
 * Moves a player along the look: JUMP onto the first block hit, THROUGH past the first wall, each
 * to a cell the player can stand in. Only loaded data is read; an unloaded cell on the way ends
 * the search.
 */
public final class NavigateService {

    /** The farthest a navigation looks, whatever range the client asks for. */
    static final int MAX_RANGE = 512;
    /**
     * Sample spacing along the ray in blocks, so one cell is usually sampled several times in a
     * row; a range of 512 takes about 10,240 samples.
     */
    private static final double STEP = 0.05;
    /** What {@link #spot} answers when the look runs into an unloaded chunk; compared by identity. */
    static final BlockPos UNLOADED = new BlockPos(0, 0, 0);

    private NavigateService() {}

    public static S2C.NavigateResult navigate(McHost host, ServerPlayer player, C2S.Navigate request) {
        BlockPos spot = spot(new LoadedOnlyView(player.serverLevel()), player.serverLevel(), request);
        if (spot == null || spot == UNLOADED) {
            return new S2C.NavigateResult(false, 0, 0, 0, spot == null ? RejectReason.INVALID : RejectReason.UNLOADED);
        }
        // The centre of the cell in x and z, and its floor in y.
        double x = spot.getX() + 0.5, y = spot.getY(), z = spot.getZ() + 0.5;
        // a listener may veto the teleport
        return host.teleport(player, x, y, z, request.yaw(), request.pitch())
                ? new S2C.NavigateResult(true, x, y, z, null) : new S2C.NavigateResult(false, 0, 0, 0, RejectReason.PROTECTED);
    }

    /** The cell the player's feet land in, {@link #UNLOADED}, or null when the look finds no safe one. */
    static BlockPos spot(LoadedOnlyView view, ServerLevel world, C2S.Navigate request) {
        double yaw = Math.toRadians(request.yaw()), pitch = Math.toRadians(request.pitch());
        // Game convention: yaw 0 looks along +z, yaw 90 along -x, and positive pitch looks down,
        // so pitch 90 gives about (0, -1, 0).
        double dx = -Math.sin(yaw) * Math.cos(pitch), dy = -Math.sin(pitch), dz = Math.cos(yaw) * Math.cos(pitch);
        // A negative range becomes 0, which samples only the starting cell.
        int range = Math.min(Math.max(request.range(), 0), MAX_RANGE);
        BlockPos.MutableBlockPos cell = new BlockPos.MutableBlockPos();
        boolean wall = false;
        for (double t = 0; t <= range; t += STEP) {
            cell.set((int) Math.floor(request.x() + dx * t), (int) Math.floor(request.y() + dy * t),
                    (int) Math.floor(request.z() + dz * t));
            // Leaving the build height ends the search with no spot.
            if (cell.getY() < world.getMinBuildHeight() || cell.getY() >= world.getMaxBuildHeight()) return null;
            // These are the chunk coordinates of the sampled cell; an unloaded chunk stops the
            // search before any of its blocks are read.
            if (!view.loaded(cell.getX() >> 4, cell.getZ() >> 4)) return UNLOADED;
            boolean open = passable(view, cell);
            if (request.mode() == NavigateMode.JUMP) {
                // JUMP ends at the first blocked cell, whether or not a spot is found on top of
                // it.
                if (!open) return onTop(view, world, cell);
            } else if (!open) {
                // THROUGH only remembers that a wall was met; later blocked cells leave the flag
                // set.
                wall = true;
            } else if (wall && passable(view, cell.above())) {
                return down(view, world, cell.immutable());
            }
        }
        return null;
    }

    /** The first cell above a hit block the player fits in, if it stands on ground. */
    private static BlockPos onTop(LoadedOnlyView view, ServerLevel world, BlockPos hit) {
        // Climbs to the first free two-high space, stopping so that the head cell stays below the
        // top build height.
        for (BlockPos feet = hit.above(); feet.getY() + 1 < world.getMaxBuildHeight(); feet = feet.above()) {
            // The cell under the first fit is never passable, so the ground check fails here only
            // when that cell is lava without collision.
            if (passable(view, feet) && passable(view, feet.above())) return ground(view, feet.below()) ? feet : null;
        }
        return null;
    }

    /** Down from a free cell past a wall to the ground below it. */
    private static BlockPos down(LoadedOnlyView view, ServerLevel world, BlockPos feet) {
        while (feet.getY() > world.getMinBuildHeight()) {
            BlockPos below = feet.below();
            // Each lower feet cell has the previous free cell as head room, so only the floor
            // needs checking.
            if (ground(view, below)) return feet;
            // A cell that is neither ground nor passable is lava, which is refused.
            if (!passable(view, below)) return null;
            feet = below;
        }
        return null;
    }

    /** Nothing to collide with, and no lava. */
    private static boolean passable(LoadedOnlyView view, BlockPos pos) {
        BlockState state = view.getBlockState(pos);
        Fluid fluid = state.getFluidState().getType();
        // Still and flowing lava count as blocked even though they have no collision shape.
        return state.getCollisionShape(view, pos).isEmpty() && fluid != Fluids.LAVA && fluid != Fluids.FLOWING_LAVA;
    }

    private static boolean ground(LoadedOnlyView view, BlockPos pos) {
        // Any non-empty collision shape counts as ground, including partial blocks.
        return !view.getBlockState(pos).getCollisionShape(view, pos).isEmpty();
    }
}
