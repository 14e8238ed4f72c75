/*
 * Draws a pill-shaped progress bar near the bottom of a given View, sized from that View's padding
 * and filled to a fixed percentage. Each draw reads the View's current size and padding, then
 * paints two end circles and a rectangle between them, so the right end moves with the percent.
 */
package net.dalmevia.android.utils.widgets;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

public final class PillProgressDrawable extends Drawable {

	private final View view;
	private final int color;
	private final int percent;
	private final Paint paint;
	private final Rect bounds;
	
	public PillProgressDrawable(View view, int colorStarted, int percent) {
		this.bounds = new Rect();
		this.view = view;
		this.color = colorStarted;
		this.percent = percent;
		this.paint = new Paint();
		this.paint.setColor(this.color);
		this.paint.setAntiAlias(true);
		this.paint.setStyle(Style.FILL);
	}

	@Override
	public final void draw(Canvas canvas) {
		float margin = this.view.getPaddingBottom();
		// Bar thickness is the bottom padding minus the left padding; e.g. bottom 20 and left 8
		// give a 12-pixel bar.
		float barHeight = margin - this.view.getPaddingLeft();
		
	    // With those values and a 100-pixel-tall view, top is 100 - 12 - 4 = 84, so the bar spans
	    // y 84..96.
	    float top = this.view.getHeight() - barHeight - this.view.getPaddingLeft()/2.0f;
	    float startX = this.view.getPaddingLeft() + barHeight/2.0f;

	    // Track length leaves out both side paddings and one bar height because the end caps each
	    // reach half a height beyond startX and endX; percent 100 puts endX at width minus right
	    // padding minus half the height.
	    float barLength = this.view.getWidth() - this.view.getPaddingLeft() - this.view.getPaddingRight() - barHeight;
	    float endX  = startX + barLength * this.percent / 100;

	    canvas.drawCircle(startX, top + barHeight / 2.0f, barHeight/2.0f, this.paint);
	    canvas.drawCircle(endX, top + barHeight / 2.0f, barHeight/2.0f, this.paint);
	    canvas.drawRect(startX, top, endX, top + barHeight, this.paint);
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
