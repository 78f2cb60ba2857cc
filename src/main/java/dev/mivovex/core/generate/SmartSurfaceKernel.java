package dev.mivovex.core.generate;

import dev.mivovex.core.BlockPos;
import dev.mivovex.core.edit.Pattern;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The Smart Surface's arithmetic: which columns an outline covers, at what
 * height the surface stands in each, and the slab of blocks laid under it.
 *
 * <p>FACETED gives one flat plane per triangle; smooth relaxes the interior
 * toward its neighbours and lets interior points pull the sheet along their
 * own slope.
 */
public final class SmartSurfaceKernel {

    public static final int MIN_OUTLINE_POINTS = 3;

    public static final int MAX_POINTS = 256;

    public static final int MAX_SIDE = 512;

    public static final int MAX_TOP_DEPTH = 64;

    public static final int MIN_THICKNESS = 1;
    public static final int MAX_THICKNESS = 64;

    private static final double POINT_REACH = 3.0;

    /** How far in from the rim, in blocks, interior points reach full weight. */
    private static final double POINT_RANGE = 6.0;

    private SmartSurfaceKernel() {
    }

    /** Why a surface was refused. */
    public enum Problem {
        TOO_FEW_POINTS,
        TOO_MANY_POINTS,
        TOO_WIDE,
        SHARED_COLUMN,
        NO_AREA
    }

    public static final class RefusedException extends IllegalArgumentException {
        private final Problem problem;

        public RefusedException(Problem problem, String message) {
            super(message);
            this.problem = Objects.requireNonNull(problem);
        }

        public Problem problem() {
            return problem;
        }
    }

    /**
     * {@code outline} is the perimeter, {@code inside} holds interior points
     * that steer the height, and {@code faceted} picks flat panels over a
     * smooth sheet.
     */
    public record Shape(List<BlockPos> outline, List<BlockPos> inside, boolean faceted) {
        public Shape {
            // List.copyOf also rejects null elements.
            outline = List.copyOf(outline);
            inside = List.copyOf(inside);
        }
    }

    /**
     * {@code top} lies within {@code topDepth} blocks of the surface and
     * {@code body} beneath it.
     *
     * <p>One pattern or a mix, never a steepness.
     */
    public record Fill(Pattern top, int topDepth, Pattern body,
                       boolean extendToGround, int thickness,
                       boolean gapFree) {
        public Fill {
            checkPattern(top, "top");
            checkPattern(body, "body");
            if (topDepth < 0 || topDepth > MAX_TOP_DEPTH) {
                throw new IllegalArgumentException("Top depth must be 0-" + MAX_TOP_DEPTH);
            }
            if (thickness < MIN_THICKNESS || thickness > MAX_THICKNESS) {
                throw new IllegalArgumentException("Thickness must be "
                        + MIN_THICKNESS + "-" + MAX_THICKNESS);
            }
        }

        /** A one-block-thick surface of a single pattern. */
        public static Fill of(Pattern block) {
            return new Fill(block, 1, block, false, 1, true);
        }

        private static void checkPattern(Pattern p, String what) {
            Objects.requireNonNull(p);
            // An arranged pattern is accepted only when it is not a steepness pattern.
            boolean ok = p instanceof Pattern.Single
                    || p instanceof Pattern.Weighted
                    || p instanceof Pattern.Arranged a && !a.steepness();
            if (!ok) {
                throw new IllegalArgumentException(
                        "A Smart Surface " + what + " is a block or a mix: " + p);
            }
        }
    }

    /**
     * A fitted surface: one height per column of the bounding box, with
     * {@link #OUTSIDE} where the footprint does not reach.
     */
    public static final class Surface {
        private static final int OUTSIDE = Integer.MIN_VALUE;

        private final int minX;
        private final int minZ;
        private final int sizeX;
        private final int sizeZ;
        /** {@link #OUTSIDE} where nothing stands. */
        private final int[] heights;
        private final int columnCount;
        private final List<BlockPos> sites;
        /** Site indices, three per triangle. */
        private final int[] triangles;
        private final List<BlockPos> ignored;
        private final boolean simpleOutline;
        private final boolean faceted;

        private Surface(int minX, int minZ, int sizeX, int sizeZ, int[] heights,
                        int columnCount, List<BlockPos> sites, int[] triangles,
                        List<BlockPos> ignored, boolean simpleOutline, boolean faceted) {
            this.minX = minX;
            this.minZ = minZ;
            this.sizeX = sizeX;
            this.sizeZ = sizeZ;
            this.heights = heights;
            this.columnCount = columnCount;
            this.sites = List.copyOf(sites);
            this.triangles = triangles;
            this.ignored = List.copyOf(ignored);
            this.simpleOutline = simpleOutline;
            this.faceted = faceted;
        }

        public int minX() {
            return minX;
        }

        public int minZ() {
            return minZ;
        }

        public int sizeX() {
            return sizeX;
        }

        public int sizeZ() {
            return sizeZ;
        }

        public boolean covers(int x, int z) {
            return surfaceAt(x, z) != OUTSIDE;
        }

        public int surfaceY(int x, int z) {
            int y = surfaceAt(x, z);
            if (y == OUTSIDE) {
                throw new IllegalArgumentException("Column " + x + ", " + z + " is outside the sheet");
            }
            return y;
        }

        private int surfaceAt(int x, int z) {
            int lx = x - minX;
            int lz = z - minZ;
            if (lx < 0 || lz < 0 || lx >= sizeX || lz >= sizeZ) return OUTSIDE;
            return heights[lz * sizeX + lx];
        }

        public int columnCount() {
            return columnCount;
        }

        /** Every covered column, row by row. */
        public long[] columns() {
            long[] out = new long[columnCount];
            int k = 0;
            for (int lz = 0; lz < sizeZ; lz++) {
                for (int lx = 0; lx < sizeX; lx++) {
                    if (heights[lz * sizeX + lx] != OUTSIDE) {
                        out[k++] = GroundMap.column(minX + lx, minZ + lz);
                    }
                }
            }
            return out;
        }

        /** The surface height keyed by column. */
        public Long2IntOpenHashMap tops() {
            Long2IntOpenHashMap tops = new Long2IntOpenHashMap(columnCount);
            for (int lz = 0; lz < sizeZ; lz++) {
                for (int lx = 0; lx < sizeX; lx++) {
                    int y = heights[lz * sizeX + lx];
                    if (y != OUTSIDE) tops.put(GroundMap.column(minX + lx, minZ + lz), y);
                }
            }
            return tops;
        }

        /** The points the triangulation is built on; one column carries at most one of them. */
        public List<BlockPos> sites() {
            return sites;
        }

        public int[] triangles() {
            return triangles.clone();
        }

        /** Interior points outside the footprint, left out of the fit. */
        public List<BlockPos> ignored() {
            return ignored;
        }

        /** Whether the outline is a simple polygon. */
        public boolean simpleOutline() {
            return simpleOutline;
        }

        public boolean faceted() {
            return faceted;
        }
    }

    public record Result(GeneratedSource source, long[] unloaded) {
        public Result {
            Objects.requireNonNull(source);
            unloaded = unloaded.clone();
        }

        public long[] unloaded() {
            return unloaded.clone();
        }
    }

    /**
     * Fits the surface to the points handed in, and throws a
     * {@link RefusedException} when they do not describe one.
     */
    public static Surface surface(Shape shape) {
        Objects.requireNonNull(shape);
        // Counted on the raw lists, before repeats are dropped.
        if (shape.outline().size() + shape.inside().size() > MAX_POINTS) {
            throw new RefusedException(Problem.TOO_MANY_POINTS, "At most " + MAX_POINTS + " points");
        }
        List<BlockPos> outline = loop(shape.outline());
        if (outline.size() < MIN_OUTLINE_POINTS) {
            throw new RefusedException(Problem.TOO_FEW_POINTS,
                    "The outline needs at least " + MIN_OUTLINE_POINTS + " points");
        }

        Map<Long, Integer> heightOf = new HashMap<>();
        for (List<BlockPos> list : List.of(outline, shape.inside())) {
            for (BlockPos p : list) {
                // Two points in one column must agree on height; a repeat at the same height is
                // allowed and becomes a single site.
                Integer before = heightOf.putIfAbsent(GroundMap.column(p.x(), p.z()), p.y());
                if (before != null && before != p.y()) {
                    throw new RefusedException(Problem.SHARED_COLUMN, "Two points stand in column "
                            + p.x() + ", " + p.z() + " at different heights");
                }
            }
        }

        int minX = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        for (BlockPos p : outline) {
            minX = Math.min(minX, p.x()); maxX = Math.max(maxX, p.x());
            minZ = Math.min(minZ, p.z()); maxZ = Math.max(maxZ, p.z());
        }
        // Widened to long because maxX - minX can overflow an int for far-apart coordinates.
        if ((long) maxX - minX + 1 > MAX_SIDE || (long) maxZ - minZ + 1 > MAX_SIDE) {
            throw new RefusedException(Problem.TOO_WIDE, "The outline spans more than " + MAX_SIDE + " blocks");
        }
        int sizeX = maxX - minX + 1;
        int sizeZ = maxZ - minZ + 1;

        // Coordinates from here on are relative to the bounding box.
        int n = outline.size();
        long[] ox = new long[n];
        long[] oz = new long[n];
        for (int i = 0; i < n; i++) {
            ox[i] = outline.get(i).x() - minX;
            oz[i] = outline.get(i).z() - minZ;
        }
        if (collinear(ox, oz)) {
            throw new RefusedException(Problem.NO_AREA, "The outline points lie on one line");
        }
        boolean simple = isSimple(ox, oz);
        boolean[] in = footprint(ox, oz, sizeX, sizeZ);

        // One site per outline column, at the height given there.
        List<BlockPos> sites = new ArrayList<>();
        // Outline sites take indices 0 to outlineSites - 1 and interior sites follow; the
        // triangulation and the smoothing both depend on this order.
        Map<Long, Integer> siteOf = new HashMap<>();
        int[] polygon = new int[n];
        for (int i = 0; i < n; i++) {
            BlockPos p = outline.get(i);
            Integer s = siteOf.get(GroundMap.column(p.x(), p.z()));
            if (s == null) {
                s = sites.size();
                siteOf.put(GroundMap.column(p.x(), p.z()), s);
                sites.add(p);
            }
            polygon[i] = s;
        }
        int outlineSites = sites.size();

        // Interior points inside the footprint become sites; the rest are ignored.
        List<BlockPos> ignored = new ArrayList<>();
        for (BlockPos p : shape.inside()) {
            long column = GroundMap.column(p.x(), p.z());
            // An interior point in a column that already holds a site is dropped without being
            // added to ignored.
            if (siteOf.containsKey(column)) continue;
            int lx = p.x() - minX, lz = p.z() - minZ;
            // The range check comes before the footprint lookup, because interior points may fall
            // outside the box.
            boolean covered = lx >= 0 && lz >= 0 && lx < sizeX && lz < sizeZ
                    && in[lz * sizeX + lx];
            if (!covered) { ignored.add(p); continue; }
            siteOf.put(column, sites.size());
            sites.add(p);
        }

        int m = sites.size();
        long[] sx = new long[m];
        long[] sz = new long[m];
        int[] sy = new int[m];
        for (int i = 0; i < m; i++) {
            sx[i] = sites.get(i).x() - minX;
            sz[i] = sites.get(i).z() - minZ;
            sy[i] = sites.get(i).y();
        }
        int[] triangles = triangulate(sx, sz, polygon, outlineSites, simple);

        // Columns outside the footprint stay OUTSIDE.
        int[] heights = new int[sizeX * sizeZ];
        Arrays.fill(heights, Surface.OUTSIDE);
        int count = 0;
        for (boolean b : in) if (b) count++;

        if (shape.faceted()) {
            facetHeights(sx, sz, sy, triangles, in, sizeX, sizeZ, heights);
        } else {
            smoothHeights(sx, sz, sy, polygon, outlineSites, triangles,
                    in, sizeX, sizeZ, heights);
        }
        return new Surface(minX, minZ, sizeX, sizeZ, heights, count, sites,
                triangles, ignored, simple, shape.faceted());
    }

    /** The columns an outline covers, or none when it cannot form a surface. */
    public static long[] footprintColumns(List<BlockPos> outline) {
        List<BlockPos> loop = loop(outline);
        // The count is taken after repeats are dropped, and a bad outline yields an empty result
        // instead of an exception.
        if (loop.size() < MIN_OUTLINE_POINTS || loop.size() > MAX_POINTS) return new long[0];
        int minX = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        for (BlockPos p : loop) {
            minX = Math.min(minX, p.x()); maxX = Math.max(maxX, p.x());
            minZ = Math.min(minZ, p.z()); maxZ = Math.max(maxZ, p.z());
        }
        if ((long) maxX - minX + 1 > MAX_SIDE || (long) maxZ - minZ + 1 > MAX_SIDE) return new long[0];
        int sizeX = maxX - minX + 1, sizeZ = maxZ - minZ + 1;
        int n = loop.size();
        long[] xs = new long[n], zs = new long[n];
        for (int i = 0; i < n; i++) { xs[i] = loop.get(i).x() - minX; zs[i] = loop.get(i).z() - minZ; }
        if (collinear(xs, zs)) return new long[0];
        boolean[] in = footprint(xs, zs, sizeX, sizeZ);
        int count = 0; for (boolean b : in) if (b) count++;
        long[] out = new long[count];
        int k = 0;
        for (int lz = 0; lz < sizeZ; lz++) for (int lx = 0; lx < sizeX; lx++) {
            if (in[lz * sizeX + lx]) out[k++] = GroundMap.column(minX + lx, minZ + lz);
        }
        return out;
    }

    /**
     * The ring as given, with consecutive repeats dropped and any closing
     * points equal to the first removed.
     */
    private static List<BlockPos> loop(List<BlockPos> points) {
        List<BlockPos> out = new ArrayList<>();
        for (BlockPos p : points) {
            Objects.requireNonNull(p);
            if (!out.isEmpty() && out.get(out.size() - 1).equals(p)) continue;
            out.add(p);
        }
        while (out.size() > 1 && out.get(0).equals(out.get(out.size() - 1))) out.remove(out.size() - 1);
        return out;
    }

    private static boolean collinear(long[] xs, long[] zs) {
        for (int i = 1; i < xs.length; i++) {
            for (int j = i + 1; j < xs.length; j++) {
                // All collinearity tests are made against point 0; loop guarantees point 1 differs
                // from it.
                if (PlaneTriangulation.orient(xs[0], zs[0], xs[i], zs[i], xs[j], zs[j]) != 0) return false;
            }
        }
        return true;
    }

    /**
     * Whether the ring is a simple polygon: no repeated point, no spike
     * doubling back on itself, and no two edges meeting except neighbours
     * at their shared corner.
     */
    static boolean isSimple(long[] xs, long[] zs) {
        int n = xs.length;
        for (int i = 0; i < n; i++) {
            for (int j = i + 1; j < n; j++) {
                // Catches repeats that are not adjacent; loop only removes adjacent ones.
                if (xs[i] == xs[j] && zs[i] == zs[j]) return false;
            }
        }
        // A spike: out to a point and back the way it came.
        for (int i = 0; i < n; i++) {
            int a = i, b = (i + 1) % n, c = (i + 2) % n;
            if (PlaneTriangulation.orient(xs[a], zs[a], xs[b], zs[b], xs[c], zs[c]) != 0) continue;
            // Collinear with a positive dot product means a and c lie on the same side of b. For
            // (0,0), (2,0), (1,0) at b = (2,0) the dot product is 2.
            if ((xs[a] - xs[b]) * (xs[c] - xs[b]) + (zs[a] - zs[b]) * (zs[c] - zs[b]) > 0) return false;
        }
        for (int i = 0; i < n; i++) for (int j = i + 2; j < n; j++) {
            // For n = 3 this is the only non-adjacent pair, so a triangle needs no crossing test.
            if (i == 0 && j == n - 1) continue; // shares a vertex with edge 0
            int i2 = (i + 1) % n, j2 = (j + 1) % n;
            if (segmentsMeet(xs[i], zs[i], xs[i2], zs[i2], xs[j], zs[j], xs[j2], zs[j2])) return false;
        }
        return true;
    }

    private static boolean segmentsMeet(long ax, long az, long bx, long bz,
                                        long cx, long cz, long dx, long dz) {
        long d1 = PlaneTriangulation.orient(cx, cz, dx, dz, ax, az);
        long d2 = PlaneTriangulation.orient(cx, cz, dx, dz, bx, bz);
        long d3 = PlaneTriangulation.orient(ax, az, bx, bz, cx, cz);
        long d4 = PlaneTriangulation.orient(ax, az, bx, bz, dx, dz);
        // A proper crossing puts each segment's ends strictly on opposite sides of the other.
        // Touching or overlapping is caught by the collinear cases.
        if (Long.signum(d1) * Long.signum(d2) < 0 && Long.signum(d3) * Long.signum(d4) < 0) return true;
        return (d1 == 0 && onSegment(cx, cz, dx, dz, ax, az))
                || (d2 == 0 && onSegment(cx, cz, dx, dz, bx, bz))
                || (d3 == 0 && onSegment(ax, az, bx, bz, cx, cz))
                || (d4 == 0 && onSegment(ax, az, bx, bz, dx, dz));
    }

    private static boolean onSegment(long ax, long az, long bx, long bz, long px, long pz) {
        return Math.min(ax, bx) <= px && px <= Math.max(ax, bx)
                && Math.min(az, bz) <= pz && pz <= Math.max(az, bz);
    }

    /**
     * The columns inside the ring: every column filled by an even-odd
     * scanline over each row, plus every column an outline edge passes
     * through.
     */
    static boolean[] footprint(long[] xs, long[] zs, int sizeX, int sizeZ) {
        int n = xs.length;
        boolean[] in = new boolean[sizeX * sizeZ];
        long[] num = new long[n];
        long[] den = new long[n];
        Integer[] order = new Integer[n];
        for (int z = 0; z < sizeZ; z++) {
            int count = 0;
            for (int i = 0; i < n; i++) {
                int j = (i + 1) % n;
                long z1 = zs[i], z2 = zs[j];
                // Rows use a half-open span [min z, max z) so a vertex shared by two edges is
                // crossed once, and flat edges are skipped. This leaves the top row of the box
                // unfilled; the edge pass below covers it.
                if (z1 == z2 || z < Math.min(z1, z2) || z >= Math.max(z1, z2)) continue;
                // xs[i] + (z - z1) * (xs[j] - xs[i]) / (z2 - z1)
                long d = z2 - z1;
                long nu = xs[i] * d + (z - z1) * (xs[j] - xs[i]);
                // Keeps every denominator positive, which the cross-multiplied sort and the
                // ceil/floor rounding below both rely on.
                if (d < 0) { d = -d; nu = -nu; }
                num[count] = nu; den[count] = d; order[count] = count;
                count++;
            }
            // Compares num/den fractions by cross-multiplying, with no division. With sides under
            // 512 the products stay far inside a long.
            Arrays.sort(order, 0, count, (p, q) ->
                    Long.compare(num[p] * den[q], num[q] * den[p]));
            for (int k = 0; k + 1 < count; k += 2) {
                int a = order[k], b = order[k + 1];
                // The left crossing rounds up and the right rounds down, so only columns whose
                // centres lie between the crossings are filled. For an edge from (0,0) to (4,2),
                // row 1 crosses at num 4, den 2, which is exactly x = 2.
                long from = Math.max(0, Math.ceilDiv(num[a], den[a]));
                long to = Math.min(sizeX - 1, Math.floorDiv(num[b], den[b]));
                for (long x = from; x <= to; x++) in[z * sizeX + (int) x] = true;
            }
        }
        // The lattice points on each edge are covered as well.
        for (int i = 0; i < n; i++) {
            int j = (i + 1) % n;
            long dx = xs[j] - xs[i], dz = zs[j] - zs[i];
            // Steps along the edge in units of dx/g, dz/g, so every lattice point on it is hit.
            // For dx 4, dz 2: g is 2, and the points are (0,0), (2,1) and (4,2).
            long g = gcd(Math.abs(dx), Math.abs(dz));
            // g is 0 only when both ends are the same point; the single column is still marked.
            if (g == 0) { in[(int) (zs[i] * sizeX + xs[i])] = true; continue; }
            for (long k = 0; k <= g; k++) {
                long x = xs[i] + dx / g * k, z = zs[i] + dz / g * k;
                in[(int) (z * sizeX + x)] = true;
            }
        }
        return in;
    }

    private static long gcd(long a, long b) {
        while (b != 0) { long t = a % b; a = b; b = t; }
        return a;
    }

    /**
     * The triangulation the heights are built over, as three site indices
     * per triangle.
     *
     * <p>A simple outline is ear-clipped; any other is replaced by the
     * convex hull of all sites, fanned. The remaining sites are then
     * inserted and the mesh legalized.
     */
    private static int[] triangulate(long[] xs, long[] zs, int[] polygon,
                                     int outlineSites, boolean simple) {
        PlaneTriangulation mesh = new PlaneTriangulation(xs, zs);
        int m = xs.length;
        boolean placed = false;
        if (simple) {
            int[] ring = polygon.clone();
            long area = 0;
            for (int i = 0; i < ring.length; i++) {
                int a = ring[i], b = ring[(i + 1) % ring.length];
                area += xs[a] * zs[b] - xs[b] * zs[a];
            }
            // Reverses the ring when needed, so earClip always receives it with positive signed
            // area.
            if (area < 0) {
                for (int i = 0, j = ring.length - 1; i < j; i++, j--) {
                    int t = ring[i]; ring[i] = ring[j]; ring[j] = t;
                }
            }
            try {
                mesh.earClip(ring);
            } catch (IllegalStateException noEar) {
                // Clip the ring without its straight corners, then insert
                // those corners as points of the mesh.
                int[] corners = withoutStraightCorners(xs, zs, ring);
                mesh = new PlaneTriangulation(xs, zs);
                mesh.earClip(corners);
                for (int v : ring) {
                    if (Arrays.stream(corners).noneMatch(c -> c == v)
                            && !mesh.insert(v)) {
                        throw new IllegalStateException("A straight corner off its edge");
                    }
                }
            }
            placed = true;
        }
        boolean[] in = new boolean[m];
        if (placed) {
            // Here in marks sites already in the mesh, not footprint columns.
            for (int i = 0; i < outlineSites; i++) in[i] = true;
        } else {
            int[] all = new int[m];
            for (int i = 0; i < m; i++) all[i] = i;
            // The hull includes interior sites, so every remaining site falls inside the fanned
            // area.
            int[] hull = PlaneTriangulation.convexHull(xs, zs, all);
            mesh.fan(hull);
            for (int h : hull) in[h] = true;
        }
        for (int i = 0; i < m; i++) {
            if (in[i]) continue;
            if (!mesh.insert(i)) throw new IllegalStateException("A point outside the triangulation");
        }
        mesh.legalize();
        return mesh.triangles();
    }

    /**
     * At each footprint column, the height of the plane of the first
     * triangle containing it, as the fraction {@code num / den}.
     */
    private static void facetFractions(long[] xs, long[] zs, int[] ys, int[] triangles,
                                       boolean[] in, int sizeX, int sizeZ,
                                       long[] num, long[] den) {
        for (int t = 0; t < triangles.length; t += 3) {
            int a = triangles[t], b = triangles[t + 1], c = triangles[t + 2];
            long area = PlaneTriangulation.orient(xs[a], zs[a], xs[b], zs[b], xs[c], zs[c]);
            long x0 = Math.max(0, Math.min(xs[a], Math.min(xs[b], xs[c])));
            long x1 = Math.min(sizeX - 1, Math.max(xs[a], Math.max(xs[b], xs[c])));
            long z0 = Math.max(0, Math.min(zs[a], Math.min(zs[b], zs[c])));
            long z1 = Math.min(sizeZ - 1, Math.max(zs[a], Math.max(zs[b], zs[c])));
            for (long z = z0; z <= z1; z++) for (long x = x0; x <= x1; x++) {
                int i = (int) (z * sizeX + x);
                // A column already set keeps the triangle met first.
                if (!in[i] || den[i] != 0) continue;
                long wa = PlaneTriangulation.orient(xs[b], zs[b], xs[c], zs[c], x, z);
                long wb = PlaneTriangulation.orient(xs[c], zs[c], xs[a], zs[a], x, z);
                long wc = PlaneTriangulation.orient(xs[a], zs[a], xs[b], zs[b], x, z);
                // A negative weight means the column lies outside this triangle. Columns on an
                // edge or corner have a zero weight and still count.
                if (wa < 0 || wb < 0 || wc < 0) continue;
                // The three weights always sum to area, so num/den is the plane's height at the
                // column. A column on a shared edge gets the same value from either triangle.
                num[i] = wa * ys[a] + wb * ys[b] + wc * ys[c];
                den[i] = area;
            }
        }
        for (int i = 0; i < in.length; i++) {
            // Every footprint column must lie under some triangle; the heights below read den as a
            // divisor.
            if (in[i] && den[i] == 0) {
                throw new IllegalStateException("A column under no triangle");
            }
        }
    }

    static int[] withoutStraightCorners(long[] xs, long[] zs, int[] ring) {
        List<Integer> left = new ArrayList<>();
        for (int v : ring) left.add(v);
        boolean removed = true;
        // Never drops below three vertices, so a triangle remains.
        while (removed && left.size() > 3) {
            removed = false;
            for (int i = 0; i < left.size() && left.size() > 3; i++) {
                int a = left.get((i + left.size() - 1) % left.size());
                int b = left.get(i), c = left.get((i + 1) % left.size());
                if (PlaneTriangulation.orient(xs[a], zs[a], xs[b], zs[b], xs[c], zs[c]) == 0) {
                    // Stepping back rechecks the vertex that slid into this slot; the outer loop
                    // repeats until a pass removes nothing.
                    left.remove(i); removed = true; i--;
                }
            }
        }
        return left.stream().mapToInt(Integer::intValue).toArray();
    }

    /** One flat plane per triangle. */
    private static void facetHeights(long[] xs, long[] zs, int[] ys, int[] triangles,
                                     boolean[] in, int sizeX, int sizeZ, int[] heights) {
        long[] num = new long[in.length];
        long[] den = new long[in.length];
        facetFractions(xs, zs, ys, triangles, in, sizeX, sizeZ, num, den);
        // num / den rounded half up.
        for (int i = 0; i < in.length; i++) {
            // Rounds half up when den is positive. For num 5, den 2: floorDiv(12, 4) is 3. For num
            // -5, den 2: floorDiv(-8, 4) is -2.
            if (in[i]) heights[i] = (int) Math.floorDiv(2 * num[i] + den[i], 2 * den[i]);
        }
    }

    /**
     * Heights along each outline edge, interpolated between its two
     * corners; a column keeps the first value written to it.
     */
    private static void outlineProfile(long[] xs, long[] zs, int[] ys, int[] polygon,
                                       int sizeX, long[] num, long[] den, boolean[] held) {
        int n = polygon.length;
        for (int e = 0; e < n; e++) {
            int a = polygon[e], b = polygon[(e + 1) % n];
            long dx = xs[b] - xs[a], dz = zs[b] - zs[a];
            long g = gcd(Math.abs(dx), Math.abs(dz));
            for (long k = 0; k <= g; k++) {
                long x = g == 0 ? xs[a] : xs[a] + dx / g * k;
                long z = g == 0 ? zs[a] : zs[a] + dz / g * k;
                int i = (int) (z * sizeX + x);
                // Where two edges meet, the edge met first keeps the column. Site columns are
                // overwritten with exact site heights afterwards.
                if (held[i]) continue;
                // Linear along the edge as a fraction: from height 10 to 13 with g 3, step 1 gives
                // 33/3, which is 11.
                num[i] = g == 0 ? ys[a] : ys[a] * g + k * (ys[b] - ys[a]);
                den[i] = g == 0 ? 1 : g;
                held[i] = true;
            }
        }
    }

    private static void smoothHeights(long[] xs, long[] zs, int[] ys, int[] polygon,
                                      int outlineSites, int[] triangles,
                                      boolean[] in, int sizeX, int sizeZ, int[] heights) {
        int m = xs.length, size = in.length;
        int lo = Integer.MAX_VALUE, hi = Integer.MIN_VALUE;
        for (int y : ys) { lo = Math.min(lo, y); hi = Math.max(hi, y); }

        // Start from the facet heights; outline edges and sites are held.
        long[] num = new long[size], den = new long[size];
        facetFractions(xs, zs, ys, triangles, in, sizeX, sizeZ, num, den);
        boolean[] held = new boolean[size];
        outlineProfile(xs, zs, ys, polygon, sizeX, num, den, held);
        // Taken before the sites are marked, so edge holds the outline-edge columns but not
        // interior points.
        boolean[] edge = held.clone();
        // Every site column is held, so no free column ever sits on a site and the distance below
        // is never zero.
        for (int s = 0; s < m; s++) {
            int i = (int) (zs[s] * sizeX + xs[s]);
            num[i] = ys[s]; den[i] = 1; held[i] = true;
        }
        double[] value = new double[size];
        // Rim and held columns are fixed; the rest are free to relax.
        int free = 0;
        for (int z = 0; z < sizeZ; z++) for (int x = 0; x < sizeX; x++) {
            int i = z * sizeX + x;
            if (!in[i]) continue;
            value[i] = (double) num[i] / den[i];
            // The box-boundary tests come first, so the neighbour lookups never index outside the
            // grid. As a result, a free column always has all four neighbours inside the
            // footprint.
            boolean rim = x == 0 || z == 0 || x == sizeX - 1 || z == sizeZ - 1
                    || !in[i - 1] || !in[i + 1] || !in[i - sizeX] || !in[i + sizeX];
            if (rim) edge[i] = true;
            if (rim || held[i]) {
                held[i] = true;
                heights[i] = (int) Math.floorDiv(2 * num[i] + den[i], 2 * den[i]);
            } else free++;
        }
        if (free == 0) return;
        int[] cells = new int[free];
        for (int i = 0, f = 0; i < size; i++) {
            if (in[i] && !held[i]) cells[f++] = i;
        }

        // Relax each free column toward the mean of its four neighbours.
        double[] next = value.clone();
        // Runs for at least 16 sweeps, or for as many as the longer side: a 40 by 10 box gets 40.
        for (int sweep = 0; sweep < Math.max(16, Math.max(sizeX, sizeZ)); sweep++) {
            for (int i : cells) {
                next[i] = 0.25 * (value[i - 1] + value[i + 1]
                        + value[i - sizeX] + value[i + sizeX]);
            }
            double[] t = value; value = next; next = t;
        }

        // Each site's slope: the area-weighted gradient of the triangles
        // around it, and the height range those triangles span.
        int k = m - outlineSites;
        double[] sumX = new double[m], sumZ = new double[m];
        double[] sumArea = new double[m];
        // The range starts at the site's own height and grows by every triangle touching it.
        int[] nLo = ys.clone(), nHi = ys.clone();
        for (int t = 0; t < triangles.length; t += 3) {
            int a = triangles[t], b = triangles[t + 1], c = triangles[t + 2];
            double area = PlaneTriangulation.orient(xs[a], zs[a], xs[b], zs[b], xs[c], zs[c]);
            // The gradient of the plane through the triangle's three heights.
            double dyb = ys[b] - ys[a], dyc = ys[c] - ys[a];
            // Solves y = ya + gx*(x - xa) + gz*(z - za) through all three corners.
            double gx = (dyb * (zs[c] - zs[a]) - dyc * (zs[b] - zs[a])) / area;
            double gz = ((xs[b] - xs[a]) * dyc - (xs[c] - xs[a]) * dyb) / area;
            for (int v : new int[] { a, b, c }) {
                // Weighting by area lets a large triangle count for more in a site's slope than a
                // sliver does.
                sumX[v] += gx * area; sumZ[v] += gz * area; sumArea[v] += area;
                nLo[v] = Math.min(nLo[v], Math.min(ys[a], Math.min(ys[b], ys[c])));
                nHi[v] = Math.max(nHi[v], Math.max(ys[a], Math.max(ys[b], ys[c])));
            }
        }
        double[] px = new double[k], pz = new double[k], py = new double[k];
        double[] pgx = new double[k], pgz = new double[k];
        for (int j = 0; j < k; j++) {
            int s = outlineSites + j;
            px[j] = xs[s]; pz[j] = zs[s]; py[j] = ys[s];
            // An interior point at the extreme of its neighbourhood is a
            // peak or a pit and stays level.
            boolean extreme = ys[s] >= nHi[s] || ys[s] <= nLo[s];
            if (!extreme && sumArea[s] > 0) {
                pgx[j] = sumX[s] / sumArea[s];
                pgz[j] = sumZ[s] / sumArea[s];
            }
        }

        // Blend the relaxed sheet with each interior point's plane, weighted
        // by inverse squared distance and faded in from the rim.
        double sheetWeight = 1.0 / 9.0, cutoff = 1.0 / 36.0;
        int[] rimDistance = rimDistance(edge, in, sizeX, sizeZ);
        for (int i : cells) {
            int x = i % sizeX, z = i / sizeX;
            double t = Math.min(1, rimDistance[i] / POINT_RANGE);
            // Smoothstep of rim distance over POINT_RANGE: three steps in gives t 0.5 and fade
            // 0.5, and six or more gives full weight.
            double fade = t * t * (3 - 2 * t);
            // The relaxed sheet counts as much as an interior point three blocks away, since 1/9
            // is 1/3².
            double weights = sheetWeight, sum = sheetWeight * value[i];
            for (int j = 0; j < k; j++) {
                double dx = x - px[j], dz = z - pz[j];
                // Subtracting 1/36 drops any point six or more blocks away. At distance 2 the
                // weight is 1/4 - 1/36 = 2/9, before the fade.
                double w = (1 / (dx * dx + dz * dz) - cutoff) * fade;
                if (w <= 0) continue;
                weights += w;
                // Clamped to the lowest and highest given heights, so a steep plane cannot carry
                // the sheet beyond the input range.
                sum += w * clamp(py[j] + pgx[j] * dx + pgz[j] * dz, lo, hi);
            }
            // Rounds half up, matching the fraction rounding used for held columns.
            heights[i] = (int) StrictMath.floor(sum / weights + 0.5);
        }
    }

    /**
     * Each footprint column's distance in steps to the nearest edge column,
     * walked through the footprint itself.
     */
    private static int[] rimDistance(boolean[] edge, boolean[] in, int sizeX, int sizeZ) {
        // A breadth-first walk over four-neighbour steps, starting from every edge column at once.
        // Interior points are not sources.
        int[] distance = new int[in.length];
        Arrays.fill(distance, Integer.MAX_VALUE);
        int[] queue = new int[in.length];
        int head = 0, tail = 0;
        for (int i = 0; i < in.length; i++) {
            if (in[i] && edge[i]) { distance[i] = 0; queue[tail++] = i; }
        }
        while (head < tail) {
            int i = queue[head++], x = i % sizeX, z = i / sizeX;
            int[] next = { x > 0 ? i - 1 : -1, x + 1 < sizeX ? i + 1 : -1,
                    z > 0 ? i - sizeX : -1, z + 1 < sizeZ ? i + sizeX : -1 };
            for (int n : next) {
                if (n < 0 || !in[n] || distance[n] != Integer.MAX_VALUE) continue;
                distance[n] = distance[i] + 1;
                queue[tail++] = n;
            }
        }
        return distance;
    }

    private static double clamp(double v, int lo, int hi) {
        return v < lo ? lo : v > hi ? hi : v;
    }

    /**
     * Lays down the slab under the surface and reports the columns whose
     * ground was not loaded; those are skipped.
     */
    public static Result generate(Surface surface, Fill fill, SurfaceReader ground,
                                  int bottomY, int topYExclusive, long maxCells) {
        Objects.requireNonNull(surface);
        Objects.requireNonNull(fill);
        if (fill.extendToGround()) Objects.requireNonNull(ground);
        int sizeX = surface.sizeX, sizeZ = surface.sizeZ;
        int[] heights = surface.heights;
        // MAX_VALUE marks a skipped column.
        int[] bottoms = new int[heights.length];
        // Sized for the case where every covered column is unloaded.
        long[] unloaded = new long[surface.columnCount];
        int unloadedCount = 0;
        long total = 0;
        for (int lz = 0; lz < sizeZ; lz++) for (int lx = 0; lx < sizeX; lx++) {
            int i = lz * sizeX + lx;
            int s = heights[i];
            if (s == Surface.OUTSIDE) continue;
            int x = surface.minX + lx, z = surface.minZ + lz;
            // A surface at 70 with thickness 3 fills 68 to 70.
            int bottom = s - fill.thickness() + 1;
            if (fill.extendToGround()) {
                int g = ground.ground(x, z);
                // Ground not loaded.
                if (g == SurfaceReader.UNLOADED) {
                    unloaded[unloadedCount++] = GroundMap.column(x, z);
                    // This marker is safe because a real bottom never exceeds its column's top.
                    bottoms[i] = Integer.MAX_VALUE;
                    continue;
                }
                // Known ground below the surface fills down to just above the ground. Ground at or
                // above the surface leaves only the top block. Unknown ground keeps the thickness.
                if (SurfaceReader.known(g)) bottom = g < s ? g + 1 : s;
            }
            if (fill.gapFree()) {
                // Reach down to just above the lowest neighbour so steps
                // between columns leave no gaps.
                int lowest = Integer.MAX_VALUE;
                // Reads neighbour heights, not bottoms, so neighbours skipped for unloaded ground
                // still set the reach.
                if (lx > 0) lowest = lower(lowest, heights[i - 1]);
                if (lx + 1 < sizeX) lowest = lower(lowest, heights[i + 1]);
                if (lz > 0) lowest = lower(lowest, heights[i - sizeX]);
                if (lz + 1 < sizeZ) lowest = lower(lowest, heights[i + sizeX]);
                // A column at 70 beside one at 66 reaches down to 67, closing the vertical face
                // between them.
                if (lowest != Integer.MAX_VALUE) bottom = Math.min(bottom, lowest + 1);
            }
            // Never above the column's own top.
            bottom = Math.min(bottom, s);
            // The top block is always laid, whatever the ground or thickness.
            bottoms[i] = bottom;
            // Clipped to [bottomY, topYExclusive - 1] in long arithmetic, so the count cannot
            // overflow.
            long from = Math.max(bottom, bottomY);
            long to = Math.min(s, (long) topYExclusive - 1);
            if (from <= to) total += to - from + 1;
        }
        // Refuse before anything is built.
        if (total > maxCells) throw new GeneratedTooLargeException(maxCells);

        GeneratedSource.Builder out = GeneratedSource.builder(maxCells);
        int topDepth = fill.topDepth();
        for (int lz = 0; lz < sizeZ; lz++) for (int lx = 0; lx < sizeX; lx++) {
            int i = lz * sizeX + lx;
            int s = heights[i];
            if (s == Surface.OUTSIDE || bottoms[i] == Integer.MAX_VALUE) continue;
            int x = surface.minX + lx, z = surface.minZ + lz;
            int from = Math.max(bottoms[i], bottomY);
            int to = (int) Math.min(s, (long) topYExclusive - 1);
            for (int y = from; y <= to; y++) {
                // With topDepth 2 and a top at 70, blocks 70 and 69 take the top pattern. A
                // topDepth of 0 gives body throughout.
                Pattern pattern = s - y < topDepth ? fill.top() : fill.body();
                out.set(x, y, z, pattern.apply(null, x, y, z, -1));
            }
        }
        return new Result(out.build(), Arrays.copyOf(unloaded, unloadedCount));
    }

    /** Neighbours outside the sheet do not count. */
    private static int lower(int lowest, int neighbour) {
        return neighbour == Surface.OUTSIDE ? lowest : Math.min(lowest, neighbour);
    }
}
