package dev.mivovex.core.generate;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * An incremental Delaunay triangulation: counter-clockwise triangles with
 * directed-edge bookkeeping, point location by scanning the live triangles, and
 * Lawson flipping.
 *
 * <p>Every decision is taken from orientation and in-circle predicates on the
 * integer coordinates. Segments are honoured by being <em>held</em> - never
 * flipped.
 */
final class PlaneTriangulation {

    private final long[] xs;
    private final long[] zs;

    /**
     * Three vertex indices per triangle slot. Slots are only appended, never reused. A removed
     * slot has -1 as its first vertex, and that first entry is the only one the liveness checks
     * read.
     */
    private int[] tris = new int[48];
    private int triangleSlots;

    /**
     * Maps a directed edge key to the triangle that holds that edge in its counter-clockwise
     * order. The neighbour across u-v is stored under key(v, u).
     */
    private final Map<Long, Integer> edges = new HashMap<>();
    /**
     * Stores undirected keys, so holding u-v also holds v-u.
     */
    private final Set<Long> held = new HashSet<>();

    PlaneTriangulation(long[] xs, long[] zs) {
        if (xs.length != zs.length) throw new IllegalArgumentException("Coordinate arrays differ in length");
        // Cloned so later changes to the caller's arrays cannot move vertices.
        this.xs = xs.clone();
        this.zs = zs.clone();
    }

    /** Twice the signed area of (a,b,c); above zero when counter-clockwise. */
    static long orient(long ax, long az, long bx, long bz, long cx, long cz) {
        // Exact only while both products fit in a long.
        return (bx - ax) * (cz - az) - (bz - az) * (cx - ax);
    }

    long orient(int a, int b, int c) {
        return orient(xs[a], zs[a], xs[b], zs[b], xs[c], zs[c]);
    }

    /** Above zero when d lies inside the circle through the counter-clockwise a, b, c. */
    long inCircle(int a, int b, int c, int d) {
        // a, b, c must be counter-clockwise, or the sign flips. With coordinate differences up to
        // 2^14, each of the six degree-four products stays under 2^57, so their sum fits in a
        // long.
        long adx = xs[a] - xs[d], adz = zs[a] - zs[d];
        long bdx = xs[b] - xs[d], bdz = zs[b] - zs[d];
        long cdx = xs[c] - xs[d], cdz = zs[c] - zs[d];
        long ad = adx * adx + adz * adz;
        long bd = bdx * bdx + bdz * bdz;
        long cd = cdx * cdx + cdz * cdz;
        return adx * (bdz * cd - bd * cdz)
                - adz * (bdx * cd - bd * cdx)
                + ad * (bdx * cdz - bdz * cdx);
    }

    private static long key(int u, int v) {
        // The mask stops a negative v from sign-extending over u's half. For example, key(1, 2) is
        // 0x0000000100000002.
        return ((long) u << 32) | (v & 0xffffffffL);
    }

    private static long undirected(int u, int v) {
        // Smaller index first, so u-v and v-u give one key.
        return u < v ? key(u, v) : key(v, u);
    }

    /** Record the segment u-v as a constraint edge that flipping must never remove. */
    void hold(int u, int v) {
        held.add(undirected(u, v));
    }

    boolean isHeld(int u, int v) {
        return held.contains(undirected(u, v));
    }

    /**
     * Add a triangle, which must be wound counter-clockwise, and register each of
     * its directed edges against it.
     */
    private int addTriangle(int a, int b, int c) {
        // Collinear triangles are rejected too, so every stored triangle has positive area.
        if (orient(a, b, c) <= 0) throw new IllegalStateException("Triangle not counter-clockwise");
        // Capacity doubles, from 16 triangles (48 ints) to 32, then 64.
        if (triangleSlots * 3 + 3 > tris.length) tris = Arrays.copyOf(tris, tris.length * 2);
        int t = triangleSlots++;
        tris[3 * t] = a;
        tris[3 * t + 1] = b;
        tris[3 * t + 2] = c;
        edges.put(key(a, b), t);
        edges.put(key(b, c), t);
        edges.put(key(c, a), t);
        return t;
    }

    private void removeTriangle(int t) {
        int a = tris[3 * t], b = tris[3 * t + 1], c = tris[3 * t + 2];
        edges.remove(key(a, b));
        edges.remove(key(b, c));
        edges.remove(key(c, a));
        tris[3 * t] = -1;
    }

    /** The vertex of triangle t that is neither u nor v. */
    private int third(int t, int u, int v) {
        for (int i = 0; i < 3; i++) {
            int w = tris[3 * t + i];
            if (w != u && w != v) return w;
        }
        throw new IllegalStateException("Degenerate triangle");
    }

    /**
     * Triangulate a simple counter-clockwise polygon with no interior vertices by
     * ear clipping, holding its boundary edges. A ring that cannot be clipped is
     * an error rather than a guess.
     */
    void earClip(int[] polygon) {
        int n = polygon.length;
        // Held before any clipping, including the closing edge from the last vertex back to the
        // first.
        for (int i = 0; i < n; i++) hold(polygon[i], polygon[(i + 1) % n]);
        int[] ring = polygon.clone();
        int size = n;
        while (size > 3) {
            boolean cut = false;
            for (int i = 0; i < size && !cut; i++) {
                int u = ring[(i + size - 1) % size];
                int v = ring[i];
                int w = ring[(i + 1) % size];
                // A reflex or straight corner cannot be an ear.
                if (orient(u, v, w) <= 0) continue;
                boolean empty = true;
                for (int j = 0; j < size && empty; j++) {
                    int p = ring[j];
                    if (p == u || p == v || p == w) continue;
                    // Zero counts as inside, so a ring vertex lying on the ear's boundary also
                    // blocks the ear.
                    if (orient(u, v, p) >= 0 && orient(v, w, p) >= 0 && orient(w, u, p) >= 0) empty = false;
                }
                if (empty) {
                    addTriangle(u, v, w);
                    // Drops v by shifting the later vertices down. When i is 0, u is the last ring
                    // entry and stays in place.
                    System.arraycopy(ring, i + 1, ring, i, size - i - 1);
                    size--;
                    cut = true;
                }
            }
            if (!cut) throw new IllegalStateException("No ear: the polygon is not simple");
        }
        addTriangle(ring[0], ring[1], ring[2]);
    }

    /** Triangulate a convex counter-clockwise polygon by fanning from its first vertex. */
    void fan(int[] hull) {
        // Every consecutive triple must turn left; a straight triple fails the winding check in
        // addTriangle.
        for (int i = 1; i + 1 < hull.length; i++) addTriangle(hull[0], hull[i], hull[i + 1]);
    }

    /**
     * Insert a point, splitting the edge when it falls on one; a split edge is
     * split for the neighbour on its other side too. A point on an existing
     * vertex, or outside every triangle, is rejected.
     */
    boolean insert(int p) {
        // Linear scan: the first live triangle containing p, boundary included, takes the point.
        for (int t = 0; t < triangleSlots; t++) {
            int a = tris[3 * t];
            if (a < 0) continue;
            int b = tris[3 * t + 1];
            int c = tris[3 * t + 2];
            long oa = orient(b, c, p);
            long ob = orient(c, a, p);
            long oc = orient(a, b, p);
            if (oa < 0 || ob < 0 || oc < 0) continue;
            int zeros = (oa == 0 ? 1 : 0) + (ob == 0 ? 1 : 0) + (oc == 0 ? 1 : 0);
            // Two zero orientations put p on a vertex, and nothing is changed.
            if (zeros >= 2) return false;

            ArrayDeque<Long> stack = new ArrayDeque<>();
            if (zeros == 0) {
                removeTriangle(t);
                addTriangle(a, b, p);
                addTriangle(b, c, p);
                addTriangle(c, a, p);
                // Only the old triangle's outer edges can become illegal; the three new edges all
                // end at p.
                stack.push(key(a, b));
                stack.push(key(b, c));
                stack.push(key(c, a));
            } else {
                int u;
                int v;
                // orient(a, b, p) being zero puts p on a-b. The other two branches match b-c and
                // c-a the same way.
                if (oc == 0) {
                    u = a;
                    v = b;
                } else if (oa == 0) {
                    u = b;
                    v = c;
                } else {
                    u = c;
                    v = a;
                }
                splitEdge(t, u, v, p, stack);
            }
            flip(stack);
            return true;
        }
        return false;
    }

    private void splitEdge(int t, int u, int v, int p, ArrayDeque<Long> stack) {
        int w = third(t, u, v);
        // The neighbour is looked up through the reversed directed edge before t is removed.
        Integer twin = edges.get(key(v, u));
        // The held mark moves to the two halves, because u-v itself no longer exists.
        boolean wasHeld = held.remove(undirected(u, v));
        removeTriangle(t);
        addTriangle(u, p, w);
        addTriangle(p, v, w);
        stack.push(key(v, w));
        stack.push(key(w, u));
        if (twin != null) {
            int x = third(twin, v, u);
            removeTriangle(twin);
            addTriangle(v, p, x);
            addTriangle(p, u, x);
            stack.push(key(u, x));
            stack.push(key(x, v));
        }
        if (wasHeld) {
            hold(u, p);
            hold(p, v);
        }
    }

    /** Flip every unconstrained edge shared by two triangles that fails the in-circle test. */
    void legalize() {
        ArrayDeque<Long> stack = new ArrayDeque<>();
        for (int t = 0; t < triangleSlots; t++) {
            int a = tris[3 * t];
            if (a < 0) continue;
            int b = tris[3 * t + 1], c = tris[3 * t + 2];
            // Interior edges are pushed once from each side. The second visit finds the edge
            // already legal, or gone after a flip.
            stack.push(key(a, b));
            stack.push(key(b, c));
            stack.push(key(c, a));
        }
        flip(stack);
    }

    private static final int MAX_FLIPS = 4_000_000;

    private void flip(ArrayDeque<Long> stack) {
        int flips = 0;
        while (!stack.isEmpty()) {
            long edge = stack.pop();
            int u = (int) (edge >>> 32);
            int v = (int) edge;
            if (isHeld(u, v)) continue;
            Integer t1 = edges.get(key(u, v));
            Integer t2 = edges.get(key(v, u));
            // An edge on the outer boundary has only one triangle.
            if (t1 == null || t2 == null) continue;
            int w = third(t1, u, v);
            int x = third(t2, v, u);
            // t1 winds u, v, w counter-clockwise, as inCircle requires. Only x strictly inside the
            // circle triggers a flip; cocircular points do not.
            if (inCircle(u, v, w, x) <= 0) continue;
            // Flip only when the quadrilateral is strictly convex, so both new
            // triangles stay counter-clockwise.
            if (orient(u, x, w) <= 0 || orient(x, v, w) <= 0) continue;
            // Bounds the flipping work. Going over the limit throws instead of returning a partly
            // legalised mesh.
            if (++flips > MAX_FLIPS) throw new IllegalStateException("Too many flips");
            removeTriangle(t1);
            removeTriangle(t2);
            addTriangle(u, x, w);
            addTriangle(x, v, w);
            // The four outer edges of the new pair may now fail the test. The new diagonal w-x was
            // just chosen and is not pushed.
            stack.push(key(u, x));
            stack.push(key(x, v));
            stack.push(key(v, w));
            stack.push(key(w, u));
        }
    }

    int[] triangles() {
        int alive = 0;
        // Live slots are counted first, so the output array is exactly sized and keeps slot order.
        for (int t = 0; t < triangleSlots; t++) if (tris[3 * t] >= 0) alive++;
        int[] out = new int[alive * 3];
        int k = 0;
        for (int t = 0; t < triangleSlots; t++) {
            if (tris[3 * t] < 0) continue;
            out[k++] = tris[3 * t];
            out[k++] = tris[3 * t + 1];
            out[k++] = tris[3 * t + 2];
        }
        return out;
    }

    /**
     * Andrew's monotone chain, counter-clockwise. Collinear boundary vertices are
     * dropped.
     */
    static int[] convexHull(long[] xs, long[] zs, int[] points) {
        Integer[] order = new Integer[points.length];
        for (int i = 0; i < points.length; i++) order[i] = points[i];
        // Equal points fall back to index order, so the sort is total. The <= 0 test below then
        // drops repeated points.
        Arrays.sort(order, (l, r) -> {
            int c = Long.compare(xs[l], xs[r]);
            if (c == 0) c = Long.compare(zs[l], zs[r]);
            return c == 0 ? Integer.compare(l, r) : c;
        });
        int[] hull = new int[2 * points.length + 1];
        int k = 0;
        for (int pass = 0; pass < 2; pass++) {
            int start = k;
            for (int i = 0; i < order.length; i++) {
                int idx = pass == 0 ? i : order.length - 1 - i;
                int p = order[idx];
                // Pops on a right turn or a straight line, which removes collinear and repeated
                // points from the chain.
                while (k >= start + 2 && orient(xs[hull[k - 2]], zs[hull[k - 2]],
                        xs[hull[k - 1]], zs[hull[k - 1]], xs[p], zs[p]) <= 0) {
                    k--;
                }
                hull[k++] = p;
            }
            // Each chain's last point is the next chain's first, so it is dropped once. The square
            // (0,0), (1,0), (1,1), (0,1) comes out as exactly those four corners in that order.
            k--;
        }
        return Arrays.copyOf(hull, k);
    }
}
