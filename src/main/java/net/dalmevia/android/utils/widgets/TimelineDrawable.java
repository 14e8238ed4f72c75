/*
 * Draws a one-day strip in one of two modes, chosen by whether the event list is null. Without a
 * list it draws an idle pattern: glyphs at quarter marks picked by IntPref.mFirstHourOfDay and
 * small dots at the remaining inner marks. With a list it shades quarter zones light or dark by
 * that same preference, then draws each TimerRecord overlapping the time window as a colored bar,
 * scaled so 86400 units span the width. All drawing sits between a save and a restore that also
 * apply the current alpha.
 */
package net.dalmevia.android.utils.widgets;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import java.util.List;

import net.dalmevia.android.clockworktomato.db.TimerRecord;
import net.dalmevia.android.clockworktomato.profiles.ProfilePrefs.IntPref;

/**
 * A drawable which displays a 24-hour timeline. Optionally provide a list of {@link TimerRecord}s, and it
 * will plot those events on the timeline. If no events are provided, it displays a cute idle state.
 */
public final class TimelineDrawable extends Drawable {

	private static final int idleColor = 0xFFC0C0C0;
	private static final int emptyColor = 0xFFC0C0C0;
	private static final int lightColor = 0x99F9F9F9;
	private static final int darkColor = 0x99D9D9D9;

	private final List<TimerRecord> events;
	private final Paint paint;
	private final RectF rect;
	private final Path path;
	private int alpha = 255;
	/**
	 * Bounds of the time window used to filter and place events; both stay 0 when the one-argument
	 * constructor is used.
	 */
	private long windowStart;
	private long windowEnd;

	/** Displays the given events, or the "idle" state of this timeline if events is null. */
	public TimelineDrawable(List<TimerRecord> events) {
		this.events = events;
		this.paint = new Paint();
		this.paint.setAntiAlias(true);
		this.paint.setStyle(Style.FILL);
		this.rect = new RectF();
		this.path = new Path();
	}

	/** Display events in the provided time window. */
	public TimelineDrawable(List<TimerRecord> events, long minEndTime, long maxStartTime) {
		this(events);
		// minEndTime becomes the window start and maxStartTime its end.
		this.windowStart = minEndTime;
		this.windowEnd = maxStartTime;
	}

	@Override
	public final void draw(Canvas canvas) {
		// Each shape below sets a full color, which replaces the paint's alpha, so transparency
		// below 255 is applied through an offscreen layer instead.
		final int saveCount = this.alpha < 255
				? canvas.saveLayerAlpha(null, this.alpha, Canvas.ALL_SAVE_FLAG) : canvas.save();
		if (this.events == null) {
			final int w = getBounds().width();
			final int h = getBounds().height();
			for (int i = 0; i < 5; i++) {
				// Which of the five marks (i = 0..4, at i/4 of the width) gets this glyph depends
				// on mFirstHourOfDay; e.g. a value of 3 gives i = 0 and i = 4.
				boolean isMidnight = ((IntPref.mFirstHourOfDay.value + i - 3) % 4) == 0;
				if (isMidnight) {
					// The h-wide glyph is centered on its mark, then clamped inside the bounds;
					// with w 400 and h 40, i = 0 gives -20, clamped to 0, and i = 4 gives 380,
					// clamped to 360.
					float lpos = (float) i / 4 * w - h / 2;
					if (lpos < 0) {
						lpos = 0;
					}
					if (lpos + h > w) {
						lpos = w - h;
					}
					this.paint.setColor(idleColor);
					float dx = h / 5;
					float dy = dx;
					// An oval inset by h/5 on each side, e.g. 8..32 for h 40, drawn under the star
					// path.
					this.rect.set(dx, dy, h - dx, h - dy);
					this.rect.offset(lpos, 0);
					canvas.drawOval(this.rect, this.paint);
					// Sixteen steps alternate between radius h/4 on even steps and h/2 on odd
					// ones, giving an eight-pointed star around (h/2, h/2).
					int count = 8 * 2;
					float xc, yc, r;
					xc = yc = h / 2;
					r = h / 4;
					this.path.rewind();
					this.path.moveTo(xc, yc);
					for (int inc = 0; inc <= count; inc++) {
						double theta = 2 * Math.PI * inc / count;
						float st = (float) Math.sin(theta);
						float ct = (float) Math.cos(theta);
						float rr = inc % 2 < 0.1f ? r : yc;
						float px = ct * rr;
						float py = st * rr;
						this.path.lineTo(xc + px, yc + py);
					}
					this.path.close();

					this.paint.setColor(idleColor);
					this.path.offset(lpos, 0);
					canvas.drawPath(this.path, this.paint);
				}

				boolean isMidday = ((IntPref.mFirstHourOfDay.value + i - 1) % 4) == 0;
				if (isMidday) {
					float lpos = (float) i / 4 * w - h / 2;
					if (lpos < 0) {
						lpos = 0;
					}
					if (lpos + h > w) {
						lpos = w - h;
					}
					this.paint.setColor(idleColor);
					this.rect.set(0, 0, h, h);
					this.path.reset();
					// Builds a crescent: a 225-degree arc of the h-by-h circle, then an arc back
					// along the same circle shifted up and left by h/4, closed into one shape.
					this.path.addArc(this.rect, -75.0f, 225.0f);
					this.rect.offset(-h / 4, -h / 4);
					this.path.arcTo(this.rect, 115.0f, -135f);
					this.path.close();
					this.path.offset(lpos, 0);
					canvas.drawPath(this.path, this.paint);
				}

				// Inner marks without a glyph get a dot of radius 2 at mid-height.
				if (!(isMidnight || isMidday) && i > 0 && i < 4) {
					this.paint.setColor(idleColor);
					canvas.drawCircle((int) ((float) i / 4 * w), h / 2.0f, 2.0f, this.paint);
				}

			}

		} else { // have a list of events to plot

			final int w = getBounds().width();
			final int h = getBounds().height();

			// Zones fill the middle half of the height, from h/4 to h - h/4; e.g. h 40 gives
			// 10..30, while event bars still use the full height.
			final int margin = h / 4;
			final int bottom = getBounds().height() - margin;

			// draw background zones
			switch (IntPref.mFirstHourOfDay.value) {
			case 1:
				this.paint.setColor(darkColor);
				this.rect.set(0, margin, w, bottom);
				canvas.drawRect(this.rect, this.paint);
				this.paint.setColor(lightColor);
				this.rect.set(w / 4, margin, w * 3 / 4, bottom);
				canvas.drawRect(this.rect, this.paint);
				break;
			case 2:
				this.paint.setColor(darkColor);
				this.rect.set(w / 2, margin, w, bottom);
				canvas.drawRect(this.rect, this.paint);
				this.paint.setColor(lightColor);
				this.rect.set(0, margin, w / 2, bottom);
				canvas.drawRect(this.rect, this.paint);
				break;
			case 3:
				this.paint.setColor(lightColor);
				this.rect.set(0, margin, w, bottom);
				canvas.drawRect(this.rect, this.paint);
				this.paint.setColor(darkColor);
				this.rect.set(w / 4, margin, w * 3 / 4, bottom);
				canvas.drawRect(this.rect, this.paint);
				break;
			case 4:
				this.paint.setColor(darkColor);
				this.rect.set(0, margin, w / 2, bottom);
				canvas.drawRect(this.rect, this.paint);
				this.paint.setColor(lightColor);
				this.rect.set(w / 2, margin, w, bottom);
				canvas.drawRect(this.rect, this.paint);
				break;
			}

			// draw timeline events
			for (TimerRecord event : this.events) {
				long start = event.startTime;
				long end = event.endTime;
				// Times are offset from windowStart and clamped to 0..86400, which maps to 0..w;
				// e.g. with window start 0, an event from 21600 to 43200 spans w/4 to w/2.
				if (start <= this.windowEnd && end >= this.windowStart) {
					float x1 = start - this.windowStart;
					float x2 = end - this.windowStart;
					if (x1 < 0) {
						x1 = 0;
					}
					if (x2 > 86400) {
						x2 = 86400;
					}
					x1 = x1 / 86400 * w;
					x2 = x2 / 86400 * w;
					// Bars narrower than 2 pixels are widened to 2 so short events still show.
					if (x2 - x1 < 2) { // ensure a minimal visible width
						x2 = x1 + 2;
					}

					this.paint.setColor(event.color);
					this.rect.set(x1, 0, x2, h);
					canvas.drawRect(this.rect, this.paint);
				}
			}
		}
		// Restoring to the saved count also composites the alpha layer when one was opened.
		canvas.restoreToCount(saveCount);
	}

	@Override
	public final int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public final void setAlpha(int alpha) {
		this.alpha = alpha;
		// The stored alpha drives the layer in draw, since the paint alpha is replaced by each
		// setColor there.
		this.paint.setAlpha(alpha);
	}

	@Override
	public final void setColorFilter(ColorFilter cf) {
		this.paint.setColorFilter(cf);
	}

}
