package net.dalmevia.android.clock;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import net.dalmevia.android.libs.ui.Views.PolarProjection;

import java.util.TimeZone;

/**
 * One timer on the dial: a band between two radii, on the minute dial (one turn is one hour, 10 s
 * per degree), from its start (or from now, once started) to its end. Times are in seconds.
 */
public final class Countdown {

    public boolean active = false;
    /** False hides the band whatever active says (the "following timer" display option). */
    public boolean enabled = true;
    /** The timer starts on its own: drawn filled. Otherwise it waits for the user: drawn as an outline. */
    public boolean autoStart = true;
    public long startSeconds;
    public long endSeconds;

    final PolarProjection polar;
    float innerRadius = 150f;
    float outerRadius = 200f;
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Path path = new Path();

    public Countdown(PolarProjection polar) {
        this.polar = polar;
        paint.setColor(0xffff0000);
    }

    public void setRadii(float innerRadius, float outerRadius) {
        this.innerRadius = innerRadius;
        this.outerRadius = outerRadius;
    }

    public void setTimes(long startSeconds, long endSeconds) {
        this.startSeconds = startSeconds;
        this.endSeconds = endSeconds;
    }

    /** Sets the band's color: the callers pass the phase's clock color. */
    public void setColor(int color) {
        paint.setColor(color);
    }

    public boolean isVisibleAt(long nowSeconds) {
        return active && enabled && endSeconds > nowSeconds;
    }

    /** Clock angle of a time on the minute dial, in local time. */
    static float minuteAngle(long seconds) {
        long local = seconds + TimeZone.getDefault().getOffset(seconds * 1000L) / 1000;
        return (local % 3600) / 10f;
    }

    /** Angles are counted on from the minute angle of now, so start, end and other countdowns compare. */
    public float startAngle(long nowSeconds) {
        return minuteAngle(nowSeconds) + (Math.max(startSeconds, nowSeconds) - nowSeconds) / 10f;
    }

    /** At most one turn ahead of now. */
    public float endAngle(long nowSeconds) {
        float nowAngle = minuteAngle(nowSeconds);
        float end = Math.min(nowAngle + (endSeconds - nowSeconds) / 10f, nowAngle + 359.9f);
        return Math.max(end, startAngle(nowSeconds));
    }

    public void draw(Canvas canvas, long nowSeconds) {
        if (!isVisibleAt(nowSeconds)) {
            return;
        }
        float a0 = startAngle(nowSeconds);
        float a1 = endAngle(nowSeconds);
        if (a1 - a0 < 0.1f) {
            return;
        }
        path.reset();
        polar.appendArc(path, a0, a1, innerRadius, false);
        polar.appendArc(path, a1, a0, outerRadius, true);
        path.close();
        if (autoStart) {
            paint.setStyle(Paint.Style.FILL);
        } else {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth((outerRadius - innerRadius) / 12f);
        }
        canvas.drawPath(path, paint);
    }
}
