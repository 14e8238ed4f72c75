/*
 * Base for activities that page through logs with a ViewPager. onCreate wires the pager, its
 * LogPagerAdapter and a LogPagerController that listens to page changes. On first creation it
 * starts on today's last page with the default type; otherwise it restores type, date, page, week
 * and hour settings and the backstack from the saved bundle. onSaveInstanceState writes those
 * values back, taking the page from the controller and the week and hour settings from the current
 * profile preferences, and serializes the backstack into one string.
 */
package net.dalmevia.android.clockworktomato.ui.activities;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;

import java.util.HashMap;
import java.util.Map;

import net.dalmevia.android.clockworktomato.BackstackState;
import net.dalmevia.android.clockworktomato.R;
import net.dalmevia.android.clockworktomato.logs.LogPagerAdapter;
import net.dalmevia.android.clockworktomato.logs.LogPagerController;
import net.dalmevia.android.clockworktomato.profiles.ProfilePrefs;
import net.dalmevia.android.clockworktomato.timeutil.DateUtils;
import net.dalmevia.android.clockworktomato.ui.fragments.ClockScreenFragment;
import net.dalmevia.android.libs.logging.Logger2;

/**
 *
 *  This is the base activity for the logs pager :
 *   - instantiating the pager adapter and controller
 *   - saving and restoring the pager state and the backstack
 *
 */
public abstract class LogsPagerActivity extends DialogHostActivity {

    public LogPagerAdapter pagerAdapter;
    public LogPagerController    pagerController;

    ViewPager pager;

    // saved state keys
    final String keyLogsType = "logs_type";
    final String keyPageIndex = "page_index";
    final String keyLogsDate = "logs_date";
    final String keyFirstDayOfWeek = "firstdayoftheweek";
    final String keyFirstHourOfDay = "firsthouroftheday";

    //
    final int noValueInt = -1;
    /**
     * Defaults for keys missing from a restored bundle, so absent values come back as -1.
     */
    final long noValueLong = -1;

    final int defaultType = 1;

    // stores the instance's backstack
    public BackstackState backstack;

    // transient vars
    int logsType = 0;
    long logsDate = -1;
    int pageIndex = -1;
    int firstDayOfWeek = -1;
    int firstHourOfDay = -1;

    Handler handler;
    // date last shown for each log type, kept when the type changes
    public Map<Integer, Long> savedDates = new HashMap<Integer, Long>();
    public ClockScreenFragment clockScreenFragment = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger2.debugIndented(1, "OnCreate()");

        super.onCreate(savedInstanceState);

        //===============================================================================================
        // backstack prep
        this.backstack = new BackstackState();

        //===============================================================================================
        // pager views & adapters
        this.pager = (ViewPager) findViewById(R.id.pager);
        this.pagerAdapter = new LogPagerAdapter(getSupportFragmentManager());
        this.pager.setAdapter(pagerAdapter);
        // The controller gets both the pager and the adapter and is registered as the page-change
        // listener, which keeps its currentPage in step with the pager for onSaveInstanceState.
        this.pagerController = new LogPagerController(this, this.pager, this.pagerAdapter);
        this.pager.setOnPageChangeListener(pagerController);
        handler = new Handler();

        //===============================================================================================
        // init values on instance state
        if (savedInstanceState == null) {
            Logger2.debug("(savedInstanceState null, first init)");
            // no instance state : use the default type,
            this.logsType = defaultType;
            // and select today's page
            this.logsDate = DateUtils.todayStart().getTimeInMillis();
            // The newest page is the last one: with pageCount 10 the pager starts at index 9.
            pageIndex = pagerAdapter.pageCount-1;

        } else {
            Logger2.debug("(savedInstanceState ok)");
            // restore values from the saved state
            this.logsType = savedInstanceState.getInt(keyLogsType, noValueInt);
            this.logsDate = savedInstanceState.getLong(keyLogsDate, noValueLong);
            this.pageIndex = savedInstanceState.getInt(keyPageIndex, noValueInt);
            this.firstDayOfWeek = savedInstanceState.getInt(keyFirstDayOfWeek, noValueInt);
            this.firstHourOfDay = savedInstanceState.getInt(keyFirstHourOfDay, noValueInt);

            // The backstack that follows is rebuilt from the same bundle, which
            // onSaveInstanceState fills with the backstack_list string.
            Logger2.debug("  Bundle ok, getting mLogsType=%d, pageIndex=%d", logsType, pageIndex );

            //=============== restore backstack
            this.backstack.restoreState(savedInstanceState);
        }
        Logger2.outdent();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        Logger2.debug("onSaveInstanceState()");

        super.onSaveInstanceState(outState);
        //=============== save state
        outState.putInt(keyLogsType, logsType);
        outState.putLong(keyLogsDate, logsDate);
        // The page index is read from the controller at save time, since the field itself is only
        // set during creation.
        this.pageIndex = pagerController.currentPage;
        outState.putInt(keyPageIndex, pageIndex);
        // Week and hour settings come from the live profile preferences, not from the values
        // restored in onCreate.
        this.firstDayOfWeek = ProfilePrefs.IntPref.mFirstDayOfWeek.value;
        outState.putInt(keyFirstDayOfWeek, firstDayOfWeek);
        this.firstHourOfDay = ProfilePrefs.IntPref.mFirstHourOfDay.value;
        outState.putInt(keyFirstHourOfDay, firstHourOfDay);

        Logger2.debug("  Bundle ok, saving mLogsType=%d, pageIndex=%d", logsType, pageIndex );

        //=============== save backstack, serialized as a single string
        BackstackState state = this.backstack;
        Logger2.debugIndented(1, "onSaveInstanceState()");
        if (outState != null) {
            StringBuilder builder = new StringBuilder("");
            // Each entry is written as its type, a separator, its date and a second separator.
            // Entries (type 2, date 1000) and (type 1, date 2000) give 2, sep, 1000, sep2, 1, sep,
            // 2000, sep2, and an empty stack gives an empty string.
            for (BackstackState.BackstackEntry entry : state.stack) {
                builder.append(entry.logsType).append("\u00ba").append(entry.date).append("\u25ca");
            }
            Logger2.debug("serializeStack (size=%d) %s", state.stack.size(), builder.toString());
            outState.putString("backstack_list", builder.toString());
        }
        Logger2.outdent();
    }

}
