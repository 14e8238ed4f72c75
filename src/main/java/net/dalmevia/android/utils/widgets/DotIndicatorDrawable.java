package net.dalmevia.android.utils.widgets;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * Draws a dot in the given colour, vertically centered in the left padding of the given view
 * (sized from that view rather than from getBounds, like PillProgressDrawable).
 */
public final class DotIndicatorDrawable extends Drawable {

	private final View view;
	private final Paint paint;

	public DotIndicatorDrawable(View view, int color) {
		this.view = view;
		this.paint = new Paint();
		this.paint.setColor(color);
		this.paint.setAntiAlias(true);
		this.paint.setStyle(Style.FILL);
	}

	@Override
	public final void draw(Canvas canvas) {
		float padding = this.view.getPaddingLeft();
		// The dot fills half of the left padding, and never more than half of the height.
		float radius = Math.min(padding / 4.0f, this.view.getHeight() / 4.0f);
		canvas.drawCircle(padding / 2.0f, this.view.getHeight() / 2.0f, radius, this.paint);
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
