package dev.mivovex.core.generate;

import dev.mivovex.core.BlockPos;
import dev.mivovex.core.state.StateSpace;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.util.Objects;

/**
 * Grows a face toward a tip block, one layer per step: each layer is the face's footprint scaled by a curve and
 * centred on a point moved from the face's middle toward the tip. A layer that catches no face cell gets a single
 * block in the state of the face cell nearest the middle.
 */
public final class TaperKernel {

    private TaperKernel() {}

    /** How the cross-section closes toward the tip. */
    public enum Curve {
        /** Shrinks linearly to the tip. */
        STRAIGHT,
        /** Shrinks along a quarter circle, staying full near the face. */
        BULGE,
        /** Shrinks with the square of the remaining distance, narrowing quickly. */
        PINCH;

        /**
         * t lies in (0, 1], and every curve reaches 0 at t = 1. At t = 0.5, STRAIGHT gives 0.5,
         * BULGE ≈ 0.866 and PINCH 0.25.
         */
        double scale(double t) {
            return switch (this) {
                case STRAIGHT -> 1.0 - t;
                case BULGE -> StrictMath.sqrt(StrictMath.max(0.0, 1.0 - t * t));
                case PINCH -> (1.0 - t) * (1.0 - t);
            };
        }
    }

    /**
     * A cross-section and the point its body runs to.
     *
     * @param face  the cross-section, and the direction it is to grow in
     * @param tip   the block it runs to
     * @param curve how thickness is lost toward the tip
     */
    public record Spec(FaceCells face, BlockPos tip, Curve curve) {
        public Spec {
            Objects.requireNonNull(face);
            Objects.requireNonNull(tip);
            Objects.requireNonNull(curve);
            if (face.isEmpty()) throw new IllegalArgumentException("An empty face");
        }

        /** The number of layers the body spans, measured along the face&rsquo;s own normal. */
        public int layers() {
            int tipAlong = FaceCells.coordinate(face.axis(), tip.x(), tip.y(), tip.z());
            // Saturates to the int range rather than wrapping.
            return (int) StrictMath.max(
                    Integer.MIN_VALUE, StrictMath.min(Integer.MAX_VALUE,
                            ((long) tipAlong - face.plane()) * face.sign()));
        }
    }

    public static GeneratedResult generate(
            Spec spec,
            StateSpace states,
            long maxCells,
            int bottomY,
            int topYExclusive) {
        Objects.requireNonNull(spec);
        Objects.requireNonNull(states);
        int layers = spec.layers();
        if (layers < 1) throw new IllegalArgumentException(
                "The tip must lie in front of the face");
        FaceCells face = spec.face().without(states);
        if (face.isEmpty()) return new GeneratedResult(GeneratedSource.empty(), face.leftOut());
        // Every layer within the height range writes at least one cell, so more layers than
        // maxCells can never fit.
        if (layers > maxCells) throw new GeneratedTooLargeException(maxCells);

        int axis = face.axis();
        // These are the two axes across the face: axis 0 uses 1 and 2, axis 1 uses 0 and 2, and
        // axis 2 uses 0 and 1.
        int ua = axis == 0 ? 1 : 0;
        int va = axis == 2 ? 1 : 2;
        int minU = Integer.MAX_VALUE;
        int maxU = Integer.MIN_VALUE;
        int minV = Integer.MAX_VALUE;
        int maxV = Integer.MIN_VALUE;
        for (int i = 0; i < face.size(); i++) {
            int u = across(face, i, ua);
            int v = across(face, i, va);
            minU = Math.min(minU, u);
            maxU = Math.max(maxU, u);
            minV = Math.min(minV, v);
            maxV = Math.max(maxV, v);
        }
        // The middle is in edge coordinates: cells 0 to 3 give 2.0.
        double midU = ((double) minU + maxU + 1.0) / 2.0;
        double midV = ((double) minV + maxV + 1.0) / 2.0;
        int[] tip = new int[] {spec.tip().x(), spec.tip().y(), spec.tip().z()};
        double tipU = tip[ua] + 0.5;
        double tipV = tip[va] + 0.5;
        // Maps a face cell's key to its index in the face.
        Long2IntOpenHashMap cells = face.index();
        int middle = nearestToMiddle(face, ua, va, midU, midV);
        int plane = face.plane();
        GeneratedSource.Builder out = GeneratedSource.builder(maxCells);
        int[] at = new int[3];
        int[] probe = new int[3];
        // A bound on the cells tested, so an oversized taper fails instead of running on.
        long workCap = maxCells > Long.MAX_VALUE / WORK_PER_CELL
                ? Long.MAX_VALUE
                : maxCells * WORK_PER_CELL + (1L << 20);
        long work = 0;
        for (int k = 1; k <= layers; k++) {
            // The last layer has t = 1 and scale 0, so it is always the single block at the tip.
            double t = k / (double) layers;
            double s = spec.curve().scale(t);
            double cu = midU + t * (tipU - midU);
            double cv = midV + t * (tipV - midV);
            at[axis] = plane + face.sign() * k;
            // With a vertical normal, a whole layer outside the height range is skipped with no
            // fallback block.
            if (axis == 1 && (at[1] < bottomY || at[1] >= topYExclusive)) continue;
            boolean any = false;
            // A zero scale skips the scan, which also keeps the division below from dividing by
            // zero.
            if (s > 0) {
                // The scaled footprint is padded by one cell on each side so no edge cell is
                // missed.
                int u0 = floor(cu + s * (minU - midU)) - 1;
                int u1 = floor(cu + s * (maxU + 1 - midU)) + 1;
                int v0 = floor(cv + s * (minV - midV)) - 1;
                int v1 = floor(cv + s * (maxV + 1 - midV)) + 1;
                probe[axis] = plane;
                // Work is charged before the scan, so an oversized layer fails before any of its
                // cells are tested.
                work += ((long) u1 - u0 + 1) * ((long) v1 - v0 + 1);
                if (work > workCap) throw new GeneratedTooLargeException(maxCells);
                for (int v = v0; v <= v1; v++) {
                    for (int u = u0; u <= u1; u++) {
                        // Each target cell's centre is mapped back onto the face to find the face
                        // cell covering it, so a scaled layer has no holes.
                        double fu = (u + 0.5 - cu) / s + midU;
                        double fv = (v + 0.5 - cv) / s + midV;
                        probe[ua] = floor(fu + ON_EDGE);
                        probe[va] = floor(fv + ON_EDGE);
                        int index = cells.get(
                                FaceCells.key(probe[0], probe[1], probe[2]));
                        // A negative index means no face cell lies under that image.
                        if (index < 0) continue;
                        at[ua] = u;
                        at[va] = v;
                        // With a horizontal normal, a layer spans many heights, so each cell is
                        // checked on its own.
                        if (at[1] < bottomY || at[1] >= topYExclusive) continue;
                        out.set(at[0], at[1], at[2], face.state(index));
                        any = true;
                    }
                }
            }
            // A layer that caught no face cell still gets one block at its moving centre, in the
            // middle cell's state.
            if (!any) {
                at[ua] = floor(cu);
                at[va] = floor(cv);
                if (at[1] < bottomY || at[1] >= topYExclusive) continue;
                out.set(at[0], at[1], at[2], face.state(middle));
            }
        }
        return new GeneratedResult(out.build(), face.leftOut());
    }

    /** A small nudge so an image landing exactly on a cell edge falls inside the cell. */
    private static final double ON_EDGE = 1e-7;

    /** The cells that may be tested per cell allowed in the result. */
    private static final long WORK_PER_CELL = 64;

    private static int across(FaceCells face, int i, int axis) {
        return axis == 0 ? face.x(i) : axis == 1 ? face.y(i) : face.z(i);
    }

    private static int nearestToMiddle(
            FaceCells face, int ua, int va, double midU, double midV) {
        int best = 0;
        double bestDistance = Double.MAX_VALUE;
        for (int i = 0; i < face.size(); i++) {
            double du = across(face, i, ua) + 0.5 - midU;
            double dv = across(face, i, va) + 0.5 - midV;
            double d = du * du + dv * dv;
            // Strict comparison keeps the earliest cell on a tie.
            if (d < bestDistance) {
                bestDistance = d;
                best = i;
            }
        }
        return best;
    }

    private static int floor(double v) {
        return (int) StrictMath.floor(v);
    }
}
