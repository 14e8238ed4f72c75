/*
 * Draws one week of work sessions as a chart: a header with the year and week, an hour scale
 * shifted by the configured day start, one row (landscape) or column (portrait) per day with a bar
 * for each session, and per-day and per-week counts and durations. onDraw picks the layout from
 * the orientation captured in onSizeChanged. Every layout coordinate is a number in a fixed
 * reference frame that scaleWidth and scaleHeight map to the real size. For each day, the bar
 * painters query the session store for a 24-hour window and add to shared counter fields, which
 * the layout methods zero before the day loop and read inside and after it. setStartDay sets the
 * first day drawn.
 */
package net.dalmevia.android.clockworktomato.widgets;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;

import java.util.Calendar;

import net.dalmevia.android.clockworktomato.AppData;
import net.dalmevia.android.clockworktomato.R;
import net.dalmevia.android.clockworktomato.data.Session;
import net.dalmevia.android.clockworktomato.data.SessionStore;
import net.dalmevia.utils.DateFormatter;
import net.dalmevia.utils.DateFormatterFactory;

public class StatsView extends View {

	// ===========================================================
	// Constants
	// ===========================================================
	
	private static final int    SUMMARY_Y_L       = 130;
	/**
	 * Landscape positions in the 1920x1128 reference frame; day rows sit 128 units apart, starting
	 * at the DAYNAME and DAYNUMBER y values.
	 */
	private static final int    DAYPLOT_Y_L       = 168;
	private static final int    DAYPLOT_B_L       = 1057;
	private static final int    POMODORO_Y_L      = 1084;
	private static final int    DAYNAME_X_L       = 152;
	private static final int    DAYNAME_Y_L       = 192;
	private static final int    DAYNUMBER_X_L     = 66;
	private static final int    DAYNUMBER_Y_L     = 200;	

	/**
	 * Portrait positions in the 1200x1848 reference frame; day columns sit 162 units apart,
	 * starting at the DAYNAME and DAYNUMBER x values.
	 */
	private static final int    SUMMARY_Y_P       = 65;
	private static final int    DAYPLOT_Y_P       = 450;
	private static final int    DAYPLOT_B_P       = 1816;
	private static final int    POMODORO_Y_P      = 380;
	private static final int    DURATION_Y_P      = 417;
	private static final int    DAYNAME_X_P       = 100;
	private static final int    DAYNAME_Y_P       = 330;
	private static final int    DAYNUMBER_X_P     = 80;
	private static final int    DAYNUMBER_Y_P     = 302;
	
	/**
	 * Size at which drawFittedText first measures a string before rescaling it to fit its box.
	 */
	private static final float BOXNUMBER_TEXT_SIZE = 100.0f;

	private static final int    LABEL_COLOR       = 0xFF777777;
	/**
	 * White with zero alpha, the far end of the midnight gradients, so the highlight fades out
	 * across the hour band.
	 */
	private static final int    TRANSPARENT_WHITE = 0x00FFFFFF;
	
	// ===========================================================
	// Fields
	// ===========================================================

	private boolean hidden;
	/**
	 * Set from the device configuration on each size change; it picks the layout in onDraw and the
	 * reference frame in the scale helpers.
	 */
	private boolean portrait;
	
	private int width;
	private int height;

	private Paint paint;
	private Path path;
	private Rect textBounds;
	
	private Shader shader;

	private Typeface normalTypeface;
	private Typeface boldTypeface;
	
	/**
	 * Position of the last fitted text; callers read textX and textY right after drawFittedText to
	 * line up later text with it.
	 */
	private float textSize;
	private float textX;
	private float textY;

	private Calendar weekStart;

	private StringBuilder builder;
	
	/**
	 * Running totals that the bar painters increment while a layout method walks the week; the
	 * layout zeroes the week totals before its loop and the day totals at the start of each day.
	 */
	private int pomodoroCount;
	private int dayPomodoros;
	
	private int totalDuration;
	private int dayDuration;
	
	private Context context;
	private Resources resources;

	/**
	 * Produces the day-name label drawn above or beside each day.
	 */
	private DateFormatter dateFormatter = DateFormatterFactory.create();
	
	// ===========================================================
	// Constructors
	// ===========================================================

	public StatsView(Context context) {
		this(context, null);
	}
	
	public StatsView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}	

	public StatsView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		this.context = context;
		resources = context.getResources();
		
		// Placeholders until the first onSizeChanged supplies the real size and orientation.
		portrait = true;
		width = 100;
		height = 100;
		paint = new Paint();
		path = new Path();
		textBounds = new Rect();
		normalTypeface = Typeface.defaultFromStyle(Typeface.NORMAL);
		boldTypeface = Typeface.defaultFromStyle(Typeface.BOLD);
		textSize = 0.0f;
		textX = textY = 0.0f;
		builder = new StringBuilder();
		
		pomodoroCount = 0;
		dayPomodoros = 0;
		totalDuration = 0;
		dayDuration = 0;
		
		initialize();
	}
	
	private void initialize() {
		prepare();

		weekStart = Calendar.getInstance();
		
		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeWidth(1.0f);
		paint.setAntiAlias(true);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = MeasureSpec.getSize(widthMeasureSpec);
		int h = MeasureSpec.getSize(heightMeasureSpec);
		
		setMeasuredDimension(w, h);
	}
	
	@Override
	protected void onSizeChanged (int w, int h, int oldw, int oldh) {
		width = w;
		height = h;
		// Orientation comes from the configuration, not from comparing w with h, so a square view
		// still follows the device.
		portrait = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
		super.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (!hidden) {
			if (portrait) {
				drawPortrait(canvas);
			} else {
				drawLandscape(canvas);
			}
		}
	}

	@Override
	public Parcelable onSaveInstanceState() {
		Bundle bundle = new Bundle();
		// Only the superclass state is carried, wrapped in a Bundle under this key;
		// onRestoreInstanceState unwraps the same key.
		bundle.putParcelable("instanceState", super.onSaveInstanceState());
		return bundle;
	}

	@Override
	public void onRestoreInstanceState(Parcelable state) {
		if (state instanceof Bundle) {
			Bundle bundle = (Bundle) state;
			super.onRestoreInstanceState(bundle.getParcelable("instanceState"));
		} else {
			super.onRestoreInstanceState(state);
		}
	}

	private void prepare() {
	}

	// shrinks text sizes on larger screens (up to 30% at 1920 px)
	private float scaleText(float val) {
		// The larger of height (portrait) or width (landscape) is clamped to 800..1920. Example:
		// 1360 gives 1 + 560*0.3/1120 = 1.15, so val is divided by 1.15; at 1920 or more the
		// divisor is about 1.3, and below 800 it is 1.
		int base = Math.max(portrait ? height : width, 800);
		base = Math.min(base, 1920);
		return  val / (1.0f + (float)(base-800)*0.29999995f/(1920.0f-800.0f));
	}
	
	private float scaleWidth(float x) {
		// Maps a reference x to pixels: 1200 units wide in portrait, 1920 in landscape. Example: a
		// 600 px portrait view turns 100 into 50.
		return width*x / (portrait ? 1200.0f : 1920.0f);
	}
	
	private float scaleHeight(float y) {
		return height*y / (portrait ? 1848.0f : 1128.0f);
	}
	
	// draws text scaled to fit into the given box; stores the resulting position in textX/textY
	private void drawFittedText(Canvas canvas, float x, float y, float scaleX, float scaleY, boolean centerX, boolean centerY, String text) {
		
		paint.setTextSize(BOXNUMBER_TEXT_SIZE);
		paint.getTextBounds(text, 0, text.length(), textBounds);
		
		// The smaller of the two ratios wins, so the text fits both ways. Example: bounds 200x50
		// at size 100 in a 100x40 box give ratioX 0.5 and ratioY 0.8, so the size becomes 50.
		float ratioX = scaleX / (float)textBounds.width();
		float ratioY = scaleY / (float)textBounds.height();
		float ratio = Math.min(ratioX, ratioY);
		
		textSize = BOXNUMBER_TEXT_SIZE * ratio;
		paint.setTextSize(textSize);
		paint.setTextAlign(Paint.Align.LEFT);

		textX = x;
		textY = y;
		// Centering uses the measured bounds times the ratio, so x is the horizontal middle and y
		// the vertical middle of the scaled text.
		if (centerX) {
			textX -= 0.5f*ratio*textBounds.width();
		}
		if (centerY) {
			textY += 0.5f*ratio*textBounds.height();
		}
		
		canvas.drawText(text, textX, textY, paint);
	}
	
	private void drawLandscape(Canvas canvas) {

		String text;
		float leftX, rightX, topY, bottomY;
		Calendar currentDay;
		
		// week header
		paint.setColor(Color.WHITE);
		paint.setTypeface(boldTypeface);

		text = String.valueOf(weekStart.get(Calendar.YEAR)) +
			" - " +
			resources.getString(R.string.stats_Week) +
			" " +
			weekStart.get(Calendar.WEEK_OF_YEAR);
		
		// The header is fitted into half the view width, centered on the middle of the view.
		drawFittedText(canvas, width*0.5f, scaleHeight(44f), width*0.5f, scaleHeight(42f), true, true, text);
		paint.setTypeface(normalTypeface);	

		float fontSize = 28f;
		float fontSizeS = scaleText(scaleHeight(fontSize));
		drawFittedText(canvas, scaleWidth(110f), scaleHeight((float)POMODORO_Y_L), (float)width, fontSizeS, true, true, resources.getString(R.string.stats_PomodorosAbbreviated));
		// The abbreviation's final position becomes the column anchor for the daily counts drawn
		// later in the day loop.
		float pomodoroX = textX;
		float pomodoroY = textY;
		
		paint.setColor(LABEL_COLOR);
		drawFittedText(canvas, scaleWidth(187f), pomodoroY, (float)width, fontSizeS, true, false, resources.getString(R.string.stats_TotalDurationAbbreviated));
		float durationX = textX;
		
		path.reset();			
		paint.setColor(Color.WHITE);
		
		// The day start moves in 6-hour steps: index 1 gives 0, 2 gives 6, 3 gives 12 and 4 gives
		// 18.
		int hDS = (AppData.dayStartIndex - 1)*6;
		text = (hDS < 10 ? "0" : "") + hDS;
		fontSizeS = scaleText(scaleHeight(30f));
		// The textX this call leaves is the anchor the hour labels below step right from.
		drawFittedText(canvas, scaleWidth(342f), pomodoroY, fontSizeS, 500.0f, true, false, text);

		// time scale 0 hours		
		leftX = scaleWidth(311f);
		rightX = scaleWidth(375f);
		topY = scaleHeight((float)DAYPLOT_Y_L);
		bottomY = scaleHeight((float)DAYPLOT_B_L);
		paint.setAlpha(12);
		canvas.drawRect(leftX, topY, rightX, bottomY, paint);
		
		// time scaler 0:00
		if (AppData.dayStartIndex == 1) {
			shader = new LinearGradient(leftX, topY, rightX, topY, Color.WHITE, TRANSPARENT_WHITE, Shader.TileMode.CLAMP);
			paint.setShader(shader);
			paint.setAlpha(22);
			canvas.drawRect(leftX, topY, rightX, bottomY, paint);			
			paint.setShader(null);
			paint.setAlpha(12);
		}
		
		// time scale 1-23 hours
		for (int i=1; i<24; i++) {
			
			// draw hour label
			if (i % 2 == 0) {
				paint.setColor(Color.WHITE);
			} else {
				paint.setColor(LABEL_COLOR);
			}
			
			// Wraps past 24. Example: with hDS 18, i = 6 gives hour 0, which then gets the
			// midnight highlight.
			int hD = (hDS + i) % 24;
			text = (hD < 10 ? "0" : "") + hD;
			// Each label is shifted 65 units per hour from the first label's left edge, on the
			// baseline of the abbreviation header.
			canvas.drawText(text, scaleWidth(65f*i) + textX, pomodoroY, paint);

			// draw scale line
			leftX = scaleWidth(311f + 65f*i);
			rightX = scaleWidth(311f + 65f*(i + 1.0f));
			paint.setAlpha(12);
			canvas.drawRect(leftX, topY, rightX, bottomY, paint);
			
			// time scaler 0:00
			if (hD == 0) {
				float rightXD = scaleWidth(311f + 65f*(i + 0.35f));
				shader = new LinearGradient(leftX, topY, rightXD, topY, Color.WHITE, TRANSPARENT_WHITE, Shader.TileMode.CLAMP);
				paint.setShader(shader);
				paint.setAlpha(22);				
				canvas.drawRect(leftX, topY, rightXD, bottomY, paint);
				paint.setShader(null);
				paint.setAlpha(12);
			}
		}
		paint.setColor(Color.WHITE);
		
		// plot sessions
		pomodoroCount = 0;
		totalDuration = 0;
		// Cloned so that stepping through the days leaves weekStart unchanged for the next draw.
		currentDay = (Calendar)weekStart.clone();	
		for (int i=0; i<7; i++) {
			dayPomodoros = 0;
			dayDuration = 0;
			
			paint.setColor(LABEL_COLOR);
			text = dateFormatter.format(currentDay);
			
			// day name label
			drawFittedText(canvas, scaleWidth((float)DAYNAME_X_L), scaleHeight((float)DAYNAME_Y_L + 128f*i), scaleWidth(110f), scaleHeight(44f), false, true, text);
			
			paint.setTypeface(boldTypeface);
			paint.setColor(Color.WHITE);
			int day = currentDay.get(Calendar.DAY_OF_MONTH);
			text = (day < 10 ? "0" : "") + day;
			
			// day number label
			drawFittedText(canvas, scaleWidth((float)DAYNUMBER_X_L), scaleHeight((float)DAYNUMBER_Y_L + 128f*i), scaleWidth(120f), scaleHeight(50f), false, true, text);
			
			paint.setTypeface(normalTypeface);	
			paint.setColor(Color.BLACK);							
			
			// day/week separator
			float leftXS = scaleWidth(100f);
			float rightXS = scaleWidth(1870f);
			float topYS = scaleHeight(289f + 128f*i);
			canvas.drawLine(leftXS, topYS, rightXS, topYS, paint);

			// day sessions
			paint.setColor(Color.WHITE);
			leftX = scaleWidth(311f);
			rightX = scaleWidth(1870f);
			// The bar band for day i spans 192 + 128i to 264 + 128i in reference units, under the
			// day-name row.
			topY = scaleHeight((float)DAYNAME_Y_L + 128f*i);
			bottomY = scaleHeight(264f + 128f*i);
			drawSessionBars(canvas, currentDay, leftX, topY, rightX, bottomY);
			
			// week summary count
			paint.setColor(Color.WHITE);
			topY = scaleHeight(278f + 128f*i);
			fontSizeS = scaleText(scaleHeight(fontSize));
			// Counts and durations are written only for days with a session starting inside their
			// window, so empty days stay blank.
			if (dayPomodoros > 0) {
				drawFittedText(canvas, pomodoroX, topY, (float)width, fontSizeS, false, false, String.valueOf(dayPomodoros));
			}
			
			// week summary duration
			paint.setColor(LABEL_COLOR);
			if (dayPomodoros > 0) {
				drawFittedText(canvas, durationX, topY, (float)width, fontSizeS, false, false, formatDuration(dayDuration));
			}
			
			currentDay.add(Calendar.DAY_OF_YEAR, 1);
		}

		// total summary
		paint.setTextAlign(Paint.Align.CENTER);
		// pomodoroCount now holds the whole week, summed by the bar painters across all seven
		// days.
		if (pomodoroCount > 0) {			
			String summary;
			summary = resources.getString(R.string.stats_Pomodoros) + ": " + pomodoroCount + "       "; 
			summary += resources.getString(R.string.stats_TotalDuration) + ": " + formatDuration(totalDuration);
			fontSize = 46;
			fontSizeS = scaleText(scaleHeight(fontSize));
			drawFittedText(canvas, width*0.5f, scaleHeight((float)SUMMARY_Y_L), width/2, fontSizeS, true, false, summary);
		}
	}
	
	private void drawPortrait(Canvas canvas) {

		Calendar currentDay;
		String text;
		float leftX, rightX, topY, bottomY;
		
		// week header		
		paint.setColor(Color.WHITE);
		paint.setTypeface(boldTypeface);
		
		// Portrait splits the header into two lines, the year and then the week number, each
		// fitted into a 500-wide box.
		text = String.valueOf(weekStart.get(Calendar.YEAR));
		drawFittedText(canvas, width*0.5f, scaleHeight((float)SUMMARY_Y_P), 500f, scaleHeight(42f), true, true, text);
		
		text = resources.getString(R.string.stats_Week) + " " + weekStart.get(Calendar.WEEK_OF_YEAR);
		drawFittedText(canvas, width*0.5f, scaleHeight((float)SUMMARY_Y_P + 65f), 500f, scaleHeight(42f), true, true, text);
		paint.setTypeface(normalTypeface);
		
		float fontSize = 28f;
		float fontSizeS = scaleText(scaleHeight(fontSize));
		
		drawFittedText(canvas, scaleWidth(25f), scaleHeight((float)POMODORO_Y_P), (float)width, fontSizeS, true, true, resources.getString(R.string.stats_PomodorosAbbreviated));
		// Kept so each day's count and duration line up with these two row labels.
		float pomodoroY = textY;
		
		paint.setColor(LABEL_COLOR);
		drawFittedText(canvas, scaleWidth(25f), scaleHeight((float)DURATION_Y_P), (float)width, fontSizeS, true, true, resources.getString(R.string.stats_TotalDurationAbbreviated));
		float durationY = textY;
		
		path.reset();
		paint.setColor(Color.WHITE);

		int hDS = (AppData.dayStartIndex - 1)*6;
		text = (hDS < 10 ? "0" : "") + hDS;
		fontSizeS = scaleText(scaleHeight(30f));
		drawFittedText(canvas, scaleWidth(25f), scaleHeight(488f), fontSizeS, 500.0f, true, false, text);
		
		// 24 hours of 57 units starting at 448 end at 448 + 1368 = 1816, the same bottom as
		// DAYPLOT_B_P.
		float hourHeight = 57.0f;
		
		// time scale 0 hours
		leftX = scaleWidth(54f);
		rightX = scaleWidth(1177f);
		topY = scaleHeight(448f);
		bottomY = scaleHeight(448f + hourHeight);
		paint.setAlpha(12);
		canvas.drawRect(leftX, topY, rightX, bottomY, paint);
		
		// time scaler 0:00
		if (AppData.dayStartIndex == 1) {
			float bottomYD = scaleHeight(448f + hourHeight*0.35f);			
			shader = new LinearGradient(leftX, topY, leftX, bottomYD, Color.WHITE, TRANSPARENT_WHITE, Shader.TileMode.CLAMP);
			paint.setShader(shader);
			paint.setAlpha(22);
			canvas.drawRect(leftX, topY, rightX, bottomYD, paint);			
			paint.setShader(null);
			paint.setAlpha(12);
		}
		
		// time scale 1-23 hours
		for (int i=1; i<24; i++) {
			
			// draw hour label
			if (i % 2 == 0) {
				paint.setColor(Color.WHITE);
			} else {
				paint.setColor(LABEL_COLOR);
			}
			int hD = (hDS + i) % 24;
			text = (hD < 10 ? "0" : "") + hD;
			// All hour labels share textX left by the day-start label, forming a column down the
			// left edge.
			canvas.drawText(text, textX, scaleHeight(hourHeight*i + 488f), paint);
		
			// draw scale line
			topY = scaleHeight(448f + hourHeight*i);
			bottomY = scaleHeight(448f + hourHeight*(1.0f + i));
			paint.setAlpha(12);
			canvas.drawRect(leftX, topY, rightX, bottomY, paint);
			
			// time scaler 0:00
			if (hD == 0) {
				float bottomYD = scaleHeight(448f + hourHeight*(0.35f + i));				
				shader = new LinearGradient(leftX, topY, leftX, bottomYD, Color.WHITE, TRANSPARENT_WHITE, Shader.TileMode.CLAMP);
				paint.setShader(shader);
				paint.setAlpha(22);	
				canvas.drawRect(leftX, topY, rightX, bottomYD, paint);
				paint.setShader(null);
				paint.setAlpha(12);
			}
		}
		paint.setColor(Color.WHITE);

		// plot sessions
		pomodoroCount = 0;
		totalDuration = 0;
		currentDay = (Calendar)weekStart.clone();
		
		for (int i=0; i<7; i++) {
			dayPomodoros = 0;
			dayDuration = 0;
			
			paint.setColor(LABEL_COLOR);
			text = dateFormatter.format(currentDay);

			// day name label
			drawFittedText(canvas, scaleWidth((float)DAYNAME_X_P + 162f*i), scaleHeight((float)DAYNAME_Y_P), scaleWidth(110f), scaleHeight(44f), false, true, text);
			
			paint.setTypeface(boldTypeface);
			paint.setColor(Color.WHITE);
			int day = currentDay.get(Calendar.DAY_OF_MONTH);
			text = (day < 10 ? "0" : "") + day;
			
			// day number label
			drawFittedText(canvas, scaleWidth((float)DAYNUMBER_X_P + 162f*i), scaleHeight((float)DAYNUMBER_Y_P), scaleWidth(120f), scaleHeight(50f), false, true, text);
			paint.setTypeface(normalTypeface);	
			// Black separator line along each column's left edge, from the day-number row to the
			// plot bottom.
			paint.setColor(Color.BLACK);
			
			// day/week separator
			canvas.drawLine(scaleWidth(54f + 162f*i), scaleHeight((float)DAYNUMBER_Y_P), scaleWidth(55f + 162f*i), scaleHeight((float)DAYPLOT_B_P), paint);
			
			// day sessions
			paint.setColor(Color.WHITE);
			// Day i's bars fill 86 + 162i to 183 + 162i in reference units.
			leftX = scaleWidth(86f + 162f*i);
			rightX = scaleWidth(183f + 162f*i);
			topY = scaleHeight((float)DAYPLOT_Y_P);
			bottomY = scaleHeight((float)DAYPLOT_B_P);
			drawSessions(canvas, currentDay, leftX, topY, rightX, bottomY);			
			
			// week summary count
			paint.setColor(Color.WHITE);
			fontSizeS = scaleText(scaleHeight(28f));
			if (dayPomodoros > 0) {
				drawFittedText(canvas, scaleWidth(100f + 162f*i), pomodoroY, (float)width, fontSizeS, false, false, String.valueOf(dayPomodoros));
			}

			// week summary duration			
			paint.setColor(LABEL_COLOR);
			if (dayPomodoros > 0) {
				drawFittedText(canvas, scaleWidth(134f + 162f*i), durationY, (float)width, fontSizeS, true, false, formatDuration(dayDuration));
			}			
			currentDay.add(Calendar.DAY_OF_YEAR, 1);			
		}		
		if (pomodoroCount > 0) {			
			String summary;
			summary = resources.getString(R.string.stats_Pomodoros) + ": " + pomodoroCount + "       "; 
			summary += resources.getString(R.string.stats_TotalDuration) + ": " + formatDuration(totalDuration);
			fontSize = 44;
			fontSizeS = scaleText(scaleHeight(fontSize));
			drawFittedText(canvas, width*0.5f, scaleHeight(216f), width, fontSizeS, true, false, summary);
		}
	}
	
	// horizontal session bars of one day (landscape)
	private void drawSessionBars(Canvas canvas, Calendar currentDay, float left, float top, float right, float bottom) {	
		float scale;
		long startTimestamp;
		long endTimestamp;

		// The day window starts at currentDay's midnight plus the day-start offset, in seconds. It is
		// 86400 s long, with the end inclusive. Example: index 3 adds 43200 s.
		startTimestamp = dayStartSeconds(currentDay) + (AppData.dayStartIndex - 1)*6*3600 ;
		endTimestamp = startTimestamp + 24*3600-1;
		// Pixels per second across the band. Example: a 1560 px band gives 1560/86400, about 0.018
		// px per second.
		scale = (right-left)/(float)(24f*3600f);
		if (context == null) {
			return;
		}
		// The store is opened before the query and closed in the finally block, together with the
		// cursor, even if drawing throws.
		SessionStore store = AppData.getSessionStore();
		store.open();
		Cursor sessions = null;
		try {
		sessions = store.querySessions(startTimestamp, endTimestamp);

		long barStart;
		long barStop;

		paint.setColor(Color.WHITE);
		if (sessions != null) {
			sessions.moveToFirst();
			while (!sessions.isAfterLast()) {
				// Times are read as ints and widened to seconds, the same unit as the window
				// bounds.
				barStart = (long)sessions.getInt(sessions.getColumnIndex("starttime"));
				barStop = (long)sessions.getInt(sessions.getColumnIndex("endtime"));
				// A session that began before the window is clipped to its start and not counted,
				// since the day before counts it; one running past the end is counted in full but
				// drawn only to the window end.
				if (barStart < startTimestamp) {
					barStart = startTimestamp;
				} else {
					pomodoroCount++;
					dayPomodoros++;
					totalDuration += barStop-barStart;
					dayDuration += barStop-barStart;
				}
				if (barStop > endTimestamp) {
					barStop = endTimestamp;
				}
				
				float l = left + scale*(float)(barStart-startTimestamp);
				float r = left + scale*(float)(barStop-startTimestamp);				
				// Bars narrower than one pixel are widened to one, so very short sessions stay
				// visible.
				if (r-l < 1.0f) {
					r = l + 1.0f;
				}
				canvas.drawRect(l, top, r, bottom, paint);
				sessions.moveToNext();
			}
		}
		} finally {
			if (sessions != null) {
				sessions.close();
			}
			store.close();
		}
	}

	// vertical session bars of one day (portrait)
	private void drawSessions(Canvas canvas, Calendar currentDay, float left, float top, float right, float bottom) {	
		float scale;
		long startTimestamp;
		long endTimestamp;

		// Same window as the landscape painter: local midnight of the day plus the day-start
		// offset, covering 86400 seconds with the end inclusive.
		startTimestamp = dayStartSeconds(currentDay) + (AppData.dayStartIndex - 1)*6*3600 ;
		endTimestamp = startTimestamp + 24*3600 - 1;
		scale = (bottom-top)/(float)(24f*3600f);
		
		SessionStore store = AppData.getSessionStore();
		
		// One Session instance is refilled by readSession for each row instead of being created
		// per row.
		Session session = new Session();
		
		long barStart;
		long barStop;

		paint.setColor(Color.WHITE);

		store.open();
		Cursor c = null;
		try {
		c = store.querySessions(startTimestamp, endTimestamp);
		if (c != null) {

			c.moveToFirst();
			while (!c.isAfterLast()) {
				
				store.readSession(c, session);
				barStart = session.getStartTime();
				barStop = session.getEndTime();

				// Same counting and clipping rule as drawSessionBars, applied along the vertical
				// axis.
				if (barStart < startTimestamp) {
					barStart = startTimestamp;
				} else {
					pomodoroCount++;
					dayPomodoros++;
					totalDuration += barStop-barStart;
					dayDuration += barStop-barStart;
				}
				if (barStop > endTimestamp) {
					barStop = endTimestamp;
				}
				
				float t = top + scale*(float)(barStart-startTimestamp);
				float b = top + scale*(float)(barStop-startTimestamp);	
				
				// Sub-pixel bars are stretched to one pixel tall so short sessions still show.
				if (b-t < 1.0f) {
					b = t + 1.0f;
				}
				canvas.drawRect(left, t, right, b, paint);
				c.moveToNext();
			}
		}
		} finally {
			if (c != null) {
				c.close();
			}
			store.close();
		}
	}

	// start of the calendar day of the given date, in seconds
	private static long dayStartSeconds(Calendar date) {
		// Clearing the time fields on a clone leaves the caller's date untouched.
		Calendar midnight = (Calendar)date.clone();
		midnight.set(Calendar.HOUR_OF_DAY, 0);
		midnight.set(Calendar.MINUTE, 0);
		midnight.set(Calendar.SECOND, 0);
		midnight.set(Calendar.MILLISECOND, 0);
		// Epoch milliseconds are cut to whole seconds to match the session time units.
		return midnight.getTimeInMillis() / 1000;
	}
	
	public String formatDuration(long duration) {
		int hours, minutes, seconds;
		
		// Example: 3725 seconds gives 1 hour, then 125 left, 2 minutes and 5 seconds, formatted as
		// 1:02:05; 65 seconds gives 01:05 without an hour part.
		hours = (int)(duration / 3600);
		duration -= hours * 3600;
		minutes = (int)(duration / 60);
		seconds = (int)(duration % 60);
		
		// The shared builder is reset on each call, so the returned string is built fresh every
		// time.
		builder.setLength(0);
		if (hours > 0) {
			builder.append(hours).append(':');
		}
		if (minutes < 10) {
			builder.append("0");
		}
		builder.append(minutes).append(':');
		if (seconds < 10) {
			builder.append("0");
		}
		builder.append(seconds);
		return builder.toString();
	}
	
	public void setStartDay(Calendar date, int weekStartDay) {
		
		// Example: a Wednesday (4) with a Monday start (2) steps back 2 days; a Sunday (1) becomes
		// 8 and steps back 6 days to the Monday before. The time of day is kept, since
		// dayStartSeconds clears it later.
		weekStart = (Calendar)date.clone();
		int day = weekStart.get(Calendar.DAY_OF_WEEK);
		if (day < weekStartDay) {
			day += 7;
		}
		for (int daysLeft = 0; daysLeft < day - weekStartDay; daysLeft++) {
			weekStart.add(Calendar.DAY_OF_YEAR, -1);
		}
	}

}
