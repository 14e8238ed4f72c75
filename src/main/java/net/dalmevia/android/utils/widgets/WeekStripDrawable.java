/*
 * Draws one column per day, each a seventh of the width, starting at the day of the stored time
 * and stepping forward a day at a time until the week of year or the month changes. Each column's
 * slot comes from its weekday relative to the calendar's first day of week, and Saturdays and
 * Sundays get a darker gray.
 */
package net.dalmevia.android.utils.widgets;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import java.util.Calendar;

import net.dalmevia.android.clockworktomato.timeutil.DateUtils;

/** Draws week strip with weekends having a highlight. */
public final class WeekStripDrawable extends Drawable {

	private final Paint paint;
	private final RectF rect;
	private final Calendar calendar = DateUtils.newCalendar();
	private long time;

	public WeekStripDrawable(long testTime) {
		this.time = testTime;
		this.paint = new Paint();
		this.paint.setAntiAlias(true);
		this.paint.setStyle(Style.FILL);
		this.rect = new RectF();
	}

	@Override
	public final void draw(Canvas canvas) {
		int w = getBounds().width();
		int h = getBounds().height();
		// Integer division fixes the column width, e.g. width 100 gives 14-pixel columns covering
		// x 0..98.
		int dwidth = w / 7;

		calendar.setTimeInMillis(time);
		// Column index is the weekday's offset from the first day of week; e.g. with Monday first
		// (2), a Saturday (7) lands at (7 - 2 + 7) % 7 = 5.
		int startDayNumber = calendar.getFirstDayOfWeek();
		int startMonth = calendar.get(Calendar.MONTH);
		int startWeek = calendar.get(Calendar.WEEK_OF_YEAR);
		// The paint alpha is read once because setColor replaces it, and it is reapplied after
		// every color change.
		int alpha = this.paint.getAlpha();
		boolean inSameWeek = true;
		while (inSameWeek) {
			int dayNumber = calendar.get(Calendar.DAY_OF_WEEK);
			int index = (dayNumber - startDayNumber + 7) % 7;
			this.rect.set(index * dwidth, 0, (index + 1) * dwidth, h - 1);
			boolean isWeekend = dayNumber == Calendar.SUNDAY || dayNumber == Calendar.SATURDAY;
			this.paint.setColor(isWeekend ? 0xFFe0e0e0 : 0xFFf0f0f0);
			this.paint.setAlpha(alpha);
			canvas.drawRect(this.rect, this.paint);
			this.calendar.add(Calendar.DAY_OF_YEAR, 1);
			// The loop stops at the first day in a new week or new month, so days before the
			// stored time are not drawn, and a week crossing into a new month is drawn only up to
			// its month's last day.
			inSameWeek = startWeek == calendar.get(Calendar.WEEK_OF_YEAR) && startMonth == calendar.get(Calendar.MONTH);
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
