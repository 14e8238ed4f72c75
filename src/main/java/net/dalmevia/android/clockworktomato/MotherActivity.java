/*
 * Hosts a ViewPager of dated log pages (day, week or month periods counted up to today) followed
 * by pageOffset further pages, and keeps the bars, the logs-type buttons and the clock screen
 * background tint in step with the page shown. updatePageCounts2 sizes each logs type from a fixed
 * start date, and pageIndexFor maps a date to an index counted back from the end of that range, so
 * both rely on the same pageOffset. Changing logs type rebuilds the adapter pages and moves the
 * pager to the same date under the new period. jumpToLogsDate can record the prior position in a
 * BackStackManager that the back key unwinds first. Logs type, date, page index, first day of week
 * and back stack go into the instance bundle and are reapplied in onResume, which also recounts
 * pages and schedules a refresh at the next midnight.
 */
package net.dalmevia.android.clockworktomato;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.Calendar;

import net.dalmevia.android.clockworktomato.animation.ExpandAnimation;
import net.dalmevia.android.clockworktomato.dates.CalendarProvider;
import net.dalmevia.android.clockworktomato.dialogs.ProfilePickerDialog;
import net.dalmevia.android.clockworktomato.dialogs.ProfilePickerListener;
import net.dalmevia.android.clockworktomato.dialogs.ProfileSelectedListener;
import net.dalmevia.android.clockworktomato.dialogs.SettingsStore;
import net.dalmevia.android.clockworktomato.profiles.ColorSettings;
import net.dalmevia.android.clockworktomato.profiles.PreferencesActivity;
import net.dalmevia.android.clockworktomato.tasks.TaskGroupsFragment;
import net.dalmevia.android.clockworktomato.widgets.RoundedBackgroundDrawable;
import net.dalmevia.android.lib.colorwidgets.TintableImageView;
import net.dalmevia.android.lib.compat.ApiUtils;
import net.dalmevia.utils.BackgroundHelper;
import net.dalmevia.utils.ColorUtils;
import net.dalmevia.utils.DebugLog;
import net.dalmevia.utils.HelperFactory;

public class MotherActivity extends FragmentActivity {

    /**
     * Bundle keys used by onSaveInstanceState and onRestoreInstanceState; both methods must use
     * the same four keys for state to survive recreation.
     */
    private final String logsTypeKey = "logs_type";
    private final String pageIndexKey = "page_index";
    private final String logsDateKey = "logs_date";
    private final String firstDayOfWeekKey = "firstdayoftheweek";
    /**
     * Defaults returned when a key is missing from the bundle, so a restored field reads -1 rather
     * than a stale value.
     */
    private final int noIntValue = -1;
    private final long noLongValue = -1L;

    /**
     * Index into pageCounts (0 day, 1 week, 2 month, matching the three branches of
     * updatePageCounts2); any other value makes getPageCount throw.
     */
    int logsType = 1;
    private long logsDate = -1;
    /**
     * Page to restore in onResume; it is written from currentPage before saving and before a
     * forced page update.
     */
    int pageIndex = -1;
    /**
     * First day of week as saved in the bundle, compared in onResume with the current setting; -1
     * means nothing was saved, and no change is then detected.
     */
    private int firstDayOfWeek = -1;

    public ClockScreenFragment clockScreenFragment = null;
    public TaskGroupsFragment taskGroupsFragment = null;
    boolean touchEnabled = false;

    /**
     * While true, showBarsElements2 returns at once; changeLogsType sets it around the page
     * rebuild.
     */
    boolean skipBarUpdate = false;

    BackStackManager backStackManager;

    BackgroundHelper backgroundHelper = HelperFactory.getBackgroundHelper();

    int currentPage = 0;

    SettingsStore dialog = null;

    MotherPagerAdapter pagerAdapter;
    ViewPager pager;

    /**
     * Number of pages after today's logs page. It is added to every count in updatePageCounts2 and
     * subtracted in pageIndexFor, so today's page sits at pageCounts[type] - 1 - pageOffset.
     */
    int pageOffset = 1;
    /**
     * Page totals per logs type, filled by updatePageCounts2 before any use in onCreate and
     * recomputed in onResume.
     */
    final int[] pageCounts = new int[3];


    private final int[] indicatorSizes = { 6, 3, 2 };

    private LinearLayout topBar;
    private LinearLayout bottomBar;
    private LinearLayout taskGroupSubBar;

    private TintableImageView shareButton;
    TintableImageView profileButton;

    private Runnable userClicksReactor = null;
    private Runnable touchUpReactor = null;

    private final View.OnLongClickListener longClickListener = new LongClickListenerImpl(this);

    private final View.OnClickListener clickListener = new ClickListenerImpl(this);

    final android.support.v7.widget.af menuLongClickListener = new MenuLongClickListenerImpl(this);

    ProfilePickerListener profilePickerListener = new ProfilePickerListenerImpl(this);
    ProfileSelectedListener profileSelectedListener = new ProfileSelectedListenerImpl(this);
    ViewPager.OnPageChangeListener pageChangeListener = new PageChangeListenerImpl(this);
    Handler handler = new Handler();
    Runnable midnightRefresher = new MidnightRefresherImpl(this);

    private final android.support.v7.widget.af menuItemClickListener = new MenuItemClickListenerImpl(this);

    public void setUserClicksReactor(final Runnable runnable) {
        userClicksReactor = runnable;
    }

    /**
     * Keeps the dialog so onPause can dismiss it, and attaches dismiss and cancel listeners to it.
     */
    public void setDialog(final SettingsStore dialog) {
        this.dialog = dialog;
        dialog.addDismissListener(new DialogDismissListener(this));
        dialog.addCancelListener(new DialogCancelListener(this));
    }


    /**
     * Limits value to the range low..high; for example clamp(0.2, 0.95, 0.8) gives 0.8 and
     * clamp(0.2, 0.1, 0.8) gives 0.2.
     */
    private static final float clamp(final float low, final float value, final float high) {
        return Math.max(low, Math.min(value, high));
    }

    /**
     * Counts how many periods of the given type lie between the day and today, then counts that
     * many pages back from today's page. With pageCounts[1] = 50, pageOffset = 1 and a day three
     * weeks back, the result is 50 - 1 - 1 - 3 = 45. A day earlier than the first counted period
     * gives a negative index, so callers check the range.
     */
    private int pageIndexFor(final int logsType, final Calendar day) {

        CalendarProvider.truncateToPeriod(day, logsType);
        final Calendar today = CalendarProvider.today();
        final int differenceFromToday = CalendarProvider.periodsBetween(day, today, logsType);

        return pageCounts[logsType] - 1 - pageOffset - differenceFromToday;

    }

    /**
     * Starts an ExpandAnimation only when the view's current visibility differs from the wanted
     * state, so repeated calls with the same state do not restart an animation.
     */
    private void animateVisibility(final View topBar2, final boolean state, final int delay, final int duration) {
        if (topBar2.getVisibility() == View.VISIBLE != state) {
            topBar2.startAnimation(new ExpandAnimation(topBar2, duration, delay, state, null));
        }
    }

    /**
     * Attaches the activity's shared click and long-click listeners and returns the view so
     * callers can keep a typed reference.
     */
    private View bindClickable(final int resId) {
        final View button = findViewById(resId);
        button.setOnClickListener(clickListener);
        button.setOnLongClickListener(longClickListener);
        return button;
    }

    /**
     * On the task groups page, only the selected logs button stays, drawn with the off colour and
     * radius 6, while the other two are set GONE and the task groups button gets the on colour and
     * radius 10. On other pages all three logs buttons are made VISIBLE again, the selected one is
     * drawn with the on colour and radius 10, and the task groups button falls back to the off
     * style.
     */
    private void updateLogsButtons(final int newSelection) {
        final int buttonIds[] = {R.id.btn_logs_day, R.id.btn_logs_week, R.id.btn_logs_month};
        final int bgFg = getResources().getColor(R.color.bar_indicator_off);
        final int bgBg = getResources().getColor(R.color.bar_indicator_on);
        if (pagerAdapter.getCurrentFragmentType() == MotherPagerAdapter.FRAGMENT_TYPE_TASKGROUPS) {
            for (int n = 0; n < 3; n++) {
                final View b = findViewById(buttonIds[n]);
                if (n == newSelection) {
                    backgroundHelper.setBackground(b, new RoundedBackgroundDrawable(bgFg, 6));
                } else {
                    b.setVisibility(View.GONE);
                }
            }

            backgroundHelper.setBackground(findViewById(R.id.btn_taskgroups), new RoundedBackgroundDrawable(bgBg, 10));
        } else {
            for (int n = 0; n < 3; n++) {
                final View b = findViewById(buttonIds[n]);
                b.setVisibility(View.VISIBLE);

                if (n == newSelection) {
                    backgroundHelper.setBackground(b, new RoundedBackgroundDrawable(bgBg, 10));
                } else {
                    backgroundHelper.setBackground(b, new RoundedBackgroundDrawable(bgFg, 6));
                }
            }

            backgroundHelper.setBackground(findViewById(R.id.btn_taskgroups), new RoundedBackgroundDrawable(bgFg, 6));
        }
    }

    /**
     * No range check: logsType must be 0, 1 or 2.
     */
    final int getPageCount(final int logsType) {
        return pageCounts[logsType];

    }


    /**
     * When the page is before today's logs page, the clock screen fragment reference is dropped,
     * so applyBackgroundTint and setScreenDimmer become no-ops until it is set again.
     */
    final void onActivePageChange2() {
        DebugLog.log("MotherActivity", "/////////// /////////////  -----  onActivePageChange()", 1);
        final int lastPage = getPageCount(logsType) - 1 - pageOffset;

        if (currentPage < lastPage) {
            clockScreenFragment = null;
        }

        switch (pagerAdapter.getCurrentFragmentType()) {

            // logs pages (day, week, month)
            case 0:
            case 1:
            case 2:
                DebugLog.log("MotherActivity", "FRAGMENT_TYPE_LOGS_XXX");
                // changeLogsType only acts when the type differs from logsType, so this call does
                // nothing beyond logging when passed the current type.
                changeLogsType(logsType);
                break;

            case MotherPagerAdapter.FRAGMENT_TYPE_CLOCKSCREEN:
                DebugLog.log("MotherActivity", "FRAGMENT_TYPE_CLOCKSCREEN");
                // Reaching the clock screen or task groups page empties the back stack, so a later
                // back key acts on the page itself instead of returning to earlier logs dates.
                backStackManager.clear();
                break;

            case MotherPagerAdapter.FRAGMENT_TYPE_TASKGROUPS:
                DebugLog.log("MotherActivity", "FRAGMENT_TYPE_TASKGROUPS");
                backStackManager.clear();
                break;

            default:
                break;
        }

        // Position 1 clamps to 0.8 and rescales to 1, so the background gets the full wall colour.
        applyBackgroundTint(1);
        showBarsElements2();
        updateLogsButtons(logsType);

        DebugLog.log("MotherActivity", "/////////// /////////////  -----  onActivePageChange()", -1);
    }


    /**
     * Registering through setDialog means the picker is dismissed in onPause; its choice is
     * reported to profilePickerListener.
     */
    final void clickProfilePicker2() {
        DebugLog.log("MotherActivity", "clickProfilePicker()", 1);

        final ProfilePickerDialog profileDialog = new ProfilePickerDialog(MotherActivity.this, getResources()
                .getString(R.string.ui_imgDescription_profile));
        profileDialog.setProfilePickerListener(profilePickerListener);
        setDialog(profileDialog);

        profileDialog.show();


        DebugLog.unindent();
    }

    final void clickConfig() {
        DebugLog.log("MotherActivity", "click Config");
        startActivity(new Intent().setClass(MotherActivity.this, PreferencesActivity.class));
    }

    final void onClockScreenHidden() {
    }


    final void onTaskGroupsHidden() {

    }


    /**
     * The clock screen and task groups pages hide the bottom bar and the share button and show the
     * profile button; every other page does the opposite. The bottom bar animation has a delay of
     * 3 and the two buttons a delay of 0, each lasting 100.
     */
    private void showBarsElements2() {

        DebugLog.log("MotherActivity", "showBarsElements()", 1);

        if (skipBarUpdate) {
            DebugLog.log("MotherActivity", "(skipped)", -1);
            return;
        }

        switch (pagerAdapter.getCurrentFragmentType()) {

            case MotherPagerAdapter.FRAGMENT_TYPE_CLOCKSCREEN:
            case MotherPagerAdapter.FRAGMENT_TYPE_TASKGROUPS:
                animateVisibility(bottomBar, false, 3, 100);
                animateVisibility(profileButton, true, 0, 100);
                animateVisibility(shareButton, false, 0, 100);
                break;

            default:
                animateVisibility(bottomBar, true, 3, 100);
                animateVisibility(profileButton, false, 0, 100);
                animateVisibility(shareButton, true, 0, 100);

                break;
        }

        DebugLog.unindent();
    }

    /**
     * A runnable that throws is logged and dropped, so it is not run again on every later
     * interaction.
     */
    private void runUserClicksReactor() {
        if (userClicksReactor != null) {
            try {
                userClicksReactor.run();
            } catch (final Exception e) {
                DebugLog.error("MotherActivity", "mUserClicksReactorRunnable: Bad runnable !!!!!!!!!!");
                userClicksReactor = null;
            }
        }
    }

    private void runTouchUpReactor() {
        if (touchUpReactor != null) {
            try {
                touchUpReactor.run();
            } catch (final Exception e) {

                DebugLog.error("MotherActivity", "mTouchUpReactorRunnable: Bad runnable !!!!!!!!!!");

                touchUpReactor = null;
            }
        }
    }


    /**
     * Back first pops a remembered logs position. If nothing is popped, the activity finishes on
     * the clock screen, and any other page jumps to the last page. The key is reported as consumed
     * in every case.
     */
    private boolean handleBackKey() {
        if (backStackManager.goBack(this)) {
            return true;
        }
        final int currentFragmentType = pagerAdapter.getCurrentFragmentType();

        if (currentFragmentType == MotherPagerAdapter.FRAGMENT_TYPE_CLOCKSCREEN) {
            DebugLog.log("MotherActivity", "BackStack empty, finishing the activity");
            finish();
        } else {
            jumpToMainScreen2();
        }

        return true;
    }

    /**
     * The calendar comes from the adapter for currentPage, so it reflects the pages built for the
     * current logsType.
     */
    final Calendar currentLogsCalendar() {

        return pagerAdapter.getPageCalendar(currentPage);
    }



    /**
     * Clears any pending refresh so only one is ever queued, then posts one for the next midnight.
     * The delay is computed in seconds despite the variable name and then multiplied by 1000. At
     * 23:59:30, elapsed is 86370 s, the remainder is 86400 - 86370 = 30 s, and the post is delayed
     * 30000 ms.
     */
    private void scheduleMidnightRefresh() {
        handler.removeCallbacks(midnightRefresher);
        final Calendar cal = Calendar.getInstance();
        final long someSecond = cal.get(Calendar.HOUR_OF_DAY) * 60 * 60
                + cal.get(Calendar.MINUTE) * 60;
        final long afterSomeSecond = someSecond + cal.get(Calendar.SECOND);
        final long millisecondsRemaining = ((long) 24 * 60 * 60) - afterSomeSecond;

        DebugLog.log("MotherActivity", String.format(
                "•••••• •••••• remindMeToRefreshThePagerAtMidnight() effect in %d s., "
                        + "current=%d s.", millisecondsRemaining, afterSomeSecond));

        handler.postDelayed(midnightRefresher, millisecondsRemaining * 1000L);

    }

    /**
     * Called from onPause so no refresh fires while the activity is not in front; onResume
     * schedules a new one.
     */
    private void cancelMidnightRefresh() {
        DebugLog.log("MotherActivity", "•••••• •••••• forgetTheMidnightReminder()");

        handler.removeCallbacks(midnightRefresher);
    }

    /**
     * For each logs type, counts the days, weeks or months from a fixed start date up to today,
     * adds 1 so both end periods get a page, and adds pageOffset. With 10 days between the start
     * and today, the day type gets 10 + 1 + 1 = 12 pages.
     */
    final void updatePageCounts2() {
        DebugLog.log("MotherActivity", "updatePageCounts(): Pre-calculating PageCounts", 1);

        for (int lType = 0; lType < 3; ++lType) {
            final Calendar currentPageDate = CalendarProvider.today();
            final Calendar startLogDay = CalendarProvider.today();

            // Only the date and time are replaced, so the calendar keeps whatever settings
            // CalendarProvider.today gave it, matching the startLogDay it is compared with.
            currentPageDate.set(2012, 8, 1, 0, 0, 1);

            int diffFromFirstDay = 0;
            switch (lType) {
                case 0:
                    diffFromFirstDay = CalendarProvider.daysBetween(currentPageDate, startLogDay) + 1;
                    break;
                case 1:
                    diffFromFirstDay = CalendarProvider.weeksBetween(currentPageDate, startLogDay) + 1;
                    break;
                case 2:
                    diffFromFirstDay = CalendarProvider.monthsBetween(currentPageDate, startLogDay) + 1;
                    break;
            }

            pageCounts[lType] = diffFromFirstDay + pageOffset;

            DebugLog.log("MotherActivity", "LogsType=lType, PageCount="
                    + String.valueOf(pageCounts[lType]));

        }
        DebugLog.unindent();
    }


    /**
     * Clamps position to 0.2..0.8 and rescales it to 0..1, then blends the background colour
     * toward the wall colour by that fraction. For example, 0.5 gives (0.5 - 0.2) / 0.6 = 0.5, a
     * halfway blend, and anything at or below 0.2 gives the plain background colour. The result is
     * applied as a MULTIPLY filter on the clock screen background image. Nothing happens while
     * clockScreenFragment is null.
     */
    public void applyBackgroundTint(final float position) {
        if (clockScreenFragment == null) {
            return;
        }

        final float pos2 = (clamp(0.2f, position, 0.8f) - 0.2f) / 0.6f;

        final int colWall = ColorSettings.mColorWall.get();
        final int colBack = getResources().getColor(R.color.colorBackground);

        final int col = ColorUtils.blend(colBack, colWall, pos2);

        clockScreenFragment.getBackgroundImage().setColorFilter(col, PorterDuff.Mode.MULTIPLY);

    }

    public void changeLogsType(final int newLogsType) {
        DebugLog.log("MotherActivity", String.format("changeLogsType (%d)", newLogsType));

        if (newLogsType != logsType) {

            DebugLog.log("MotherActivity", String.format("changeLogsType old:%d, new:%d",
                    logsType, newLogsType), 1);

            // The current date and page kind are captured before logsType changes, because after
            // the pages are rebuilt currentPage indexes a different set of periods.
            final Calendar lastLogsCalendar = currentLogsCalendar();

            final boolean onClockScreen = pagerAdapter.getCurrentFragmentType() == MotherPagerAdapter.FRAGMENT_TYPE_CLOCKSCREEN;

            logsType = newLogsType;

            // Guards the rebuild so any showBarsElements2 call made during it returns early; the
            // flag is cleared straight after.
            skipBarUpdate = true;
            pagerAdapter.refreshPages();
            skipBarUpdate = false;

            int newPageIndex;
            // From the clock screen the pager goes to the last page of the new type; otherwise it
            // goes to the page holding the same date under the new period.
            if (onClockScreen) {
                newPageIndex = pageCounts[logsType] - 1;
            } else {
                newPageIndex = pageIndexFor(logsType, lastLogsCalendar);
            }
            pager.setCurrentItem(newPageIndex, false);
            DebugLog.unindent();
        }
    }


    public void jumpToLogsDate(final int newLogsType, final long newLogsDate, final boolean remember) {

        DebugLog.log("MotherActivity", String.format("jumpToLogsDate logstype:%d date:%s",
                newLogsType, CalendarProvider.formatDate(newLogsDate)), 1);

        // Saves the type and date shown before the jump, so the back key can return to them.
        if (remember) {
            backStackManager.push(logsType, currentLogsCalendar().getTimeInMillis());
        }

        changeLogsType(newLogsType);

        final Calendar targetDate = CalendarProvider.newCalendar();
        targetDate.setTimeInMillis(newLogsDate);
        final int newPageIndex = pageIndexFor(newLogsType, targetDate);

        DebugLog.log("MotherActivity", String.format("setting page #%d", newPageIndex));

        // Out-of-range dates are ignored, leaving the pager where changeLogsType placed it.
        if (newPageIndex >= 0 && newPageIndex < pageCounts[newLogsType]) {
            pager.setCurrentItem(newPageIndex, false);
        }

        DebugLog.unindent();
    }

    public void setClockScreenFragment(final ClockScreenFragment fragment) {
        clockScreenFragment = fragment;
    }

    public void setTaskGroupsFragment(final TaskGroupsFragment fragment) {
        taskGroupsFragment = fragment;
    }

    public void setTouchUpReactor(final Runnable runnable) {
        touchUpReactor = runnable;
    }



    /**
     * Same visibility test as animateVisibility, with a duration of 250 and a delay of 1 for the
     * top bar.
     */
    public void showTopBar(final boolean state) {
        DebugLog.log("MotherActivity", "showTopBar: " + state);

        if (state) {
            if (topBar.getVisibility() != View.VISIBLE) {
                final ExpandAnimation expand = new ExpandAnimation(topBar, 250, 1, state, null);
                topBar.startAnimation(expand);
            }
        } else {

            if (topBar.getVisibility() == View.VISIBLE) {
                final ExpandAnimation expand = new ExpandAnimation(topBar, 250, 1, state, null);
                topBar.startAnimation(expand);
            }
        }

    }

    /**
     * Stores the flag on the clock screen fragment, then either enables the dimmer and restarts
     * its timer or disables it. Without a clock screen fragment nothing changes.
     */
    public void setScreenDimmer(final boolean state) {
        DebugLog.log("MotherActivity", "controlScreenDimmer " + state, 1);

        if (clockScreenFragment == null) {
            DebugLog.log("MotherActivity", "clock screen fragment is null", -1);
            return;
        }

        clockScreenFragment.dimmerEnabled = state;

        if (state) {
            clockScreenFragment.enableDimmer();
            clockScreenFragment.restartDimmerTimer();
        } else {
            clockScreenFragment.disableDimmer();
        }

        DebugLog.log("MotherActivity", "controlScreenDimmer", -1);

    }

    /**
     * Copies currentPage into pageIndex before posting, so the posted update has the page to
     * return to.
     */
    public void forcePageUpdate() {
        DebugLog.log("MotherActivity", "!!!!!!!!!!!!!!!!!!!!!!! forcePageUpdate !!!!!!!!!!!!!!!!!!!!!!!");

        pageIndex = currentPage;
        runOnUiThread(new ForcePageUpdateRunnable(this));
    }

    /**
     * The last page of the current logs type, reached with a smooth scroll; handleBackKey relies
     * on this as the non-clock-screen fallback.
     */
    public void jumpToMainScreen2() {
        DebugLog.log("MotherActivity", String.format("jumpToMainScreen()"), 1);

        pager.setCurrentItem(getPageCount(logsType) - 1, true);

        DebugLog.unindent();
    }


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        DebugLog.log("MotherActivity", "OnCreate()", 1);
        super.onCreate(savedInstanceState);

        // A launcher start while the activity is not the task root finishes this copy, so the
        // existing task is brought forward instead of a second instance opening on top.
        if (!isTaskRoot()) {

            final Intent intent = getIntent();

            final String intentAction = intent.getAction();

            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER)
                    && intentAction != null && intentAction.equals(Intent.ACTION_MAIN)) {
                DebugLog.log("MotherActivity", "Main Activity is not the root.  Finishing Main Activity instead of launching.");
                finish();
                return;
            }
        }

        // Created before restoring state, because onRestoreInstanceState calls restoreState on it.
        backStackManager = new BackStackManager();

        // Page counts must exist before the first-run branch reads getPageCount.
        updatePageCounts2();

        if (savedInstanceState != null) {

            DebugLog.log("MotherActivity", "(Bundle present, restore state)");
            onRestoreInstanceState(savedInstanceState);
        } else {
            DebugLog.log("MotherActivity", "(No bundle, first init)");

            // A first start opens the week type at today, on its last page.
            logsType = 1;

            logsDate = CalendarProvider.today().getTimeInMillis();

            pageIndex = getPageCount(logsType) - 1;
        }
        getWindow().setFormat(PixelFormat.RGBA_8888);


        setContentView(R.layout.mother_activity);

        topBar = (LinearLayout) findViewById(R.id.mother_bar_top);
        bottomBar = (LinearLayout) findViewById(R.id.mother_bar_bottom);
        taskGroupSubBar = (LinearLayout) findViewById(R.id.mother_subbar_taskgroup);

        bottomBar.setVisibility(View.INVISIBLE);

        // hide the bottom bar below the screen edge
        bottomBar.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        // A bottom margin of minus the measured height places the bar entirely below the screen
        // edge until it is animated in.
        final ViewGroup.MarginLayoutParams bottomBarLayoutParams = (ViewGroup.MarginLayoutParams) bottomBar.getLayoutParams();
        bottomBarLayoutParams.bottomMargin = -bottomBar.getMeasuredHeight();


        bindClickable(R.id.btn_config);
        bindClickable(R.id.btn_logs_day);
        bindClickable(R.id.btn_logs_week);
        bindClickable(R.id.btn_logs_month);
        bindClickable(R.id.btn_clockscreen);

        bindClickable(R.id.btn_addtaskgroup);
        bindClickable(R.id.btn_hidecompletedtasks);

        profileButton = (TintableImageView) bindClickable(R.id.btn_profile);
        shareButton = (TintableImageView) bindClickable(R.id.btn_share);


        // The adapter and pager are set up after setContentView, and after logsType and pageCounts
        // are ready, since the adapter builds its pages from them.
        pagerAdapter = new MotherPagerAdapter(MotherActivity.this, getSupportFragmentManager());

        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);
        pager.setOnPageChangeListener(pageChangeListener);
        DebugLog.unindent();
    }

    @Override
    public boolean onKeyUp(final int keyCode, final android.view.KeyEvent event) {
        boolean consumed = false;

        // For the back key, the touch-up runnable runs before the back handling and the key is
        // always consumed; for other keys, the default handling runs first and the runnable after.
        if (keyCode == android.view.KeyEvent.KEYCODE_BACK) {
            DebugLog.log("MotherActivity", "onKeyUp() (back button)", 1);
            runTouchUpReactor();
            consumed = handleBackKey();
        } else {
            consumed = super.onKeyUp(keyCode, event);
            runTouchUpReactor();
        }
        return consumed;

    }

    @Override
    protected void onPause() {
        super.onPause();
        DebugLog.log("MotherActivity", "onPause()");

        // No midnight refresh stays queued and no open dialog outlives the pause; a failure while
        // dismissing is ignored.
        cancelMidnightRefresh();

        if (dialog != null) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
            }
        }

        // the application stays topmost when the pause comes from the screen going off
        final boolean screenOFF = !ApiUtils.getInstance().isScreenOn(this);
        // The app still counts as topmost when the pause comes from the screen turning off, and as
        // not topmost otherwise.
        AppData.isTopmostApplication = screenOFF;
        DebugLog.log("MotherActivity", String.format(
                "PostPause // mIsTopmostApplication=%b, screenOFF=%b", AppData.isTopmostApplication, screenOFF));
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        DebugLog.log("MotherActivity", "onRestoreInstanceState()");
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            // A missing key yields -1 for each field, per the defaults above.
            logsType = savedInstanceState.getInt(logsTypeKey, noIntValue);
            logsDate = savedInstanceState.getLong(logsDateKey, noLongValue);
            pageIndex = savedInstanceState.getInt(pageIndexKey, noIntValue);
            firstDayOfWeek = savedInstanceState.getInt(firstDayOfWeekKey, noIntValue);

            DebugLog.log("MotherActivity",
                    String.format("  Bundle ok, getting mLogsType=%d, pageIndex=%d",
                            logsType, pageIndex));

            backStackManager.restoreState(savedInstanceState);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        DebugLog.log("MotherActivity", "onResume()", 1);
        DebugLog.log("MotherActivity",
                String.format("mSavedLogsType=%d  mSavedPageIndex=%d, PrevFDOTW=%d",
                        logsType, pageIndex, firstDayOfWeek));

        // Marks the app as topmost again and refreshes the profile icon and timer state before the
        // pages are recounted.
        AppData.attach(this);

        AppData.isTopmostApplication = true;

        profileButton.setImageResource(ColorSettings.mProfileIconResId.get());

        final TimerController t = AppData.getTimerController();
        t.reload();
        t.update();

        scheduleMidnightRefresh();

        // The count is read before recomputing so a change, such as a day passing while paused
        // (for example 100 day pages becoming 101), can be detected.
        final int prevPageCount = getPageCount(logsType);
        updatePageCounts2();

        // A change is only detected when a value was saved earlier; -1 means nothing was saved, so
        // there is nothing to compare.
        final boolean firstDayOfWeekHasChanged = firstDayOfWeek != -1
                && firstDayOfWeek != ColorSettings.mFirstDayOfWeek.get();

        // A different page count or first day of week forces the pages to be rebuilt; otherwise
        // the saved page is restored only if it is still in range.
        final boolean forceUpdatePagerViews = prevPageCount != getPageCount(logsType)
                || firstDayOfWeekHasChanged;
        if (forceUpdatePagerViews) {
            forcePageUpdate();
        } else {
            if (pageIndex < pageCounts[logsType] && pageIndex >= 0) {
                pager.setCurrentItem(pageIndex, false);
            }
        }

        DebugLog.unindent();
    }

    @Override
    protected void onSaveInstanceState(final Bundle savedInstanceState) {
        DebugLog.log("MotherActivity", "onSaveInstanceState()");
        super.onSaveInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            savedInstanceState.putInt(logsTypeKey, logsType);
            savedInstanceState.putLong(logsDateKey, logsDate);
            // The saved page is the one on screen now, not the one restored earlier.
            pageIndex = currentPage;
            savedInstanceState.putInt(pageIndexKey, pageIndex);
            // The current setting is saved so onResume after recreation can tell whether the first
            // day of the week was changed meanwhile.
            firstDayOfWeek = ColorSettings.mFirstDayOfWeek.get();
            savedInstanceState.putInt(firstDayOfWeekKey, firstDayOfWeek);

            DebugLog.log("MotherActivity",
                    String.format("  Bundle ok, saving mLogsType=%d, pageIndex=%d",
                            logsType, pageIndex));

            backStackManager.saveState(savedInstanceState);
        }
    }

    @Override
    public void onUserInteraction() {
        // Each touch or key interaction first runs the registered clicks runnable.
        runUserClicksReactor();
        super.onUserInteraction();
    }

    @Override
    protected void onUserLeaveHint() {
        // Leaving the activity by user choice runs the same runnable as an interaction.
        runUserClicksReactor();
        super.onUserLeaveHint();
    }
}
