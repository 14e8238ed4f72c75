/*
 * Paints a filled strip of fixed height along the bottom edge of the canvas in one color, with
 * alpha and color filter passed straight to the single Paint used.
 */
package net.dalmevia.android.utils.widgets;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/** Draws a simple bottom bar of a given color. */
public final class BottomBarDrawable extends Drawable {

	private final Paint paint;
	private final int stripHeight;

	public BottomBarDrawable(int color, int stripHeight) {
		this.stripHeight = stripHeight;
		this.paint = new Paint();
		this.paint.setAntiAlias(true);
		this.paint.setStyle(Style.FILL);
		this.paint.setColor(color);
	}

	@Override
	public final void draw(Canvas canvas) {
		int w = canvas.getWidth();
		int h = canvas.getHeight();
		// The strip spans the full canvas width (canvas size, not getBounds()) and covers rows h -
		// stripHeight to h; e.g. a 100-pixel-tall canvas with stripHeight 8 fills y from 92 to
		// 100.
		canvas.drawRect(0, h - this.stripHeight, w, h, this.paint);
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
