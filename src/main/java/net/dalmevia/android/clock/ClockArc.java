package net.dalmevia.android.clock;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import net.dalmevia.android.libs.ui.Views.PolarProjection;

/**
 * A fixed time span shown on the minute dial of a preview clock (settings screens), whole, whatever
 * the time drawn. A secondary arc is drawn as an outline. Times are in seconds.
 */
public final class ClockArc {

    public boolean visible = false;
    public boolean secondary = false;

    long startSeconds;
    long endSeconds;
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Path path = new Path();

    public ClockArc(Context context) {
        paint.setColor(0xffff0000);
    }

    public void setColor(int color) {
        paint.setColor(color);
    }

    public void setTimeSpan(long startSeconds, long endSeconds) {
        this.startSeconds = startSeconds;
        this.endSeconds = endSeconds;
    }

    final void draw(Canvas canvas, PolarProjection polar, float innerRadius, float outerRadius) {
        if (!visible || endSeconds <= startSeconds) {
            return;
        }
        float a0 = Countdown.minuteAngle(startSeconds);
        float a1 = a0 + Math.min(endSeconds - startSeconds, 3599) / 10f;
        path.reset();
        polar.appendArc(path, a0, a1, innerRadius, false);
        polar.appendArc(path, a1, a0, outerRadius, true);
        path.close();
        if (secondary) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth((outerRadius - innerRadius) / 12f);
        } else {
            paint.setStyle(Paint.Style.FILL);
        }
        canvas.drawPath(path, paint);
    }
}
