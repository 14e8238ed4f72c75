package net.dalmevia.android.utils.widgets;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Draws a dot with a vertical stem, both centered horizontally in the bounds. The dot's center lies at
 * offsetY + radius.
 */
public final class StemmedDotDrawable extends Drawable {

	private final int radius;
	private final int offsetY;
	private final int dotColor;
	private final int stemWidth;
	private final int stemColor;
	private final boolean stemAtBottom;
	/**
	 * Scratch rectangle reused on every draw, so getBounds itself is never changed.
	 */
	final Rect bounds = new Rect();
	private final Paint paint;
	private int alpha = 255;

	public StemmedDotDrawable(int offsetY, int radius, int dotColor, int stemWidth, int stemColor, boolean stemAtBottom) {
		this.radius = radius;
		this.offsetY = offsetY;
		this.dotColor = dotColor;
		this.stemWidth = stemWidth;
		this.stemColor = stemColor;
		this.stemAtBottom = stemAtBottom;

		this.paint = new Paint();
		this.paint.setColor(this.dotColor);
		this.paint.setAntiAlias(true);
		this.paint.setStyle(Style.FILL);
		this.paint.setStrokeWidth(1);
	}

	@Override
	public final void draw(Canvas canvas) {
		// we don't want to alter the given bounds, so make a copy
		this.bounds.set(getBounds());
		int xc = (this.bounds.left + this.bounds.right) / 2;
		// The dot's vertical position comes from offsetY alone, not from the top of the bounds.
		int yc = this.offsetY + this.radius;
		// if stemAtBottom is false, the stem spans the full height of the bounds
		if (this.stemAtBottom) {
			// end the stem at the center of the dot
			this.bounds.bottom = yc;
		}
		// trim sides of bounds to the stem width
		this.bounds.left = xc - this.stemWidth / 2;
		// stemWidth / 2 is integer division, so an odd width loses a pixel. For example, a width
		// of 3 gives a 2px stem.
		this.bounds.right = xc + this.stemWidth / 2;
		// The stem is drawn first so the dot covers its end. The paint is shared, so its color
		// must be set before each shape.
		this.paint.setColor(this.stemColor);
		this.paint.setAlpha(this.paint.getAlpha() * this.alpha / 255);
		canvas.drawRect(this.bounds, this.paint);
		this.paint.setColor(this.dotColor);
		this.paint.setAlpha(this.paint.getAlpha() * this.alpha / 255);
		canvas.drawCircle(xc, yc, this.radius, this.paint);
	}

	@Override
	public final int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public final void setAlpha(int alpha) {
		this.alpha = alpha;
		this.paint.setAlpha(alpha);
	}

	@Override
	public final void setColorFilter(ColorFilter cf) {
		this.paint.setColorFilter(cf);
	}

}
