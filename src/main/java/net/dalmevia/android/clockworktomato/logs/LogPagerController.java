/*
 * Coordinates the log ViewPager with its LogPagerAdapter: it keeps the log type (0 daily, 1
 * weekly, 2 monthly) in step with the adapter, sizes the adapter's page count from a fixed start
 * date to today, and moves the pager when the type changes. It registers itself as the pager's
 * page-change listener, records the selected page and forwards page events to the first
 * listenerCount entries of listeners. The page after penultimatePage is the clock page, and
 * setLogType saves the date being viewed into the activity's savedDates before switching type.
 */
package net.dalmevia.android.clockworktomato.logs;

import android.support.v4.view.ViewPager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.dalmevia.android.clockworktomato.timeutil.DateUtils;
import net.dalmevia.android.clockworktomato.ui.activities.LogsPagerActivity;
import net.dalmevia.android.libs.logging.Logger2;

public final class LogPagerController implements ViewPager.OnPageChangeListener
{
    /***********************************************************
     *	Member properties
     ***********************************************************/
    
    public int logType;
    
    /**
     * Updated only by onPageSelected; getSelectedType and setLogType read it to tell log pages
     * from the clock page.
     */
    public int currentPage;

    public final LogsPagerActivity activity;

    public LogPagerAdapter pagerAdapter;
    
    public ViewPager viewPager;

    /**
     * Page count last pushed to the adapter; updatePageCount calls notifyDataSetChanged only when
     * the new count differs.
     */
    int cachedPageCount = 0;

    int lastPage;

    /**
     * Equals the adapter's baseOffset, so it is the page for the current period; lastPage, one
     * above, is the page the adapter fills with ClockScreenFragment.
     */
    public int penultimatePage;

    public List<ViewPager.OnPageChangeListener> listeners = new ArrayList<ViewPager.OnPageChangeListener>();

    /**
     * The forwarding loops stop at this count rather than listeners.size(), so it has to be kept
     * in step with the list.
     */
    public int listenerCount = 0;

    /***********************************************************
     *	Constructor
     ***********************************************************/

    /**
     * Constructor
     */
    public LogPagerController(LogsPagerActivity activity, ViewPager pager, LogPagerAdapter adapter)
    {
        this.activity = activity;
        this.pagerAdapter = adapter;
        this.viewPager = pager;
        this.viewPager.setOnPageChangeListener(this);

        /* Weekly log */
        this.logType = 1;
        // The adapter gets the same type because updatePageCount sizes pages by the controller's
        // logType while the adapter dates pages by its own.
        this.pagerAdapter.logType = 1;

        updatePageCount();
    }

    /***********************************************************
     *	Public methods
     ***********************************************************/

    public final void updatePageCount()
    {
        long tstampToday = DateUtils.todayStart().getTimeInMillis();
        Calendar cal2 = DateUtils.todayStart();
        // set(year, month, day) keeps the time fields of todayStart, so both timestamps share a
        // time of day.
        cal2.set(2012, Calendar.SEPTEMBER,1);
        long timeROW = cal2.getTimeInMillis();

        int numDays = 0, numWeeks = 0, numMonths = 0;
        int actualCount = 0;
        switch (logType)
        {
            case 0: /* daily */
                numDays = DateUtils.daysBetween(timeROW, tstampToday);
                actualCount = numDays + 1;
                break;
            case 1: /* weekly */
                numWeeks = DateUtils.weeksBetween(timeROW, tstampToday);
                actualCount = numWeeks + 1;
                break;
            case 2: /* monthly */
                numMonths = DateUtils.monthsBetween(timeROW, tstampToday);
            actualCount = numMonths + 1;
        }
        // One extra page is added for the clock screen: if weeksBetween returns 10, there are 11
        // weekly pages plus the clock, so actualCount is 12, lastPage 11, and penultimatePage and
        // baseOffset 10.
        actualCount++;
        lastPage = actualCount -1 ;
        penultimatePage = lastPage - 1;

        pagerAdapter.pageCount = actualCount;
        pagerAdapter.baseOffset = lastPage - 1;
        Logger2.debug("Page count for this log type (%d) %d",pagerAdapter.logType,pagerAdapter.pageCount);
        // Skipping the notify when the count is unchanged avoids rebuilding pages, since the
        // adapter's getItemPosition returns POSITION_NONE and so every page is recreated on a
        // notify.
        if (cachedPageCount != actualCount)
        {
            cachedPageCount = actualCount;
            pagerAdapter.notifyDataSetChanged();
        }
    }

    public final int getSelectedType()
    {
        int selected = logType;
        // A distance of -1 means currentPage is lastPage, the clock page, reported as type 3;
        // every other page reports logType.
        int distanceFromPenultimate = penultimatePage - currentPage;
        switch (distanceFromPenultimate)
        {
            case -1:
                /* clock page */
                selected = 3;
        }
        return selected;
    }

    public final void scrollToLastPage()
    {
        viewPager.setCurrentItem(lastPage,true);
    }

    /**
     * Sets the logging period to display
     */
    public final void setLogType(int type, long dateMillis)
    {
        boolean smoothScroll = false;
        boolean needsSave = false;
        // Pages up to penultimatePage are log pages; on the clock page nothing is saved.
        if (currentPage <= penultimatePage) {
            /* Not current clock page, so user may be viewing
             * logs and a switch period may be required
             */
            needsSave = logType != type;
        }
        if (needsSave)
        {
            /* Ask activity to remember the currently selected date */
            Calendar calendarDate = pagerAdapter.calendarForPosition(currentPage);
            long timePosition = calendarDate.getTimeInMillis();
            // The date is stored under the old logType, before logType is replaced below.
            activity.savedDates.put(logType, timePosition);
        }
        /* Switch type */
        viewPager.setCurrentItem(0, smoothScroll);
        this.logType = type;
        this.pagerAdapter.logType = type;
        updatePageCount();
        /* Now attempt to scroll to a position corresponding
         * to the new log type */
        if (dateMillis != -1L)
        {
            final LogPagerAdapter adapter = this.pagerAdapter;
            Calendar selectedDate = Calendar.getInstance();
            selectedDate.setTimeInMillis(dateMillis);
            long prevTs = selectedDate.getTimeInMillis();
            DateUtils.formatDate(prevTs);
            selectedDate = DateUtils.calendarAt(dateMillis);
            DateUtils.truncateToPeriod(selectedDate,adapter.logType);
            prevTs = selectedDate.getTimeInMillis();
            DateUtils.formatDate(prevTs);
            long tstampToday = DateUtils.todayStart().getTimeInMillis();
            int periodDiff = 0;
            switch (adapter.logType)
            {
                case 0: /* daily */
                    periodDiff = DateUtils.daysBetween(dateMillis, tstampToday);
                    break;
                case 1: /* weekly */
                    periodDiff = DateUtils.weeksBetween(dateMillis, tstampToday);
                    break;
                case 2: /* monthly */
                    periodDiff = DateUtils.monthsBetween(dateMillis, tstampToday);
                    break;
            }
            // Counts back from the current period: with baseOffset 10 and weeksBetween giving 3,
            // the pager goes to page 7.
            int targetIndex = adapter.baseOffset - periodDiff;
            // The jump is animated only when no date was saved.
            viewPager.setCurrentItem(targetIndex,!needsSave);
        }
    }
    
    /***********************************************************
     *	OnPageChangeListener interface
     ***********************************************************/
    @Override

    public final void onPageSelected(int position)
    {
        Logger2.debugIndented(1,"[---------------- onPageSelected %d ]",new Object[]{position});
        // currentPage is stored before forwarding, so a listener reading it during the call sees
        // the new page.
        currentPage = position;

        for (int i=0; i<listenerCount; i++)
            listeners.get(i).onPageSelected(position);

        Logger2.debugIndented(-1,"--- (page %d)",new Object[]{position});
    }

    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {
        for (int i=0; i<listenerCount; i++)
            listeners.get(i).onPageScrolled(position, positionOffset, positionOffsetPixels);
    }

    @Override

    public final void onPageScrollStateChanged(int state)
    {
        for (int i=0; i<listenerCount; i++)
            listeners.get(i).onPageScrollStateChanged(state);
    }

}
