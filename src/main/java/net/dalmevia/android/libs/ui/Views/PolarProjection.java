package net.dalmevia.android.libs.ui.Views;

import android.graphics.Path;

/**
 * Projection of angles onto the clock's rounded-square ("squircle") outline. centerX, centerY and
 * tilt (the corner roundness ratio) are set by the owner, which also fills segmentAngles and sets
 * ready. Results land in result: [0] segment, [1] x, [2] y, [3] radius, [4] cos, [5] sin. The
 * geometry is RoundedSquarePathHelper's.
 */
public class PolarProjection
    {
    public float     centerX = 200;
    public float     centerY = 200;
    public float     tilt    = 0.35f;
    public boolean   ready   = false;
    public float []  segmentAngles = new float[10];

    private final RoundedSquarePathHelper helper = new RoundedSquarePathHelper();

    /** The helper's own output array, so both read and write the same values. */
    public float []  result = helper.mCalc;

    private void syncHelper()
        {
        helper.setProportions( centerX, centerY, tilt );
        }

    /**
     * Point at trigo angle angleDeg (anticlockwise, 0 at east) on the outline of half size radius.
     */
    public void computePoint( float angleDeg, float radius )
        {
        syncHelper();
        helper.calcAngleValues( angleDeg, radius );
        }

    /** Returns q with segmentAngles[q] <= angle < segmentAngles[q+1], or -100. */
    public int segmentOf( float angleDeg )
        {
        for( int q = 0; q < 9; q++ )
            if( (angleDeg >= segmentAngles[q])&&(angleDeg < segmentAngles[q + 1]) )
                return q;
        return -100;
        }

    /**
     * Appends the outline from clock angle from to clock angle to (0 at twelve, clockwise). With
     * connect the arc continues the current contour, otherwise it starts a new one.
     */
    public void appendArc( Path path, float from, float to, float radius, boolean connect )
        {
        syncHelper();
        helper.genPathBetweenClockAngles( path, from, to, radius, connect );
        }
    }
