package net.dalmevia.android.clockworktomato.logs;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.Calendar;

import net.dalmevia.android.clockworktomato.timeutil.DateUtils;
import net.dalmevia.android.clockworktomato.ui.fragments.BaseFragment;
import net.dalmevia.android.clockworktomato.ui.fragments.ClockScreenFragment;
import net.dalmevia.android.clockworktomato.ui.fragments.LogsFragment;
import net.dalmevia.android.libs.logging.Logger2;

/**
 * Pages run from 0 to pageCount - 1. The last page is the clock screen, the page before it is the
 * current period, and each lower index goes one period further back. With 12 pages, page 11 is the
 * clock, page 10 is this week and page 7 is three weeks ago.
 */
public final class LogPagerAdapter extends FragmentStatePagerAdapter
{

    /***********************************************************
     *	Constants
     ***********************************************************/

    /**
     * Calendar field stepped for each log type in order {daily, weekly, monthly}
     */
    final int[] periodFields = new int[] { Calendar.DAY_OF_YEAR, Calendar.WEEK_OF_YEAR, Calendar.MONTH };

    /***********************************************************
     *	Member properties
     ***********************************************************/
	public int logType = 1;
    /**
     * pageCount and baseOffset are written only by LogPagerController.updatePageCount. baseOffset
     * is the index of the current period's page.
     */
    public int pageCount = 0;
    int baseOffset;

    public LogPagerAdapter(FragmentManager fm)
    {
        super(fm);
    }

    /***********************************************************
     *	Pager adapter overrides
     ***********************************************************/

    /* Item position: -2, so pages are always recreated */
    @Override
    public final int getItemPosition(Object object)
    {
        return -2;
	}

    /* Number of pages */
    @Override
    public final int getCount()
    {
        return pageCount;
    }

    /* Fragment for the page at the given index */
	@Override
	public final Fragment getItem(int index)
    {
        Logger2.debugIndented(1,"(adapter) getItem index %d / %d",new Object[]{index,pageCount - 1});
        BaseFragment f;
        // A delta of -1 means index is baseOffset + 1, which is the last page and shows the clock.
        int deltaFromCurrent = baseOffset - index;
        Logger2.debug("delta from last log page:%d",deltaFromCurrent);
        switch (deltaFromCurrent)
        {
            case -1:
                f = new ClockScreenFragment();
                break;
            default:
                Calendar date = calendarForPosition(index);
                f = LogsFragment.newInstance(logType,date);
        }
        Logger2.outdent();
        return f;
	}

    /***********************************************************
     *	Other methods
     ***********************************************************/

    public final Calendar calendarForPosition(int index)
    {
        /* calendarOffset is the number of periods from the current one,
         * negative in the past */
        final int calendarOffset = index - baseOffset;
        // Start of today is cut back to the start of its period, then moved by calendarOffset
        // periods, so the result is always a period start. For a weekly log with baseOffset 10,
        // index 7 gives offset -3, the first day of the week three weeks back.
        Calendar calendarDate = DateUtils.todayStart();
        long t1 = calendarDate.getTimeInMillis();
        DateUtils.formatDate(t1);
        DateUtils.truncateToPeriod(calendarDate,logType);
        long t2 = calendarDate.getTimeInMillis();
        DateUtils.formatDate(t2);
        // periodFields is indexed by logType, so logType must be 0, 1 or 2. Any other value
        // throws ArrayIndexOutOfBoundsException.
        calendarDate.add(periodFields[logType], calendarOffset);
        long t3 = calendarDate.getTimeInMillis();
        DateUtils.formatDate(t3);
        return calendarDate;
    }
}
