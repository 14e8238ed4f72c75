package net.dalmevia.android.utils.widgets;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import net.dalmevia.android.clockworktomato.model.Tag;
import net.dalmevia.android.clockworktomato.timeutil.UsageTracker;

/**
 * Draws a pie of the tracker's entries, one slice per project in its palette colour, sized by the
 * project's share of the tracked time. The pie is centered in the bounds; an empty tracker draws
 * nothing.
 */
public final class PieChartDrawable extends Drawable {

	private final UsageTracker tracker;
	private final Paint paint;
	private final RectF oval = new RectF();

	public PieChartDrawable(UsageTracker tracker) {
		this.tracker = tracker;
		this.paint = new Paint();
		this.paint.setAntiAlias(true);
		this.paint.setStyle(Style.FILL);
	}

	@Override
	public final void draw(Canvas canvas) {
		long total = this.tracker.totalTime();
		if (total <= 0) {
			return;
		}
		float cx = getBounds().exactCenterX();
		float cy = getBounds().exactCenterY();
		float radius = Math.min(getBounds().width(), getBounds().height()) / 2.0f;
		this.oval.set(cx - radius, cy - radius, cx + radius, cy + radius);

		// slices start at twelve o'clock and go clockwise, largest first (the tracker's order)
		float angle = -90.0f;
		for (Tag tag : this.tracker.entries) {
			float sweep = 360.0f * tag.lastUsed / total;
			this.paint.setColor(tag.palette.color);
			canvas.drawArc(this.oval, angle, sweep, true, this.paint);
			angle += sweep;
		}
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
