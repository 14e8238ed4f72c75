/*
 * Base for the day, week and month log screens. onCreate turns the arguments from newInstance into
 * an inclusive range of epoch seconds and picks single or dual pane, and onCreateView builds the
 * views from that. Every resume or timer change starts a background load that reads the records in
 * the range and lets the subclass prepare them off the main thread, then display them on it.
 */
package net.dalmevia.android.clockworktomato.ui.fragments;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.dalmevia.android.clockworktomato.R;
import net.dalmevia.android.clockworktomato.TomatoTimer;
import net.dalmevia.android.clockworktomato.db.AppDatabase;
import net.dalmevia.android.clockworktomato.db.StatsTable;
import net.dalmevia.android.clockworktomato.db.TimerRecord;
import net.dalmevia.android.clockworktomato.profiles.ProfilePrefs;
import net.dalmevia.android.clockworktomato.timeutil.DateUtils;
import net.dalmevia.android.libs.logging.Logger2;
import net.dalmevia.android.utils.AndroidCompat;
import net.dalmevia.android.utils.widgets.RecyclerViewDrawAware;

abstract public class LogsFragment 
extends BaseFragment 
implements
		TomatoTimer.TimerListener {
	
	/**
	 * 0 is a day, 1 a week and 2 a month, matching the header layouts and range lengths chosen
	 * below.
	 */
	protected int logsType = 0;
	protected long dateMillis;
	/**
	 * Inclusive bounds of the shown period in epoch seconds, set in onCreate and used by the
	 * database query and by overlapSeconds.
	 */
	protected long startSeconds;
	protected long endSeconds;
	protected boolean dualPane = false;
	protected int layoutColumns = 1;
	protected LayoutInflater inflater;
	protected View summaryView;
	protected List<TimerRecord> entries;
	protected RecyclerViewDrawAware recyclerView;
	/**
	 * True while a LoadTask runs; the task's main-thread callbacks clear it.
	 */
	protected boolean loadingData = false;
	@SuppressWarnings("unused")
	protected boolean reloadRequested = false;
	@SuppressWarnings("unused")
	protected boolean pendingUpdate = false;
	
	View barTopBackground;
	View barBottomBackground;

	protected AndroidCompat.BackgroundSetter backgroundSetter = AndroidCompat.createBackgroundSetter();
	
	/**
	 * Unknown types fall back to StatsFragment but keep their own number in the arguments, which
	 * onCreate reads back; arguments survive the fragment being recreated.
	 */
	public static LogsFragment newInstance(final int logsType, Calendar initialDate) {
		Logger2.debug("newInstance type:%d, date:%s", logsType, DateUtils.formatDate(initialDate.getTimeInMillis())); 
		
		LogsFragment newFragment;
		
		switch (logsType) {
		case 0: newFragment = new StatsFragment();        break; 
		case 1: newFragment = new WeeklyStatsFragment();  break;
		case 2: newFragment = new SummaryFragment();      break;
		default: newFragment = new StatsFragment();
		}
		
		Bundle args = new Bundle();
		args.putInt("logsType", logsType);
		args.putLong("dateMillis", initialDate.getTimeInMillis());
		newFragment.setArguments(args);
		
		return newFragment;
	}

	/**
	 * Clips the record to the period, then subtracts. With the period 0..86399 and a record
	 * 86000..87000 it gives 86399 - 86000 = 399; a record wholly outside gives a negative number.
	 */
	protected final long overlapSeconds(long startTimeSecs, long endTimeSecs) {
		long minSeconds = Math.max(startSeconds, startTimeSecs);
		long maxSeconds = Math.min(endSeconds, endTimeSecs);
		return maxSeconds - minSeconds;
	}

	@Override
	public final View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		this.inflater = inflater;
		View root = inflater
				.inflate(R.layout.fragment_logs, container, false);
		ScrollView scroller;
		scroller = (ScrollView) root.findViewById(R.id.logs_fragment_summary_scroller);

		summaryView = null;
		if (dualPane) {
			Logger2.debug("DualPane Ok, add summary");
			// inflate summary header
			if (root.findViewById(R.id.summary_lbl_pomodoros) == null) {
				Logger2.debug("Summary not present, creating view");
				// insert summary header if not already present
				switch (logsType) {
				case 0:
					// With attachToRoot true the inflater returns the scroller itself, so
					// summaryView becomes the scroller holding the header; a type outside 0..2
					// leaves it null.
					summaryView = this.inflater.inflate(R.layout.fragment_logs_day_header,
							scroller, true);
					break;
				case 1:
					summaryView = this.inflater.inflate(R.layout.fragment_logs_week_header,
							scroller, true);
					break;
				case 2:
					summaryView = this.inflater.inflate(R.layout.fragment_logs_month_header,
							scroller, true);
					break;
				}
			}
		} else {
			Logger2.debug("DualPane is OFF, hide summary view");
			scroller.setVisibility(View.GONE);
		}

		setRecyclerView((RecyclerViewDrawAware) root.findViewById(R.id.recycler_view));
		barTopBackground = root.findViewById(R.id.logs_fragment_barbg_top);
		barBottomBackground = root.findViewById(R.id.logs_fragment_barbg_bottom);

		return root;
	}
	
	@Override
	final public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle bundle = getArguments();
		this.logsType = bundle.getInt("logsType", -1);
		this.dateMillis = bundle.getLong("dateMillis", 0);
		Logger2.debug("Current date: %s", DateUtils.formatDate(dateMillis));
		
		// determine local start and end time
		Calendar startTime = DateUtils.calendarAt(dateMillis);
		DateUtils.truncateToPeriod(startTime, logsType);
		// Moves the start by six hours per step above 1: a value of 1 adds nothing and 3 adds 12
		// hours. Every end below is measured from this shifted start.
		startTime.add(Calendar.HOUR_OF_DAY, 6 * (ProfilePrefs.IntPref.mFirstHourOfDay.value - 1));
		
		this.startSeconds  = startTime.getTimeInMillis() / 1000;
		switch (logsType) {
		case 0:
			// A day is a fixed 86400 seconds with its last second included, e.g. a start of 1000
			// gives an end of 87399.
			this.endSeconds = startSeconds + 86400L - 1; 
			break;
		case 1:
			startTime.add(Calendar.DAY_OF_YEAR, 7);
			startTime.add(Calendar.SECOND, -1);
			this.endSeconds = startTime.getTimeInMillis() / 1000;
			break;
		case 2:
			startTime.add(Calendar.MONTH, 1);
			startTime.add(Calendar.SECOND, -1);
			this.endSeconds = startTime.getTimeInMillis() / 1000;
			break;
		}
		
		// Use dual pane layout when the screen is wider than 720dp
		Context context = getActivity();
		float pixels = context.getResources().getDisplayMetrics().widthPixels;
		float dpi = context.getResources().getDisplayMetrics().xdpi;
		// Physical width in dp: 1600 px at 320 dpi gives 1600 / 320 * 160 = 800 dp, which is over
		// 720 and selects dual pane. The height is only logged.
		float widthInDp = pixels / dpi * 160;
		
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		pixels = dm.heightPixels;
		dpi = dm.ydpi;
		float heightInDp = pixels / dpi * 160;
		
		this.dualPane = widthInDp > 720;
		this.layoutColumns = (this.dualPane) ? 0 : 1; 

		Logger2.debug("(**) Screen dimensions (dp) %5.1f %5.1f, DualPane:%b", widthInDp, heightInDp, (Boolean)dualPane);
	}

	protected abstract void prepareData();
	protected abstract void displayData();
	
	/**
	 * The view must be a RecyclerViewDrawAware or the cast throws; it gets a vertical
	 * LinearLayoutManager and no fixed-size hint.
	 */
	protected void setRecyclerView(RecyclerView recyclerView) {
		this.recyclerView = (RecyclerViewDrawAware) recyclerView;
		this.recyclerView.setHasFixedSize(false);
		this.recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
	}

	private final class LoadTask extends AsyncTask<Object, Object, Object>{
		@Override
		protected final Object doInBackground(Object[] params) {
			Logger2.debug("Loading data");
			loadEntries();
			Logger2.debug("Prepare data");
			prepareData();
			return null;
		}
		@Override
		protected final void onCancelled() {
			loadingData = false;
		}
		@Override
		protected final void onCancelled(Object result) {
			loadingData = false;
		}
		@Override
		protected final void onPostExecute(Object result) {
			Logger2.debug("display data");
			loadingData = false;
			displayData();
		}
		
	}
	
	protected final void loadEntries() {
		// A fresh list each time, so a missing database or a null cursor leaves entries empty
		// instead of keeping stale records.
		entries = new ArrayList<TimerRecord>();

		AppDatabase db = AppDatabase.getInstance();
		if (db != null){
			db.open();
			
			Cursor iterator = StatsTable.queryByTimeRange(startSeconds, endSeconds, false);
			if (iterator != null) {
				iterator.moveToFirst();
				while (!iterator.isAfterLast()) {
					TimerRecord entry = StatsTable.fromCursor(iterator);
					entries.add(entry);
					iterator.moveToNext();
				}
				iterator.close();
			}
		}
	}
	
	@Override
	final public void onTimersChanged() {
		Logger2.debugIndented(1, "(Fragment's OnTimerStateChangedListener called)");
		reloadAndDisplayData2();
		Logger2.outdent();
	}

	@Override
	final public void onResume() {
		Logger2.debug("onResume()");
		super.onResume();
		// The listener added here is removed in onPause(), so timer changes only reach the fragment
		// between the two calls.
		TomatoTimer.addListener(this);
		// Reloads on every resume so changes made while paused still show; the bar views exist by
		// now because onCreateView runs before onResume.
		reloadAndDisplayData2();
		
		int wallColor = ProfilePrefs.IntPref.mColorWall.value;
		barTopBackground.setBackgroundColor(wallColor);
		barBottomBackground.setBackgroundColor(wallColor);
	}

	@Override
	final public void onPause() {
		Logger2.debug("onPause()");
		super.onPause();
		TomatoTimer.removeListener(this);
	}

	protected final void reloadAndDisplayData2() {
		Logger2.debugIndented(1, "reloadAndDisplayData()");
		// Only one load runs at a time; a call arriving during a load is logged and dropped, not
		// queued.
		if (!loadingData) {
			loadingData = true;
			new LoadTask().execute();
		} else {
			Logger2.debug("UUUUUUUUUUUUUUUUUUUUUUU skipped");
		}
		Logger2.outdent();
	}
}
