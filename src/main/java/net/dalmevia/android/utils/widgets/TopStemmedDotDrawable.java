package net.dalmevia.android.utils.widgets;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Draws a dot, centered horizontally in the bounds, with an optional vertical stem below it. The dot's
 * center lies at offsetY + radius.
 */
public final class TopStemmedDotDrawable extends Drawable {

	private final int radius;
	private final int offsetY;
	private final int dotColor;
	private final int stemWidth;
	private final int stemColor;
	private final boolean drawStem;
	/**
	 * Scratch rectangle reused on every draw, so getBounds itself is never changed.
	 */
	final Rect bounds = new Rect();
	private final Paint paint;
	private int alpha = 255;

	public TopStemmedDotDrawable(int offsetY, int radius, int dotColor, int stemWidth, int stemColor, boolean drawStem) {
		this.radius = radius;
		this.offsetY = offsetY;
		this.dotColor = dotColor;
		this.stemWidth = stemWidth;
		this.stemColor = stemColor;
		this.drawStem = drawStem;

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
		// if boolean drawStem is false, line is skipped and only the dot is drawn
		if (this.drawStem) {
			// stem runs from the center of the dot down to the bottom of the bounds
			this.bounds.top = yc;
			// stemWidth / 2 is integer division, so an odd width loses a pixel. For example, a
			// width of 3 gives a 2px stem.
			this.bounds.left = xc - this.stemWidth / 2;
			this.bounds.right = xc + this.stemWidth / 2;
			// The stem is drawn before the dot so the dot covers its top end. The paint is shared,
			// so its color is reset afterwards.
			this.paint.setColor(this.stemColor);
			this.paint.setAlpha(Color.alpha(this.stemColor) * this.alpha / 255);
			canvas.drawRect(this.bounds, this.paint);
		}
		this.paint.setColor(this.dotColor);
		this.paint.setAlpha(Color.alpha(this.dotColor) * this.alpha / 255);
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
