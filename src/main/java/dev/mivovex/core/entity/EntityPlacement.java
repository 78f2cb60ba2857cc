/*
 * Places a captured entity through an orientation. The position goes through mapPoint and the
 * attach block through mapCell, and both are then offset by the origin. The look direction becomes
 * a unit vector that the orientation's 3×3 matrix turns, and that vector is turned back into a yaw
 * and a pitch.
 */
package dev.mivovex.core.entity;

import dev.mivovex.core.BlockPos;
import dev.mivovex.core.transform.Orientation;

/**
 * Where and how a captured entity lands when its object is placed turned: the position, the look
 * direction and the block a hanging entity hangs on all go through the same orientation.
 */
public final class EntityPlacement {

    /**
     * The world position, yaw and pitch (degrees, as the server counts them: yaw 0 looks toward
     * +z, 90 toward -x) and the absolute attach block (null for none) of a placed entity.
     */
    public record Placed(double x, double y, double z, float yaw, float pitch, BlockPos attached) {
    }

    private EntityPlacement() {
    }

    /**
     * @param size   the captured object's size
     * @param origin the world cell the turned object's min corner lands on
     */
    public static Placed place(EntitySnapshot snapshot, Orientation orientation, BlockPos size, BlockPos origin) {
        int sx = size.x(), sy = size.y(), sz = size.z();
        double[] p = orientation.mapPoint(snapshot.x(), snapshot.y(), snapshot.z(), sx, sy, sz);
        BlockPos attached = null;
        if (snapshot.attached() != null) {
            BlockPos a = snapshot.attached();
            BlockPos cell = orientation.mapCell(a.x(), a.y(), a.z(), sx, sy, sz);
            attached = new BlockPos(origin.x() + cell.x(), origin.y() + cell.y(), origin.z() + cell.z());
        }
        double[] m = orientation.matrix();
        double yaw = Math.toRadians(snapshot.yaw());
        double pitch = Math.toRadians(snapshot.pitch());
        // With yaw 0 and pitch 0, the vector is (0, 0, 1), toward +z; yaw 90 gives (-1, 0, 0). A
        // positive pitch gives a negative y, looking down.
        double[] look = turn(m, -Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
        // The yaw is taken from the level facing, so it survives a look that ends straight up or down.
        double[] facing = turn(m, -Math.sin(yaw), 0, Math.cos(yaw));
        // When the turned level facing has no horizontal part, because the orientation tips it to
        // vertical, the full look vector is used for the yaw.
        if (Math.abs(facing[0]) + Math.abs(facing[2]) < 1e-6) {
            facing = look;
        }
        // atan2(-x, z) reverses the vector's formula: facing (-1, 0, 0) gives a yaw of 90.
        float newYaw = (float) Math.toDegrees(Math.atan2(-facing[0], facing[2]));
        // The clamp keeps asin defined when rounding pushes the component slightly past -1 or 1.
        float newPitch = (float) Math.toDegrees(Math.asin(Math.max(-1, Math.min(1, -look[1]))));
        return new Placed(origin.x() + p[0], origin.y() + p[1], origin.z() + p[2], newYaw, newPitch, attached);
    }

    private static double[] turn(double[] m, double x, double y, double z) {
        // m is read row by row as a 3×3 matrix and multiplied by the column vector (x, y, z).
        return new double[] {m[0] * x + m[1] * y + m[2] * z, m[3] * x + m[4] * y + m[5] * z, m[6] * x + m[7] * y + m[8] * z};
    }
}
