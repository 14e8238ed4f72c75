package net.dalmevia.android.clock;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;

import net.dalmevia.android.libs.ui.Views.PolarProjection;

/**
 * The ring behind the hour hand that shows the timers recorded over the last 12 hours (the sweep
 * marks). The owner sets the paint's sweep gradient; it is turned so that it is strongest just
 * behind the hand and fades out going back in time.
 */
public final class SweepShadow {

    /** One recorded timer, start and end in seconds. */
    public static final class SweepMark {
        public final long start;
        public final long end;

        public SweepMark(long start, long end) {
            this.start = start;
            this.end = end;
        }
    }

    public float centerX, centerY, innerRadius, outerRadius;
    public int color;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public SweepMark[] sweepMarks;

    final PolarProjection polar;
    final Path path = new Path();
    final Matrix matrix = new Matrix();

    public SweepShadow(PolarProjection polar) {
        this.polar = polar;
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * Draws the marks on the 12-hour dial (120 s per degree), counted back from the hand at clock
     * angle handAngle.
     */
    public void draw(Canvas canvas, long nowSeconds, float handAngle) {
        SweepMark[] marks = sweepMarks;
        Shader shader = paint.getShader();
        if (marks == null || marks.length == 0 || shader == null) {
            return;
        }
        // the gradient starts at 3 o'clock and runs clockwise: start it at the hand
        matrix.setRotate(handAngle - 90f, centerX, centerY);
        shader.setLocalMatrix(matrix);
        path.reset();
        for (SweepMark mark : marks) {
            long start = Math.max(mark.start, nowSeconds - 43200 + 1);
            long end = Math.min(mark.end, nowSeconds);
            if (end - start < 12) {
                continue;
            }
            float a0 = handAngle - (nowSeconds - start) / 120f;
            float a1 = handAngle - (nowSeconds - end) / 120f;
            polar.appendArc(path, a0, a1, innerRadius, false);
            polar.appendArc(path, a1, a0, outerRadius, true);
            path.close();
        }
        canvas.drawPath(path, paint);
    }
}
