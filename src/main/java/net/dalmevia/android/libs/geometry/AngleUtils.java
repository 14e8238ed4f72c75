package net.dalmevia.android.libs.geometry;

public final class AngleUtils
{

    // Angle in degrees, 0..360, of the vector (x, y), measured from the positive x axis.
    public static float getAngle(final float x, final float y)
    {
        final double hypo    = (float) Math.sqrt(x * x + y * y);
        final double cos     = (double) x / hypo;
        final double radians = Math.acos(cos);
              float  angle   = (float) Math.toDegrees(radians);

              if ((double) y / hypo < 0.0)
                  angle = 360f - angle;

        return angle;
    }

}
