/*
 * Paints two circles that share the center of the bounds: an outer disc in the wall color and an
 * inner disc filled with a horizontal gradient. onBoundsChange rebuilds the gradient shader to
 * span the bounds' width, and draw uses whatever shader is set, so bounds must be set before
 * drawing for the gradient to appear.
 */
package net.dalmevia.android.utils.widgets;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * Round preview of a clock design: a disc in the wall color with an inner disc in the clock's
 * gradient, left color to right color.
 */
public final class GradientCircleDrawable extends Drawable {

	private final Paint wallPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint gradientPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final int colorLeft;
	private final int colorRight;

	public GradientCircleDrawable(int colorWall, int colorLeft, int colorRight) {
		wallPaint.setColor(colorWall);
		this.colorLeft = colorLeft;
		this.colorRight = colorRight;
	}

	@Override
	protected void onBoundsChange(Rect bounds) {
		super.onBoundsChange(bounds);
		// CLAMP holds the end colors past the edges; in a 100 by 100 bounds the inner disc runs
		// from 10 to 90, so it shows the gradient from 10% to 90% of the way.
		gradientPaint.setShader(new LinearGradient(bounds.left, 0, bounds.right, 0,
				colorLeft, colorRight, Shader.TileMode.CLAMP));
	}

	@Override
	public void draw(Canvas canvas) {
		Rect b = getBounds();
		// Half the shorter side keeps the outer disc inside non-square bounds.
		float radius = Math.min(b.width(), b.height()) * 0.5f;
		canvas.drawCircle(b.exactCenterX(), b.exactCenterY(), radius, wallPaint);
		canvas.drawCircle(b.exactCenterX(), b.exactCenterY(), radius * 0.8f, gradientPaint);
	}

	@Override
	public void setAlpha(int alpha) {
		wallPaint.setAlpha(alpha);
		gradientPaint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		wallPaint.setColorFilter(colorFilter);
		gradientPaint.setColorFilter(colorFilter);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}
