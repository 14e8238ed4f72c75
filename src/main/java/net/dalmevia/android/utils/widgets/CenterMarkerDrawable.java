/*
 * Draws a faint two-pixel vertical line at 46% of the canvas width, then a filled circle of the
 * configured color centered on that line.
 */
package net.dalmevia.android.utils.widgets;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

public final class CenterMarkerDrawable extends Drawable {

	private final Paint paint;
	private final int color;

	public CenterMarkerDrawable(int color) {
		this.color = color;
		this.paint = new Paint();
		this.paint.setAntiAlias(true);
		this.paint.setStyle(Style.FILL);
	}

	@Override
	public final void draw(Canvas canvas) {
		// For a 200-pixel-wide canvas xc is 92, so the line covers x 91..93 and the circle has
		// radius 46, centered at (92, 92).
		int xc = (int) (canvas.getWidth() * 0.46f);

		this.paint.setColor(0x11000000);
		canvas.drawRect(xc - 1, 0, xc + 1, canvas.getHeight(), this.paint);

		// The shared Paint's color is set before each shape, so the line's translucent gray does
		// not carry over to the circle.
		this.paint.setColor(this.color);
		int blobRadius = xc / 2;
		canvas.drawCircle(xc, xc, blobRadius, this.paint);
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
