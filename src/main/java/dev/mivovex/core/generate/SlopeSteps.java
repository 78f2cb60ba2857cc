package dev.mivovex.core.generate;

import dev.mivovex.core.path.PathSample;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.Long2IntMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.List;
import java.util.Objects;

/**
 * Turns the edge cells of a sloped shape into stairs and slabs.
 *
 * <p>A cell with open space above it steps up toward one side along its axis and takes a bottom stair, or a bottom slab
 * where the material has no stair. A cell with open space below it steps the other way and takes a top stair or slab.
 * A cell that would step toward both sides, or toward neither, is left as it is.</p>
 */
public final class SlopeSteps {

    /** No line of slope here. */
    public static final int NONE = -1;

    /** The line runs east and west. */
    public static final int AXIS_X = 0;

    /** The line runs north and south. */
    public static final int AXIS_Z = 2;

    /** The least share of a heading's length that must be horizontal for it to have an axis at all. */
    static final double STEEP = 0.1;

    /**
     * Bucket edge in blocks. A lookup searches the 3x3x3 buckets around a cell, so any sample
     * within 8 blocks on every axis is always considered.
     */
    private static final int BUCKET = 8;

    private SlopeSteps() {}

    /** The slope's line at a cell, or {@link #NONE} where none is to be taken. */
    @FunctionalInterface
    public interface Axis {
        int at(int x, int y, int z);
    }

    /** The slab and stair blocks for a base material. */
    public interface Variants {

        /** The stair of the base state with the given facing and half, or a negative value where it has none. */
        int stairs(int base, String facing, String half);

        /** The slab of the base state with the given half, or a negative value where it has none. */
        int slab(int base, String half);
    }

    /** The stepped shape, the number of cells turned, and the number that would have stepped but had no variant. */
    public record Result(GeneratedSource source, long stepped, long plain) {
        public Result {
            Objects.requireNonNull(source);
        }
    }

    /**
     * Re-steps the cells of a shape that lie on a slope.
     *
     * @param source   the shape to step
     * @param axis     the line a cell follows, or {@link #NONE}
     * @param variants the stair and slab blocks for each material
     * @param air      the air state, which is not solid
     */
    public static Result apply(GeneratedSource source, Axis axis, Variants variants, int air) {
        Objects.requireNonNull(source);
        Objects.requireNonNull(axis);
        Objects.requireNonNull(variants);
        if (source.isEmpty()) {
            return new Result(source, 0, 0);
        }
        GeneratedSource.Builder out = GeneratedSource.builder(source.cells());
        // The counts live in an array because the lambda cannot assign to a local; [0] is turned
        // cells and [1] is cells left plain.
        long[] counts = {0, 0};
        source.forEach((x, y, z, state) -> {
            // Every cell is copied first, so a cell that does not step keeps its state.
            out.set(x, y, z, state);
            if (state == air) {
                return;
            }
            int alongAxis = axis.at(x, y, z);
            if (alongAxis == NONE) {
                return;
            }
            int turned = -1;
            boolean step = false;
            // Open space above is tested first, so a cell open both above and below is only ever
            // treated as a top step.
            if (!solid(source, x, y + 1, z, air)) {
                int d = stepSign(source, x, y, z, alongAxis, air, true);
                if (d != 0) {
                    step = true;
                    // The stair is preferred, and the slab is used only when no stair exists.
                    turned = variants.stairs(state, facing(alongAxis, d), "bottom");
                    if (turned < 0) {
                        turned = variants.slab(state, "bottom");
                    }
                }
            } else if (!solid(source, x, y - 1, z, air)) {
                int d = stepSign(source, x, y, z, alongAxis, air, false);
                if (d != 0) {
                    // An underside step faces the opposite way.
                    step = true;
                    turned = variants.stairs(state, facing(alongAxis, -d), "top");
                    if (turned < 0) {
                        turned = variants.slab(state, "top");
                    }
                }
            }
            if (!step) {
                return;
            }
            // A cell that should step but has neither variant is counted in plain, not in stepped.
            if (turned >= 0) {
                out.set(x, y, z, turned);
                counts[0]++;
            } else {
                // The material has neither stair nor slab, so the cell stays as it was.
                counts[1]++;
            }
        });
        return new Result(out.build(), counts[0], counts[1]);
    }

    /**
     * The side, -1 or 1 along the axis, toward which the cell forms a step, or 0 when it does toward neither or both.
     */
    private static int stepSign(GeneratedSource source, int x, int y, int z, int alongAxis, int air, boolean top) {
        int found = 0;
        // d is tried as -1 and then 1. ux/uz is the neighbour on the d side and lx/lz is the one
        // on the opposite side.
        for (int d = -1; d <= 1; d += 2) {
            int ux = alongAxis == AXIS_X ? x + d : x;
            int uz = alongAxis == AXIS_Z ? z + d : z;
            int lx = alongAxis == AXIS_X ? x - d : x;
            int lz = alongAxis == AXIS_Z ? z - d : z;
            boolean step;
            if (top) {
                // Top step: the far side is open at this level with ground one below, and the d
                // side is solid at this level or one above.
                step = !solid(source, lx, y, lz, air) && solid(source, lx, y - 1, lz, air)
                        && (solid(source, ux, y, uz, air) || solid(source, ux, y + 1, uz, air));
            } else {
                // Underside step: the d side is open at this level but solid one above, and the
                // far side is solid here or one below.
                step = !solid(source, ux, y, uz, air) && solid(source, ux, y + 1, uz, air)
                        && (solid(source, lx, y, lz, air) || solid(source, lx, y - 1, lz, air));
            }
            if (step) {
                // A second qualifying side makes the cell ambiguous, so neither side wins.
                if (found != 0) {
                    return 0;
                }
                found = d;
            }
        }
        return found;
    }

    private static boolean solid(GeneratedSource source, int x, int y, int z, int air) {
        int state = source.get(x, y, z);
        // A negative state counts as open, just as air does.
        return state >= 0 && state != air;
    }

    /** The stair's facing given the axis and the sign along it. */
    static String facing(int axis, int sign) {
        if (axis == AXIS_X) {
            return sign > 0 ? "east" : "west";
        }
        return sign > 0 ? "south" : "north";
    }

    /**
     * Which horizontal axis a heading mostly runs along, or {@link #NONE} where it has no length or is too close to
     * vertical.
     */
    public static int axisOf(double dx, double dy, double dz) {
        double level = Math.sqrt(dx * dx + dz * dz);
        double length = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // The negated test also makes a NaN heading give NONE. For example, (1, 20, 0) has level 1
        // against 0.1 × 20.02 ≈ 2.0, so it gives NONE; (3, 20, 0) gives AXIS_X.
        if (length > 0 && !(level < STEEP * length)) {
            // On a tie, such as dx = dz = 2, X wins.
            return Math.abs(dx) >= Math.abs(dz) ? AXIS_X : AXIS_Z;
        }
        return NONE;
    }

    /**
     * The slope's line along a sampled path: each cell takes the axis of the nearest sample in its own and the
     * neighbouring buckets, or {@link #NONE} where no sample lies that near.
     */
    public static Axis along(List<PathSample> samples) {
        Objects.requireNonNull(samples);
        // An empty list gives an Axis that always answers NONE.
        int n = samples.size();
        int[] axes = new int[n];
        Long2ObjectOpenHashMap<IntArrayList> buckets = new Long2ObjectOpenHashMap<>();
        for (int i = 0; i < n; i++) {
            // A central difference over the two neighbours, clamped at the ends. A single sample
            // yields a zero heading and therefore NONE.
            PathSample from = samples.get(Math.max(0, i - 1));
            PathSample to = samples.get(Math.min(n - 1, i + 1));
            axes[i] = axisOf(to.x() - from.x(), to.y() - from.y(), to.z()
                    - from.z());
            PathSample s = samples.get(i);
            buckets.computeIfAbsent(bucket(floorDiv(s.x()), floorDiv(s.y()), floorDiv(s.z())), k -> new IntArrayList())
                    .add(i);
        }
        return (x, y, z) -> {
            // Distances are measured from the cell's centre, not its corner.
            double cx = x + 0.5;
            double cy = y + 0.5;
            double cz = z + 0.5;
            // This matches the bucketing of samples, which floors before dividing.
            int bx = Math.floorDiv(x, BUCKET);
            int by = Math.floorDiv(y, BUCKET);
            int bz = Math.floorDiv(z, BUCKET);
            int best = -1;
            double bestDistance = Double.POSITIVE_INFINITY;
            for (int ox = -1; ox <= 1; ox++) {
                for (int oy = -1; oy <= 1; oy++) {
                    for (int oz = -1; oz <= 1; oz++) {
                        IntArrayList inBucket = buckets.get(bucket(
                                bx + ox, by + oy, bz + oz));
                        if (inBucket == null) {
                            continue;
                        }
                        for (int t = 0; t < inBucket.size(); t++) {
                            PathSample near = samples.get(inBucket.getInt(t));
                            double dx = near.x() - cx;
                            double dy = near.y() - cy;
                            double dz = near.z() - cz;
                            double distance = dx * dx + dy * dy + dz * dz;
                            if (distance < bestDistance) {
                                bestDistance = distance;
                                best = inBucket.getInt(t);
                            }
                        }
                    }
                }
            }
            return best < 0 ? NONE : axes[best];
        };
    }

    /** The axis stored for each column, or {@link #NONE} for a column with none. */
    public static Axis byColumn(
            Long2IntMap axes) {
        Objects.requireNonNull(axes);
        // containsKey is checked first so that a missing column gives NONE whatever the map's
        // default return value is.
        return (x, y, z) -> axes.containsKey(GroundMap.column(x, z))
                ? axes.get(GroundMap.column(x, z))
                : NONE;
    }

    /** The bucket coordinate of a position. */
    private static int floorDiv(double v) {
        // Flooring before the cast sends negatives down. For example, -0.5 becomes -1 and lands in
        // bucket -1, where a plain cast would give 0.
        return Math.floorDiv((int) Math.floor(v), BUCKET);
    }

    /** Packs three bucket coordinates into one key, 21 bits each. */
    private static long bucket(int x, int y, int z) {
        // Masking keeps a negative coordinate's sign bits from spilling into the fields above it.
        return (long) (x & 0x1fffff) << 42 | (long) (y & 0x1fffff) << 21 | z & 0x1fffff;
    }

}
