/*
 * Computes points on the outline of a square with rounded corners around a centre point, and
 * appends that outline to an android Path between two angles. setProportions must run first, since
 * it sets the centre, the corner roundness and the ten boundary angles that split the outline into
 * straight edges and corner arcs. calcAngleValues and calcCircleAngleValues write their result
 * into the shared mCalc array, which genPathBetweenClockAngles and tracePath read right after each
 * call. genPathBetweenClockAngles walks from boundary to boundary with findNextBorderAngle, and
 * tracePath adds a line or an arc for each piece, starting from the point kept in mLastPx and
 * mLastPy.
 */
package net.dalmevia.android.libs.ui.Views;

import android.graphics.Path;
import android.graphics.RectF;

import net.dalmevia.android.libs.math.Trigo2D;

public class RoundedSquarePathHelper
    {
    /**
     * Indices into mCalc: range number, screen x and y of the point, its distance from the centre,
     * and the unit direction from the centre with y pointing up.
     */
    public static final int VQUADNUM = 0;
    public static final int VX       = 1;
    public static final int VY       = 2;
    public static final int VDIST    = 3;
    public static final int VNORMX   = 4;
    public static final int VNORMY   = 5;

    /**
     * Boundaries of the nine angle ranges in anticlockwise degrees, range q being [entry q, entry
     * q+1); all entries stay zero until setProportions, so no range matches before then.
     */
    private float []  mCornerAnglesDeg = new float[10];

    private RectF     mRectF;

    private float     mCenterX;
    private float     mCenterY;
    private float     mRoundRatio;

    /**
     * Screen point where the previous piece of path ended; tracePath starts each corner arc from
     * it.
     */
    private float     mLastPx;
    private float     mLastPy;

    /**
     * Result of the last calcAngleValues or calcCircleAngleValues call, indexed by the V constants
     * and overwritten by each call.
     */
    public float []   mCalc;
    public boolean    setupOk;

    /**
     * Side result of findNextBorderAngle, read by genPathBetweenClockAngles right after that call.
     */
    private int       mNextQuadrant;




    public RoundedSquarePathHelper()
        {
        super();

        mCalc = new float[6];
        setupOk = false;

        mRectF = new RectF();

        mLastPx = 0;
        mLastPy = 0;

        // Default centre and roundness; the boundary angles are not derived from them until
        // setProportions runs.
        mCenterX = 200;
        mCenterY = 200;
        mRoundRatio = 0.35f;
        }



    public void setProportions( float centerX, float centerY, float roundRatio )
        {
        mCenterX = centerX;
        mCenterY = centerY;
        mRoundRatio = roundRatio;

        // The corner circle's centre sits at (md, md) with md = half-size*(1 - roundRatio), so a
        // straight edge meets its arc at (half-size, md), seen from the centre at atan(1 -
        // roundRatio). With roundRatio 0.35, atan(0.65) is about 33.0 degrees, giving boundaries
        // -33, 33, 57, 123, 147, 213, 237, 303, 327 and 393.
        float deg = (float)Math.toDegrees( Math.atan( 1f - mRoundRatio ) );

        // Even ranges are the right, top, left, bottom and again right edges; odd ranges 1, 3, 5
        // and 7 are the top-right, top-left, bottom-left and bottom-right corners, and ranges 0
        // and 8 are the same edge.
        mCornerAnglesDeg[0] = -deg;
        mCornerAnglesDeg[1] = +deg;
        mCornerAnglesDeg[2] = 90f - deg;
        mCornerAnglesDeg[3] = 90f + deg;
        mCornerAnglesDeg[4] = 180f - deg;
        mCornerAnglesDeg[5] = 180f + deg;
        mCornerAnglesDeg[6] = 270f - deg;
        mCornerAnglesDeg[7] = 270f + deg;
        mCornerAnglesDeg[8] = 360f - deg;
        mCornerAnglesDeg[9] = 360f + deg;

        setupOk = true;
        }



    /**
     * Returns the first range whose half-open interval holds the angle, or -100 when none does, as
     * for NaN or before setProportions; with the default ratio 10 degrees gives 0 and 350 gives 8.
     */
    private int getAngleQuadrant( float trigoDeg )
        {
        int num = -100;
        for( int q = 0; q < 9; q++ )
            if( (trigoDeg >= mCornerAnglesDeg[q])&&(trigoDeg < mCornerAnglesDeg[q + 1]) )
                {
                num = q;
                break;
                }

        return num;
        }



    public void calcAngleValues( float trigoDeg, float maj )
        {
        // works with a coordinate system centered on the square visual center.
        // trigoDeg : angle in degrees as expected in vector calculations (anti clockwise, null at east)
        // maj : half size of the square
        // mCalc content will be affected " quadNum vX vY dist nX nY "

        while( trigoDeg < 0f )
            trigoDeg += 360f;
        // With the loop above, brings the angle into [0, 360) so getAngleQuadrant can match it;
        // -30 becomes 330 and 725 becomes 5.
        if( trigoDeg >= 360f )
            trigoDeg %= 360f;

        int quadNum = getAngleQuadrant( trigoDeg );

        float tanA = (float)Math.tan( Math.toRadians( trigoDeg ) );
        float vX = 0, vY = 0;

        switch( quadNum )
            {
            // even quadrants : straight borders
            case 0:
            case 8:
                {
                // Right edge: x is fixed at the half-size and y follows the ray slope, so 0
                // degrees gives (maj, 0) and 350 degrees gives y of about -0.18*maj.
                vX = maj;
                vY = vX*tanA;
                break;
                }

            case 2:
            case 6:
                {
                vY = quadNum==2?maj:-maj;
                // Near 90 or 270 degrees the tangent is huge or infinite, so within 0.05 degrees x
                // is pinned to 0 instead of dividing by it.
                boolean warn = Math.abs( trigoDeg - 90f )<=0.05 || Math.abs( trigoDeg - 270f )<=0.05;
                vX = warn?0:vY/tanA;
                break;
                }

            case 4:
                {
                vX = - maj;
                vY = vX*tanA;
                break;
                }

            // odd quadrants : rounded corners, intersection of the ray with the corner circle
            case 1:
                {
                // Corner circle centred at (md, md) with radius maj - md; putting y = x*tanA into
                // (x-md)^2 + (y-md)^2 = radius^2 gives k*x^2 + b*x + c = 0, and the larger root is
                // the intersection farther out.
                float md = maj*(1f - mRoundRatio);
                float c =  md*md - maj*maj + 2*maj*md;
                float k =  1 + tanA*tanA;
                float b = -2*md*(1 + tanA);
                float delta = b*b - 4*k*c;
                vX = (-b+(float)Math.sqrt( delta ))/2/k;
                vY = vX*tanA;
                break;
                }
            case 3:
                {
                // Same equation for the centre (-md, md); x is negative here, so the smaller root
                // is the one farther out.
                float md = maj*(1f - mRoundRatio);
                float c =  md*md - maj*maj + 2*maj*md;
                float k =  1 + tanA*tanA;
                float b =  2*md*(1 - tanA);
                float delta = b*b - 4*k*c;
                vX = (-b-(float)Math.sqrt( delta ))/2/k;
                vY = vX*tanA;
                break;
                }

            case 5:
                {
                // Centre (-md, -md), again taking the root farther from the origin.
                float md = maj*(1f - mRoundRatio);
                float c =  md*md - maj*maj + 2*maj*md;
                float k =  1 + tanA*tanA;
                float b =  2*md*(1 + tanA);
                float delta = b*b - 4*k*c;
                vX = (-b-(float)Math.sqrt( delta ))/2/k;
                vY = vX*tanA;
                break;
                }
            case 7:
                {
                // Centre (md, -md), with x positive, so the larger root.
                float md = maj*(1f - mRoundRatio);
                float c =  md*md - maj*maj + 2*maj*md;
                float k =  1 + tanA*tanA;
                float b =  2*md*(tanA - 1);
                float delta = b*b - 4*k*c;
                vX = (-b+(float)Math.sqrt( delta ))/2/k;
                vY = vX*tanA;
                break;
                }

            // An unmatched range (-100) leaves the vector at zero.
            default:
            }

        float dist = (float)Math.sqrt( vX*vX + vY*vY );

        mCalc[VQUADNUM]=quadNum;
        mCalc[VX]=mCenterX + vX;
        // The y-up vector is flipped for screen coordinates, where y grows downward.
        mCalc[VY]=mCenterY - vY;
        mCalc[VDIST]=dist;
        // With a zero distance, as for maj 0 or an unmatched range, both normalized entries become
        // NaN.
        mCalc[VNORMX]=vX/ dist;
        mCalc[VNORMY]=vY/ dist;
        }



    /**
     * Fills mCalc for the point at distance dist on a plain circle; the range is still taken from
     * the square's boundaries so VQUADNUM means the same, and the normalized entries are the exact
     * cosine and sine, defined even for dist 0.
     */
    public void calcCircleAngleValues( float trigoDeg, float dist )
        {
        // same outputs as calcAngleValues(), but for a circle centered on the square center (mCenterX,mCenterY)

        while( trigoDeg < 0f )
            trigoDeg += 360f;
        if( trigoDeg >= 360f )
            trigoDeg %= 360f;

        int quadNum = getAngleQuadrant( trigoDeg );

        double trigoRads = Math.toRadians( trigoDeg );
        float nx = (float)Math.cos( trigoRads );
        float ny = (float)Math.sin( trigoRads );
        float vX = dist*nx;
        float vY = dist*ny;

        mCalc[VQUADNUM]=quadNum;
        mCalc[VX]=mCenterX + vX;
        mCalc[VY]=mCenterY - vY;
        mCalc[VDIST]=dist;
        mCalc[VNORMX]=nx;
        mCalc[VNORMY]=ny;

        }



    /**
     * Appends the outline of half-size size from one clock angle to the other, with 0 at twelve
     * o'clock and angles growing clockwise; with prevPathFutur the first point joins the current
     * path by a line, otherwise a new contour starts there.
     */
    public void genPathBetweenClockAngles( Path dPath, float clockStartDeg, float clockEndDeg, float size, boolean prevPathFutur )
        {
        // Clock 0 becomes trig 90 and clock 90 becomes trig 0; both ends shift by the same
        // multiples of 360 so the start lands in [0, 360] while the span and its sign stay the
        // same.
        float localTrigoStartDeg = 90f - clockStartDeg;
        float localTrigoStopDeg = 90f - clockEndDeg;
        while( localTrigoStartDeg > 360f )
            {
            localTrigoStartDeg -= 360f;
            localTrigoStopDeg -= 360f;
            }
        while( localTrigoStartDeg < 0f )
            {
            localTrigoStartDeg += 360f;
            localTrigoStopDeg += 360f;
            }

        // Direction comes from the unwrapped ends: clock 0 to 90 gives trig 90 to 0, which runs
        // clockwise, while clock 90 to 0 runs anticlockwise.
        boolean antiClockDir = localTrigoStartDeg < localTrigoStopDeg;

        float localTrigoDeg = localTrigoStartDeg;

        // The start point also goes into mLastPx and mLastPy, which the first corner arc needs as
        // its start.
        calcAngleValues( localTrigoDeg, size );

        int quadNum = (int)mCalc[VQUADNUM];
        float pxEnd = mLastPx = mCalc[VX];
        float pyEnd = mLastPy = mCalc[VY];

        if( prevPathFutur )
            dPath.lineTo( pxEnd, pyEnd );
        else
            dPath.moveTo( pxEnd, pyEnd );

        // Counts steps that moved less than 0.1 degree over the whole walk; at ten the loop stops
        // so it can't spin forever.
        int idem = 0;

        while( true )
            {
            float newAng = findNextBorderAngle( localTrigoDeg, quadNum, antiClockDir );

            // The next boundary lies past the stop angle in the travel direction, so this is the
            // last piece.
            boolean lastAngOvershot = (newAng > localTrigoStopDeg) == antiClockDir;

            if( Math.abs( newAng - localTrigoDeg ) < 0.1 )
                {
                idem++;
                }


            // Going anticlockwise the piece lies in the current range; going clockwise it lies in
            // the range findNextBorderAngle just picked.
            int qt = antiClockDir?quadNum:mNextQuadrant;

            if( lastAngOvershot )
                {
                // went ahead, trace the last part up to the final angle
                tracePath(dPath, size, localTrigoDeg, qt , localTrigoStopDeg);
                break;
                }
            else
                tracePath(dPath, size, localTrigoDeg, qt, newAng);

            localTrigoDeg = newAng;
            quadNum = mNextQuadrant;         // signal next quadrant

            if( idem == 10 ) break;
            }
        }



    /**
     * Adds one piece ending at toAngTD: a line for an edge range, or for a corner range an arc of
     * the corner circle from the previous end point to the new one, then records the end as the
     * next start.
     */
    private void tracePath( Path dPath,  float size, float fromAngTD, int qt, float toAngTD )
        {
        boolean didTraceArc = true;
        // Fills mCalc with the end point, which the switch and the arc below read.
        calcAngleValues( toAngTD, size );
        boolean antiClockDir = fromAngTD < toAngTD;
        float crnx = 0, crny = 0;

        // Corner circle radius is size*roundRatio, its centre offset by size minus that radius on
        // both axes; size 100 and ratio 0.35 give radius 35 at offset 65.
        float hmaj = size*mRoundRatio;
        float dist = size-hmaj;

        switch( qt )
            {
            case 0: // straight borders
            case 2:
            case 4:
            case 6:
            case 8:
                didTraceArc = false;
                dPath.lineTo( mCalc[VX], mCalc[VY] );
                break;

            // Screen y shrinks upward, so the top corners 1 and 3 subtract the offset from the
            // centre's y.
            case 1:
                crnx = mCenterX+dist;
                crny = mCenterY-dist;
                break;
            case 3:
                crnx = mCenterX-dist;
                crny = mCenterY-dist;
                break;
            case 5:
                crnx = mCenterX-dist;
                crny = mCenterY+dist;
                break;
            case 7:
                crnx = mCenterX+dist;
                crny = mCenterY+dist;
                break;
            default:
            }

        if( didTraceArc )
            {
            float dpx = mLastPx - crnx; // !! theses prepared values are not units vectors
            float dpy = mLastPy - crny;
            // Angles of the start and end points around the corner centre, each taken as 90 minus
            // the Trigo2D value.
            float startTrAngVector = 90f - Trigo2D.getVectorAngleDeg( dpx, dpy );
            dpx = mCalc[VX] - crnx;
            dpy = mCalc[VY] - crny;
            float stopTrAngVector = 90f - Trigo2D.getVectorAngleDeg( dpx, dpy );

            // After unwrapping, the sweep s2 is zero or negative going anticlockwise and zero or
            // positive going clockwise, matching arcTo, where a positive sweep turns clockwise on
            // screen.
            if( antiClockDir )
                {
                while( stopTrAngVector<startTrAngVector) stopTrAngVector+=360;
                }
            else
                {
                while( stopTrAngVector>startTrAngVector) startTrAngVector+=360;
                }

            float s2 = -stopTrAngVector + startTrAngVector;

            mRectF.set( crnx - hmaj, crny - hmaj, crnx + hmaj, crny + hmaj );
            // 90 minus the converted start gives back the Trigo2D angle itself as arcTo's start
            // angle.
            dPath.arcTo( mRectF, 90f - startTrAngVector, s2 );
            }

        mLastPx = mCalc[VX];
        mLastPy = mCalc[VY];
        }



    /**
     * Returns the next range boundary, moving anticlockwise when antiClockDir is true, and sets
     * mNextQuadrant. The result stays within 180 degrees of the input, unnormalized, so it
     * compares with unwrapped stop angles.
     */
    private float findNextBorderAngle( float fromTrigoDeg, int qNum, boolean antiClockDir )
        {
        // The range test works on the angle clamped to [0, 360), while the step is added to the
        // unclamped input at the end.
        float finalAngClampedTurn = fromTrigoDeg;

        while( finalAngClampedTurn < 0f )    finalAngClampedTurn += 360f;
        if( finalAngClampedTurn >= 360f ) finalAngClampedTurn %= 360f;

        float stepDeg;
        if( antiClockDir )
            {
            // Range 8 ends at entry 9, 360 plus the edge angle, and the walk goes on in corner
            // range 1; from 350 with the default ratio the target is 393, a step of 43.
            if( qNum == 8 )
                {
                mNextQuadrant = 1;
                stepDeg = mCornerAnglesDeg[9];
                }
            else
                {
                mNextQuadrant = (qNum+1)%9;
                stepDeg = mCornerAnglesDeg[qNum+1];
                }
            }
        else
            if( finalAngClampedTurn - mCornerAnglesDeg[qNum] > 0.1f )
                {
                // Going clockwise while more than 0.1 degree inside the range, the target is its
                // own lower bound and the walk stays in this range; for range 0 that bound is the
                // negative edge angle, treated as the top of range 8.
                stepDeg = mCornerAnglesDeg[qNum];
                mNextQuadrant = qNum;
                if( qNum == 0 )
                    {
                    stepDeg = -mCornerAnglesDeg[1];
                    mNextQuadrant = 8;
                    }
                }
            else
                {
                // Already at the lower bound, the target becomes the lower bound of the previous
                // range; from range 1 that is entry 0, labelled 8 since ranges 0 and 8 are the
                // same edge.
                mNextQuadrant = (qNum + 8) % 9;
                stepDeg = mCornerAnglesDeg[mNextQuadrant];
                if( qNum == 1 )
                    {
                    mNextQuadrant = 8;
                    }
                }

        // the signed step to the target, wrapped into [-180, 180]
        stepDeg -= finalAngClampedTurn;

        while( stepDeg > 180f )    stepDeg -= 360f;
        while( stepDeg < -180f ) stepDeg += 360f;

        // already on a border : move halfway into the next part
        if( Math.abs( stepDeg ) < 0.05 )
            {
            // With the default ratio the nudge is about 16.5 degrees, half the edge angle, and
            // negative going clockwise.
            float toff = (float)Math.toDegrees( Math.atan( 1f - mRoundRatio ) );
            if( !antiClockDir )    toff = -toff;
            stepDeg += toff * 0.5f;
            }

        return fromTrigoDeg + stepDeg;
        }

    }
