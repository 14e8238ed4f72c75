package net.dalmevia.android.libs.math;

/**
 * Trigonometry provision class.
 * we all love to find funny ways to be late by re-inventing boiling water.
 * So this is just a collection of random methods i'm gonna need a lot
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class Trigo2D {

    /**
     * Rotates the point (px, py) around the center (cx, cy) by angleRad radians,
     * the result is written in ret[0] and ret[1]
     */
    public static void rotate (float cx, float cy, float px, float py, float angleRad, float[] ret) {
        // we first calculate once the cos and sin, as those calculations are more resource consuming
        float angleCos = (float) Math.cos(angleRad);
        float angleSin = (float) Math.sin(angleRad);

        ret[0] = cx + (px-cx) * angleCos - (py-cy) * angleSin;
        ret[1] = cy + (px-cx) * angleSin + (py-cy) * angleCos;
    }

    public static float getVectorAngleDeg (float dx, float dy) {
        double length = (float) Math.sqrt(dx * dx + dy * dy);
        double nx = dx / length;
        double ny = dy / length;
        float theta = (float) Math.toDegrees(Math.acos(nx));
        if (ny < 0 )
            theta = 360 - theta;
        return theta;
    }


} // class Trigo2D
