package dev.mivovex.core.transform;

import dev.mivovex.core.BlockPos;

import java.util.Objects;

/**
 * An {@link Orientation} turns an object by a whole-turn {@link Transform}
 * followed by three free angles.
 *
 * <p>Each angle is in centidegrees: {@code 9000} is a quarter turn and
 * {@code 36000} is a full turn. The rotation is {@code yaw}, then
 * {@code pitch}, then {@code roll}.
 *
 * <p>When every angle is a whole quarter turn that a {@link Transform} can
 * express, the angles are folded into the transform.
 */
public record Orientation(Transform transform, int yaw, int pitch, int roll,
                          Resampling resampling, boolean smoothSlopes) {

    /** The centidegrees in a whole turn. */
    public static final int FULL_TURN = 36000;

    /** The centidegrees in a quarter turn. */
    public static final int QUARTER_TURN = 9000;

    /** Leave an object exactly as it is. */
    public static final Orientation IDENTITY = new Orientation( Transform.IDENTITY, 0, 0, 0 );

    /** The largest extent, in cells, a turned box may have along any axis. */
    public static final int MAX_TURNED_SIDE = 1 << 30;

    /** Centidegrees to radians. */
    private static final double RADIANS = 0.00017453292519943294;

    /** one over the square root of two. */
    private static final double HALF_SQRT2 = 0.7071067811865476;

    /** Normalise the angles. A right turn folds into the {@link Transform}. */
    public Orientation {
        Objects.requireNonNull( transform );
        Objects.requireNonNull( resampling );
        // Angles are kept in [0, 36000); for example, -9000 becomes 27000.
        yaw   = Math.floorMod( yaw, FULL_TURN );
        pitch = Math.floorMod( pitch, FULL_TURN );
        roll  = Math.floorMod( roll, FULL_TURN );

        // When every angle is a whole quarter turn, try to fold the rotation into the transform.
        if( (yaw | pitch | roll) != 0
            && yaw % QUARTER_TURN == 0 && pitch % QUARTER_TURN == 0 && roll % QUARTER_TURN == 0 )
        {
            // Quarter-turn angles give a matrix of exact 0 and ±1, which foldable compares entry
            // by entry.
            Transform folded   = foldable( rotation( yaw, pitch, roll ) );
            if( folded != null )
            {
                // The folded turn is composed after the transform, matching matrix(), where the
                // transform's linear part acts first.
                transform = transform.compose( folded );
                yaw = pitch = roll = 0;
            }
        }

        // with no free angle left there is no resampling to choose from
        if( (yaw | pitch | roll) == 0 )
        {
            // This is forced so that exact orientations differing only in the requested resampling
            // are equal records.
            resampling = Resampling.NEAREST;
            smoothSlopes = false;
        }
    }

    public Orientation( Transform transform, int yaw, int pitch, int roll )
    {
        this( transform, yaw, pitch, roll, Resampling.NEAREST, false );
    }

    /** An object turned by whole quarter turns only. */
    public static Orientation of( Transform transform )
    {
        return transform.isIdentity() ? IDENTITY : new Orientation( transform, 0, 0, 0 );
    }

    /** An object turning by free angles, with nearest resampling and no slope smoothing. */
    public static Orientation free( Transform transform, int yaw, int pitch, int roll )
    {
        return new Orientation( transform, yaw, pitch, roll );
    }

    /**
     * An object turning by free angles.
     *
     * @param resampling  how a source point is taken when a turn spreads it over several cells
     * @param smoothSlopes whether slopes are smoothed
     */
    public static Orientation free( Transform transform, int yaw, int pitch, int roll,
                                    Resampling resampling, boolean smoothSlopes )
    {
        return new Orientation( transform, yaw, pitch, roll, resampling, smoothSlopes );
    }

    /** This orientation with another resampling; an exact orientation is returned unchanged. */
    public Orientation withResampling( Resampling resampling, boolean smoothSlopes )
    {
        Objects.requireNonNull( resampling );
        // An exact orientation always holds nearest resampling, so the request is ignored.
        if( this.isExact() || (resampling == this.resampling && smoothSlopes == this.smoothSlopes ) )
            return this;
        return new Orientation( transform, yaw, pitch, roll, resampling, smoothSlopes );
    }

    /** Whether this uses nearest resampling without slope smoothing. */
    public boolean resamplesByDefault()
    {
        return resampling == Resampling.NEAREST && !smoothSlopes;
    }

    /** {@code true} when no free angle is left. */
    public boolean isExact()
    {
        return yaw == 0 && pitch == 0 && roll == 0;
    }

    /** {@code true} when the orientation leaves an object as it is. */
    public boolean isIdentity()
    {
        return isExact() && transform.isIdentity();
    }

    /** The {@link Transform} of an object that is not tilted. */
    public Transform exact()
    {
        if( !isExact() )
            throw new IllegalStateException( "A free orientation has no exact transform: " + this );
        return transform;
    }

    /**
     * The transform's linear part followed by the rotation. Row-major, so a
     * point {@code (x, y, z)} turns to {@code (m[0]x + m[1]y + m[2]z, ...)}.
     */
    public double[] matrix()
    {
        double[] r = rotation( yaw, pitch, roll );
        int[]    t = linear( transform );

        // m = r · t, so the transform's linear part acts on a point first.
        double[] m = new double[9];
        for( int row = 0; row < 3; row++ )
            for( int col = 0; col < 3; col++ )
            {
                double sum = 0;
                for( int k = 0; k < 3; k++ ) sum += r[3 * row + k] * t[3 * k + col];
                m[3 * row + col] = sum;
            }
        return m;
    }

    /** The yaw, pitch, and roll matrix on its own. Row-major. */
    public double[] rotationMatrix()
    {
        return rotation( yaw, pitch, roll );
    }

    /** The matrix of yaw, pitch, and roll in centidegrees, row-major. */
    public static double[] rotationMatrix( int yaw, int pitch, int roll )
    {
        return rotation( yaw, pitch, roll );
    }

    /**
     * The orientation and then the whole-turn {@link Transform}. The image's
     * mirror and flip negate the matching angles, and its quarter turns are
     * added to the yaw.
     */
    public Orientation then( Transform image )
    {
        Objects.requireNonNull( image );
        if( this.isExact() )
            return of( transform.compose( image ) );

        int yaw = this.yaw, pitch = this.pitch, roll = this.roll;
        // Yaw spins x-z, pitch spins y-z, and roll spins x-y. Each turn whose plane holds a
        // mirrored or flipped axis changes sign.
        if( image.mirror() == Mirror.X ) { yaw = -yaw; roll = -roll; }
        else if( image.mirror() == Mirror.Z ) { yaw = -yaw; pitch = -pitch; }
        if( image.upsideDown() ) { pitch = -pitch; roll = -roll; }

        // Only the mirror and flip go into the transform; the image's quarter turns are added to
        // the yaw instead.
        Transform combined = transform.compose(
                new Transform( 0, image.mirror(), image.upsideDown() ) );
        // free starts with nearest resampling, so the original choice is applied again. If the sum
        // folds to exact, withResampling keeps it nearest.
        return free( combined,
            yaw + image.quarterTurnsCw() * QUARTER_TURN,
            pitch, roll )
            .withResampling( resampling, smoothSlopes );
    }

    /**
     * The same turn, viewed through a different mirror, flip, or quarter turn:
     * {@code image^-1 ∘ this ∘ image}. The free angles are the nearest ones to
     * the conjugated rotation.
     */
    public Orientation conjugated( Transform image )
    {
        Objects.requireNonNull( image );
        Transform t = image.inverse().compose( transform ).compose( image );

        if( this.isExact() )
            return of( t );

        // Conjugate the rotation by the image's linear part: I * R * I^T.
        int[] i = linear( image );
        double[] r = rotation( yaw, pitch, roll );
        double[] conjugate = new double[9];
        for( int row = 0; row < 3; row++ )
            for( int col = 0; col < 3; col++ )
            {
                double sum = 0;
                for( int a = 0; a < 3; a++ )
                    for( int b = 0; b < 3; b++ )
                        sum += i[3 * row + a] * r[3 * a + b] * i[3 * col + b];
                conjugate[3 * row + col] = sum;
            }
        // The angles are rounded to centidegrees, so the result can differ slightly from the exact
        // conjugate.
        return nearest( t, conjugate ).withResampling( resampling, smoothSlopes );
    }

    /**
     * The free orientation on top of {@code t} whose angles, rounded to
     * centidegrees, come nearest to a row-major rotation matrix.
     */
    public static Orientation nearest( Transform t, double[] rotation )
    {
        Objects.requireNonNull( t );
        if( rotation.length != 9 )
            throw new IllegalArgumentException( "A rotation has 9 entries" );

        // R[5] is -sin(pitch) for this layout. The clamp keeps asin from returning NaN when
        // rounding pushes the entry just past ±1.
        double sinPitch = Math.max( -1, Math.min( 1, -rotation[5] ) );
        double pitch = Math.asin( sinPitch );
        double roll, yaw;
        // At pitch ±90° the cosine of pitch is zero, so yaw and roll spin about the same axis and
        // only their sum is known. Roll is fixed at 0 and yaw takes the whole turn.
        if( Math.abs( sinPitch ) > 1 - 1e-12 )
        {
            roll = 0;
            yaw = Math.atan2( rotation[6], rotation[0] );
        }
        else
        {
            // Pitch from asin lies in [-90°, 90°], so cos(pitch) ≥ 0 and these atan2 pairs keep
            // the sign of roll and yaw.
            roll = Math.atan2( rotation[3], rotation[4] );
            yaw = Math.atan2( -rotation[2], rotation[8] );
        }
        return free( t, centidegrees( yaw ), centidegrees( pitch ), centidegrees( roll ) );
    }

    private static int centidegrees( double radians )
    {
        // The result may be negative, down to -18000; the constructor reduces it to [0, 36000).
        return (int) Math.round( Math.toDegrees( radians ) * 100D );
    }

    /** How big a box a turned {@code size} takes, and where it lands. */
    public Bounds bounds( int sx, int sy, int sz )
    {
        // An exact resampling of a free turn has its own bounds.
        if( resampling == Resampling.EXACT && !isExact() )
            return ShearTurn.bounds( this, sx, sy, sz );

        return turnedBounds( sx, sy, sz );
    }

    /** The cube a turned {@code size} takes, however it is built. */
    Bounds turnedBounds( int sx, int sy, int sz )
    {
        BlockPos size = transform.size( sx, sy, sz );
        if( isExact() )
            return new Bounds( size, BlockPos.ORIGIN );

        double[] r        = rotation( yaw, pitch, roll );
        int[]    s        = new int[]{ size.x(), size.y(), size.z() };
        double[] centre   = centre( s );
        // Rotate about the transform centre, then place that point at the
        // orientation landing.
        double[] landing  = landing( s, yaw, pitch, roll );
        int[]    min      = new int[3];
        int[]    span     = new int[3];
        // Find the turned cube's full extent along each axis.
        for( int i = 0; i < 3; i++ )
        {
            double lo = landing[i], hi = landing[i];
            for( int j = 0; j < 3; j++ )
            {
                // Each term reaches its extreme at one of the two faces, independently of the
                // others. Summing the per-term minima and maxima gives the exact axis-aligned
                // extent of the turned box.
                double a = r[3 * i + j] * (0 - centre[j]), b = r[3 * i + j] * (s[j] - centre[j]);
                lo += Math.min( a, b );
                hi += Math.max( a, b );
            }

            // A cell belongs to the box when its centre lies in [lo, hi).
            double first = Math.ceil( lo - 0.5 );
            double last  = Math.ceil( hi - 0.5 ) - 1;
            // Rejects a box that starts below -MAX_TURNED_SIDE or spans more than it, before the
            // casts to int.
            if( first < -MAX_TURNED_SIDE || last - first + 1 > MAX_TURNED_SIDE )
                throw new IllegalArgumentException( "A turned box of " + sx + "x" + sy + "x" + sz
                    + " is too large" );

            min[i] = (int) first;
            // The span is never less than one cell, even when no cell centre falls in [lo, hi).
            span[i] = (int) Math.max( 1, last - first + 1 );
        }
        return new Bounds( new BlockPos( span[0], span[1], span[2] ), new BlockPos( min[0], min[1], min[2] ) );
    }

    /**
     * Which source cell becomes {@code (x, y, z)} in a turned cube. Null when
     * no source cell lands there.
     */
    public BlockPos inverseCell( int x, int y, int z, int sx, int sy, int sz )
    {
        int[] out = new int[3];
        // out is filled only when source returns true.
        return sampler( sx, sy, sz ).source( x, y, z, out )
            ? new BlockPos( out[0], out[1], out[2] ) : null;
    }

    /** A reusable sampler for the selected resampling method. */
    public CellResampler resampler( int sx, int sy, int sz )
    {
        // An exact orientation always holds nearest resampling, so the plain sampler is used.
        if( isExact() )
            return sampler( sx, sy, sz );
        return switch( resampling )
        {
            case NEAREST -> sampler( sx, sy, sz );
            case EXACT -> CellResampler.exact( this, sx, sy, sz );
            case SMOOTH -> CellResampler.smooth( this, sx, sy, sz );
        };
    }

    /** A nearest-cell sampler for a {@code sx x sy x sz} object. */
    public Sampler sampler( int sx, int sy, int sz )
    {
        return new Sampler( this, sx, sy, sz );
    }

    /**
     * A reusable {@link #inverseCell(int, int, int, int, int, int)}: the
     * rotation matrix, bounds, and transform parts are worked out once and
     * kept for every cell.
     *
     * <p>Create one with {@link #sampler(int, int, int)}.
     */
    public static final class Sampler implements CellResampler
    {
        private final Orientation orientation;
        private final Transform inverse;
        private final int sx, sy, sz, tx, ty, tz;
        private final BlockPos size, offset;
        private final boolean exact;
        private final int ox, oy, oz;
        private final double r0, r1, r2, r3, r4, r5, r6, r7, r8;
        private final double cx, cy, cz, lx, ly, lz;
        private final int t0, t1, t2, t3, t4, t5, t6, t7, t8;

        private Sampler( Orientation orientation, int sx, int sy, int sz )
        {
            this.orientation = orientation;
            Transform t = orientation.transform;
            BlockPos intermediate = t.size( sx, sy, sz );

            this.sx = sx;
            this.sy = sy;
            this.sz = sz;
            this.tx = intermediate.x();
            this.ty = intermediate.y();
            this.tz = intermediate.z();
            this.inverse = t.inverse();
            this.exact = orientation.isExact();

            // bounds, not turnedBounds, so an EXACT resampling of a free turn gets its own box and
            // offset.
            Bounds bounds = orientation.bounds( sx, sy, sz );
            size = bounds.size();
            offset = bounds.offset();
            ox = offset.x();
            oy = offset.y();
            oz = offset.z();

            double[] r = rotation( orientation.yaw, orientation.pitch, orientation.roll );
            r0 = r[0]; r1 = r[1]; r2 = r[2];
            r3 = r[3]; r4 = r[4]; r5 = r[5];
            r6 = r[6]; r7 = r[7]; r8 = r[8];

            int[] s = new int[]{ tx, ty, tz };
            double[] centre = centre( s );
            double[] landing = landing( s, orientation.yaw, orientation.pitch, orientation.roll );
            cx = centre[0]; cy = centre[1]; cz = centre[2];
            lx = landing[0]; ly = landing[1]; lz = landing[2];

            int[] matrix = linear( t );
            t0 = matrix[0]; t1 = matrix[1]; t2 = matrix[2];
            t3 = matrix[3]; t4 = matrix[4]; t5 = matrix[5];
            t6 = matrix[6]; t7 = matrix[7]; t8 = matrix[8];
        }

        @Override
        public Orientation orientation()
        {
            return orientation;
        }

        @Override
        public BlockPos size()
        {
            return size;
        }

        @Override
        public BlockPos offset()
        {
            return offset;
        }

        @Override
        public BlockPos sourceSize()
        {
            return new BlockPos( sx, sy, sz );
        }

        @Override
        public void forward( double x, double y, double z, double[] out )
        {
            double dx = x - sx / 2.0, dy = y - sy / 2.0, dz = z - sz / 2.0;
            double qx = t0 * dx + t1 * dy + t2 * dz + tx / 2.0;
            double qy = t3 * dx + t4 * dy + t5 * dz + ty / 2.0;
            double qz = t6 * dx + t7 * dy + t8 * dz + tz / 2.0;
            if( exact )
            {
                out[0] = qx;
                out[1] = qy;
                out[2] = qz;
                return;
            }

            double ex = qx - cx, ey = qy - cy, ez = qz - cz;
            out[0] = r0 * ex + r1 * ey + r2 * ez + lx - ox;
            out[1] = r3 * ex + r4 * ey + r5 * ez + ly - oy;
            out[2] = r6 * ex + r7 * ey + r8 * ez + lz - oz;
        }

        @Override
        public void back( double x, double y, double z, double[] out )
        {
            double qx, qy, qz;
            if( exact )
            {
                qx = x;
                qy = y;
                qz = z;
            }
            else
            {
                // Adding ox undoes the subtraction of the output offset in forward.
                double dx = ox + x - lx, dy = oy + y - ly, dz = oz + z - lz;
                // Inverse rotation: transpose of yaw * pitch * roll.
                qx = r0 * dx + r3 * dy + r6 * dz + cx;
                qy = r1 * dx + r4 * dy + r7 * dz + cy;
                qz = r2 * dx + r5 * dy + r8 * dz + cz;
            }

            double ex = qx - tx / 2.0, ey = qy - ty / 2.0, ez = qz - tz / 2.0;
            // The transform's linear part is a signed permutation, so its transpose undoes it.
            out[0] = t0 * ex + t3 * ey + t6 * ez + sx / 2.0;
            out[1] = t1 * ex + t4 * ey + t7 * ez + sy / 2.0;
            out[2] = t2 * ex + t5 * ey + t8 * ez + sz / 2.0;
        }

        @Override
        public int maxTakers()
        {
            return 27;
        }

        @Override
        public int takers( int x, int y, int z, SourceCells cells, int[] out )
        {
            // The cells are not consulted: every turned cell around the forward
            // point whose source is (x, y, z) counts.
            return takers( x, y, z, out, new double[3], new int[3] );
        }

        /** Takers without allocating its scratch. */
        public int takers( int x, int y, int z, int[] out, double[] point, int[] cell )
        {
            // A taker's centre turns back into this cell, so it lies within √3/2 of the turned
            // source centre, since both the turn and the transform keep distances. Every such cell
            // therefore sits in the 3x3x3 block around the floored point, which is why maxTakers
            // is 27.
            forward( x + 0.5, y + 0.5, z + 0.5, point );
            int bx = (int) Math.floor( point[0] );
            int by = (int) Math.floor( point[1] );
            int bz = (int) Math.floor( point[2] );

            int n = 0;
            for( int ry = by - 1; ry <= by + 1; ry++ )
            {
                if( ry < 0 || ry >= size.y() ) continue;
                for( int rz = bz - 1; rz <= bz + 1; rz++ )
                {
                    if( rz < 0 || rz >= size.z() ) continue;
                    for( int rx = bx - 1; rx <= bx + 1; rx++ )
                    {
                        if( rx < 0 || rx >= size.x() ) continue;
                        if( !source( rx, ry, rz, cell ) || cell[0] != x || cell[1] != y || cell[2] != z )
                            continue;

                        out[3 * n] = rx;
                        out[3 * n + 1] = ry;
                        out[3 * n + 2] = rz;
                        n++;
                    }
                }
            }
            return n;
        }

        @Override
        public int[] turnedBox( int x0, int y0, int z0, int x1, int y1, int z1 )
        {
            return turnedBox( x0, y0, z0, x1, y1, z1, 1 );
        }

        /** Like {@link #turnedBox(int, int, int, int, int, int)}; margin 0 is the exact cells. */
        int[] turnedBox( int x0, int y0, int z0, int x1, int y1, int z1, int margin )
        {
            // A box of source cells maps to a turned region whose extent is the
            // ranges of its eight far corners. The margin absorbs rounding.
            double[] lo = new double[]{ Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY };
            double[] hi = new double[]{ Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY };

            // Bits 0, 1 and 2 of corner pick the low or far face along x, y and z. The far face is
            // x1 + 1 because the box is inclusive.
            for( int corner = 0; corner < 8; corner++ )
            {
                double[] p = new double[3];
                forward(
                    (corner & 1) == 0 ? x0 : x1 + 1.0,
                    (corner & 2) == 0 ? y0 : y1 + 1.0,
                    (corner & 4) == 0 ? z0 : z1 + 1.0,
                    p );
                for( int i = 0; i < 3; i++ )
                {
                    lo[i] = Math.min( lo[i], p[i] );
                    hi[i] = Math.max( hi[i], p[i] );
                }
            }

            int[] max = new int[]{ size.x() - 1, size.y() - 1, size.z() - 1 };
            int[] out = new int[6];
            for( int i = 0; i < 3; i++ )
            {
                // Clamp before the int cast so an out-of-range extent cannot wrap.
                out[i] = (int) Math.max( 0, Math.min( Integer.MAX_VALUE,
                    Math.floor( lo[i] ) - margin ) );
                // The upper cell is ceil(hi) - 1, widened by the margin and capped at the last
                // cell of the turned box.
                out[3 + i] = (int) Math.min( max[i], Math.max( Integer.MIN_VALUE,
                    Math.ceil( hi[i] ) + margin - 1 ) );
                // An empty range in any axis means no turned cell is touched.
                if( out[i] > out[3 + i] )
                    return null; // the cube lies wholly outside the turned build
            }
            return out;
        }

        @Override
        public boolean source( int x, int y, int z, SourceCells cells, int[] out )
        {
            return source( x, y, z, out );
        }

        /**
         * The source cell that becomes {@code (x, y, z)} in the turned cube,
         * written to {@code out}. False when it lies outside the source.
         */
        public boolean source( int x, int y, int z, int[] out )
        {
            return sourceAt( x, y, z, 0, 0, 0, out );
        }

        boolean sourceAt( int x, int y, int z, double ex, double ey, double ez, int[] out )
        {
            int ix, iy, iz;
            if( exact )
            {
                // ex, ey and ez nudge the sample point in turned space. With no nudge, an exact
                // orientation takes the cell itself.
                ix = (int) Math.floor( x + 0.5 + ex );
                iy = (int) Math.floor( y + 0.5 + ey );
                iz = (int) Math.floor( z + 0.5 + ez );
            }
            else
            {
                // Sample at the cell centre, turned back into the intermediate box.
                double dx = ox + x + 0.5 - lx + ex;
                double dy = oy + y + 0.5 - ly + ey;
                double dz = oz + z + 0.5 - lz + ez;
                ix = (int) Math.floor( r0 * dx + r3 * dy + r6 * dz + cx );
                iy = (int) Math.floor( r1 * dx + r4 * dy + r7 * dz + cy );
                iz = (int) Math.floor( r2 * dx + r5 * dy + r8 * dz + cz );
            }

            // The check is against the intermediate box (tx, ty, tz), not the source size.
            if( ix < 0 || ix >= tx || iy < 0 || iy >= ty || iz < 0 || iz >= tz )
                return false;

            // The inverse transform maps the intermediate cell back to source coordinates. x and z
            // are passed together because quarter turns swap them.
            out[0] = inverse.mapX( ix, iz, tx, tz );
            out[1] = inverse.mapY( iy, ty );
            out[2] = inverse.mapZ( ix, iz, tx, tz );
            return true;
        }
    }

    /**
     * The target cell that source cell {@code (x, y, z)} of a
     * {@code sx x sy x sz} object lands in, once the transform and the free
     * angles are applied.
     */
    public BlockPos mapCell( int x, int y, int z, int sx, int sy, int sz )
    {
        // Exact whole turns stay in 64-bit integer arithmetic.
        if( isExact() )
        {
            BlockPos size = transform.size( sx, sy, sz );
            // Transform.mapX/mapZ are affine in x and z, so three probes give
            // the whole map.
            int ox = transform.mapX( 0, 0, sx, sz ), oz = transform.mapZ( 0, 0, sx, sz );
            // The probes are widened to long so the products cannot overflow before toIntExact.
            long mx = ox + (long) (transform.mapX( 1, 0, sx, sz ) - ox) * x
                + (long) (transform.mapX( 0, 1, sx, sz ) - ox) * z;
            long mz = oz + (long) (transform.mapZ( 1, 0, sx, sz ) - oz) * x
                + (long) (transform.mapZ( 0, 1, sx, sz ) - oz) * z;
            long my = transform.mapY( (long) y, size.y() );
            // Throws ArithmeticException when the cell leaves the int range.
            return new BlockPos( Math.toIntExact( mx ), Math.toIntExact( my ), Math.toIntExact( mz ) );
        }

        // The source cell centre is mapped, then floored to the cell that holds it.
        double[] p = mapPoint( x + 0.5, y + 0.5, z + 0.5, sx, sy, sz );
        return new BlockPos( floorExact( p[0] ), floorExact( p[1] ), floorExact( p[2] ) );
    }

    /** Where the point {@code (x, y, z)} lands in the turned cube, before it is rounded to a cell. */
    public double[] mapPoint( double x, double y, double z, int sx, int sy, int sz )
    {
        BlockPos size = transform.size( sx, sy, sz );
        int[]    t    = linear( transform );

        double cx = x - sx / 2.0, cy = y - sy / 2.0, cz = z - sz / 2.0;
        double qx = t[0] * cx + t[1] * cy + t[2] * cz + size.x() / 2.0;
        double qy = t[3] * cx + t[4] * cy + t[5] * cz + size.y() / 2.0;
        double qz = t[6] * cx + t[7] * cy + t[8] * cz + size.z() / 2.0;
        if( isExact() )
            return new double[]{ qx, qy, qz };

        double[] r       = rotation( yaw, pitch, roll );
        int[]    s       = new int[]{ size.x(), size.y(), size.z() };
        double[] centre  = centre( s );
        double[] landing = landing( s, yaw, pitch, roll );
        // This is the same offset the Sampler subtracts, including the EXACT-resampling bounds.
        BlockPos offset  = bounds( sx, sy, sz ).offset();
        double dx = qx - centre[0], dy = qy - centre[1], dz = qz - centre[2];
        return new double[]{
            r[0] * dx + r[1] * dy + r[2] * dz + landing[0] - offset.x(),
            r[3] * dx + r[4] * dy + r[5] * dz + landing[1] - offset.y(),
            r[6] * dx + r[7] * dy + r[8] * dz + landing[2] - offset.z() };
    }

    /** The size of a turned box, and where its corner sits. */
    public record Bounds( BlockPos size, BlockPos offset )
    {
        public Bounds { Objects.requireNonNull( size ); Objects.requireNonNull( offset ); }
    }

    /** The rotation matrix of yaw, pitch and roll, row-major. */
    static double[] rotation( int yaw, int pitch, int roll )
    {
        double cy = cos( yaw ), sy = sin( yaw );
        double cp = cos( pitch ), sp = sin( pitch );
        double cr = cos( roll ), sr = sin( roll );

        // yaw spins x-z and keeps y; pitch spins y-z; roll spins x-y.
        double[] yawM   = { cy, 0, -sy, 0, 1, 0, sy, 0, cy };
        double[] pitchM = { 1, 0, 0, 0, cp, -sp, 0, sp, cp };
        double[] rollM  = { cr, -sr, 0, sr, cr, 0, 0, 0, 1 };
        // The product is yaw · pitch · roll, so on a column point the roll acts first. The angle
        // extraction in nearest relies on this exact layout.
        return times( yawM, times( pitchM, rollM ) );
    }

    /** The linear part of a whole {@link Transform}, row-major, {0,±1}. */
    static int[] linear( Transform t )
    {
        // The differences of three probes give the x and z columns; y is only kept or flipped.
        int ox = t.mapX( 0, 0, 3, 3 ), oz = t.mapZ( 0, 0, 3, 3 );
        return new int[]{
            t.mapX( 1, 0, 3, 3 ) - ox, 0, t.mapX( 0, 1, 3, 3 ) - ox,
            0,                         t.upsideDown() ? -1 : 1, 0,
            t.mapZ( 1, 0, 3, 3 ) - oz, 0, t.mapZ( 0, 1, 3, 3 ) - oz };
    }

    /** The transform whose linear part equals {@code r}, if any. */
    private static Transform foldable( double[] r )
    {
        // Only a rotation that keeps the y axis can match a transform.
        if( Math.abs( r[4] ) != 1 )
            return null;

        for( Transform t : Transform.allWithFlips() )
        {
            int[] l = linear( t );
            boolean same = true;
            for( int i = 0; i < 9 && same; i++ )
                same = l[i] == r[i];
            if( same )
                return t;
        }
        return null;
    }

    /** The centre of a box of size {@code s}. */
    static double[] centre( int[] s )
    {
        return new double[]{ s[0] / 2.0, s[1] / 2.0, s[2] / 2.0 };
    }

    /**
     * The turned cube's centre, moved by {@code .5} along an axis whose size
     * parity differs from that of the source axis turned onto it.
     */
    static double[] landing( int[] s, int yaw, int pitch, int roll )
    {
        int[] q = quarterTurns( yaw, pitch, roll );
        double[] out = centre( s );
        for( int i = 0; i < 3; i++ )
        {
            // from is the column of the single nonzero entry in row i of the quarter-turn matrix.
            int from = q[3 * i] != 0 ? 0 : (q[3 * i + 1] != 0 ? 1 : 2);
            // s[from] is the size of the axis that the nearest quarter turn carries onto axis i.
            // For example, s = {4, 1, 3} with yaw near 9000 carries z onto x; 4 and 3 differ in
            // parity, so landing x is 2 - 0.5 = 1.5.
            if( (s[i] & 1) != (s[from] & 1) )
                out[i] -= 0.5;
        }
        return out;
    }

    static int[] quarterTurns( int yaw, int pitch, int roll )
    {
        // The rotation by the quarter turn nearest to each angle, as whole entries.
        double[] r = rotation(
                quarters( yaw ) * QUARTER_TURN,
                quarters( pitch ) * QUARTER_TURN,
                quarters( roll ) * QUARTER_TURN );

        int[] q = new int[9];
        // The casts are exact because quarter-turn entries are exactly 0 or ±1.
        for( int i = 0; i < 9; i++ ) q[i] = (int) r[i];
        return q;
    }

    static int quarters( int angle )
    {
        return roundedQuarters( angle ) % 4;
    }

    static int roundedQuarters( int angle )
    {
        // This rounds to the nearest quarter, and ties round down: 4500 gives 0, 4501 gives 1, and
        // 35999 gives 4, which quarters folds back to 0.
        return (Math.floorMod( angle, FULL_TURN ) + QUARTER_TURN / 2 - 1) / QUARTER_TURN;
    }

    private static double[] times( double[] a, double[] b )
    {
        double[] m = new double[9];
        for( int row = 0; row < 3; row++ )
            for( int col = 0; col < 3; col++ )
                m[3 * row + col] = a[3 * row] * b[col] + a[3 * row + 1] * b[3 + col]
                    + a[3 * row + 2] * b[6 + col];
        return m;
    }

    /** Sine of an angle in centidegrees, exact at multiples of 45 degrees. */
    static double sin( int angle )
    {
        int a = Math.floorMod( angle, FULL_TURN );
        int r = a % QUARTER_TURN;
        return switch( a / QUARTER_TURN )
        {
            case 0 -> firstQuadrantSin( r );
            case 1 -> firstQuadrantSin( QUARTER_TURN - r );
            // Written as 0.0 - x rather than -x, so a zero result is +0.0 rather than -0.0.
            case 2 -> 0.0 - firstQuadrantSin( r );
            default -> 0.0 - firstQuadrantSin( QUARTER_TURN - r );
        };
    }

    /** Cosine of an angle in centidegrees. */
    static double cos( int angle )
    {
        // The sum may reach 44999; sin reduces it again.
        return sin( Math.floorMod( angle, FULL_TURN ) + QUARTER_TURN );
    }

    private static double firstQuadrantSin( int r )
    {
        // Quarter and eighth turns return exact values. This makes the quarter-turn matrices
        // exact, so foldable and quarterTurns can compare and cast their entries without
        // tolerance.
        if( r == 0 ) return 0;
        if( r == QUARTER_TURN ) return 1;
        if( r == QUARTER_TURN / 2 ) return HALF_SQRT2;
        // The argument passed to StrictMath is never above 45°. StrictMath gives the same bits on
        // every platform.
        return r < QUARTER_TURN / 2
            ? StrictMath.sin( r * RADIANS )
            : StrictMath.cos( (QUARTER_TURN - r) * RADIANS );
    }

    private static int floorExact( double v )
    {
        double f = Math.floor( v );
        // Guards the int cast, which would otherwise saturate instead of failing.
        if( f < Integer.MIN_VALUE || f > Integer.MAX_VALUE )
            throw new ArithmeticException( "Cell outside the int range" );
        return (int) f;
    }
}
