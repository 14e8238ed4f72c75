/*
 * Fills the canvas with a single-color rounded rectangle whose corner radii are fixed at
 * construction.
 */
package net.dalmevia.android.utils.widgets;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public final class RoundRectDrawable extends Drawable {

	private final RectF rect;
	private final Paint paint;
	/**
	 * Horizontal and vertical corner radii handed to drawRoundRect.
	 */
	private final float radiusX;
	private final float radiusY;

	public RoundRectDrawable(int color, float radius) {
		// The public constructor uses the same radius on both axes, giving circular corners.
		this(color, radius, radius);
	}
	
	private RoundRectDrawable(int color, float radiusX, float radiusY) {
		this.rect = new RectF();
		this.paint = new Paint();
		this.paint.setColor(color);
		this.paint.setAntiAlias(true);
		this.paint.setStyle(Style.FILL);
		this.radiusX = radiusX;
		this.radiusY = radiusY;
	}

	@Override
	public final void draw(Canvas canvas) {
		// The reused rectangle runs from 0 to one less than the canvas width and height, e.g.
		// 0..99 by 0..49 for a 100x50 canvas.
		this.rect.set(0,  0,  canvas.getWidth()-1, canvas.getHeight()-1);
		canvas.drawRoundRect(this.rect, this.radiusX, this.radiusY, this.paint);
	}

	@Override
	public final int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public final void setAlpha(int alpha) {
		this.paint.setAlpha(alpha);
	}

	@Override
	public final void setColorFilter(ColorFilter cf) {
		this.paint.setColorFilter(cf);
	}

}
