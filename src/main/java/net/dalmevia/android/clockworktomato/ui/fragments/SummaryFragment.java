/*
 * Shows a month's timer records as a RecyclerView list: an optional header, a weekday title row,
 * one strip per week row, and a per-project recap. prepareData totals each record's seconds per
 * primary tag in projectStats, clips the records into per-week totals in weekTotals, and builds
 * the StatsRow list; displayData hands that list to the MonthLogsAdapter. The public display
 * methods fill the adapter's holders, and displayDay recomputes each week row's dates from
 * dateMillis using the same starting steps as prepareData, so row position N matches
 * weekTotals[N]. Week rows that do not start in the future open that day's stats through the
 * activity's pagerController.
 */
package net.dalmevia.android.clockworktomato.ui.fragments;

import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import net.dalmevia.android.clockworktomato.AppData;
import net.dalmevia.android.clockworktomato.R;
import net.dalmevia.android.clockworktomato.logs.ItemAdapter;
import net.dalmevia.android.clockworktomato.logs.MonthLogsAdapter;
import net.dalmevia.android.clockworktomato.model.Tag;
import net.dalmevia.android.clockworktomato.model.TaskItem;
import net.dalmevia.android.clockworktomato.model.TaskParser;
import net.dalmevia.android.clockworktomato.db.TimerRecord;
import net.dalmevia.android.clockworktomato.profiles.ProfilePrefs;
import net.dalmevia.android.clockworktomato.timeutil.DateUtils;
import net.dalmevia.android.clockworktomato.timeutil.StatsRow;
import net.dalmevia.android.clockworktomato.timeutil.UsageTracker;
import net.dalmevia.android.clockworktomato.ui.activities.MotherActivity;
import net.dalmevia.android.libs.logging.Logger2;
import net.dalmevia.android.utils.widgets.PieChartDrawable;
import net.dalmevia.android.utils.widgets.PillProgressDrawable;
import net.dalmevia.android.utils.widgets.WeekStripDrawable;

/**
 * Implements a fragment displaying the monthly stats
 */
public final class SummaryFragment extends LogsFragment implements ItemAdapter.OnItemClickListener {

    /**
     * Seconds logged in each displayed week row, filled by prepareData and indexed by the row
     * position displayDay receives.
     */
    long[] weekTotals;
    /**
     * Replaced by a new list in each prepareData call, so displayData passes the current list to
     * the adapter through adapter.items.
     */
    ArrayList<StatsRow> rows = new ArrayList<>();
    TaskParser dataHelper;
    /**
     * Per-project usage for the month, read by the header's pie chart and total time and by
     * displayProjects.
     */
    UsageTracker projectStats;
    MonthLogsAdapter adapter;


    /* overridden -------------------------------------------------------------------------------- */


    /**
     * Prepares the adapter for the logged entries
     */
    @Override
    protected void setRecyclerView(RecyclerView recyclerView) {
        super.setRecyclerView(recyclerView);

        // The fragment serves as the adapter's click listener, both through the constructor and
        // through adapter.listener.
        adapter = new MonthLogsAdapter(getActivity(), rows, this);
        adapter.listener = this;
        recyclerView.setAdapter(adapter);
    }


    /* events ---------------------------------------------------------------------------------- */


    /**
     * This is the entry point on the recycler view to manage all clicks
     */
    @Override
    public void onItemClick(View v, int position) {

    }



    /* display ------------------------------------------------------------------------------- */


    /**
     * Updates the contents of the Header
     */
    public void displayHeader(MonthLogsAdapter.MonthSummaryHolder holder) {
        // While the inherited loadingData flag is set, the display methods leave the views
        // untouched.
        if (loadingData) {
            return;
        }
        try {
            // find the elements
            TextView dateLabel, pomodorosLabel, totalTimeLabel;
            // displayData passes null in dual pane, so the labels are taken from summaryView;
            // otherwise they come from the header row's holder.
            if (holder == null) {
                dateLabel = (TextView) summaryView.findViewById(R.id.summary_lbl_date);
                pomodorosLabel = (TextView) summaryView.findViewById(R.id.summary_lbl_pomodoros);
                totalTimeLabel = (TextView) summaryView.findViewById(R.id.summary_lbl_total_time);
            }
            else {
                dateLabel = holder.dateLabel;
                pomodorosLabel = holder.pomodorosLabel;
                totalTimeLabel = holder.totalTimeLabel;
            }

            //OPT Factorize with the DailyLogAdapter
            String dateStr;
            String dateFmt;

            // These are the year letter to mark, the separator to mark, and the marker text used
            // to tag those parts for DateUtils.styleMarkup.
            final String extractYearPattern = "y";
            final String extractDayTimePattern = ", ";
            final String marker = DateUtils.MINUTES_MARKER;

            long millis = dateMillis;
            Date date = new Date(millis);

            // strip the day parts from the localized long date pattern
            String pattern = ((SimpleDateFormat) DateFormat.getLongDateFormat(AppData.getAppContext())).toPattern();
            // Removes the weekday and day-of-month fields, trying "d ." and "d." before plain "d"
            // so the dotted forms go whole; then it closes " ," and trims commas and spaces from
            // both ends. For example, "EEEE, MMMM d, y" becomes ", MMMM , y", then ", MMMM, y",
            // then "MMMM, y".
            pattern = pattern.replace("EEEE", "");
            pattern = pattern.replace("d .", "");
            pattern = pattern.replace("d.", "");
            pattern = pattern.replace("d", "");
            pattern = pattern.replaceAll(" ,", ",");
            pattern = pattern.replaceAll("[, ]*$", "");
            pattern = pattern.replaceAll("^[, ]*", "");

            // After the separator is marked, every run of y letters is enclosed between two copies
            // of the marker, since $0 inserts the matched run; for example, "yyyy" becomes marker
            // + "yyyy" + marker.
            dateFmt = DateUtils.surroundOccurrences(pattern, extractDayTimePattern, marker);
            dateFmt = dateFmt.replaceAll(extractYearPattern + "+", marker + "$0" + marker);

            // The marked pattern is formatted with the month's date, and the markers in the result
            // are turned into styled text by DateUtils.styleMarkup.
            dateStr = new SimpleDateFormat(dateFmt).format(date);
            CharSequence styledText = DateUtils.styleMarkup(dateStr);

            // update the values
            dateLabel.setText(styledText);
            // The count shown is the number of records in the month.
            pomodorosLabel.setText(String.valueOf(entries.size()));
            backgroundSetter.apply(pomodorosLabel, new PieChartDrawable(projectStats));
            totalTimeLabel.setText(DateUtils.formatDateHighlighted(projectStats.totalTime()));
        } catch (Exception ignore) {
            Logger2.warn(ignore, "subDisplayHeader");
        }

    }


    /**
     * Update the record at the specified position
     */
    public void displayDay(MonthLogsAdapter.MonthWeekHolder holder, int position) {
        if (loadingData) {
            return;
        }
        try {
            // update the values
            boolean isNewWeek;
            long millis;
            // The starting point is the same as in prepareData; a first-hour preference of 1 adds
            // 0 hours, and 3 adds 12 hours.
            Calendar calendar = DateUtils.calendarAt(dateMillis);

            // adjust day start to profile preferences
            DateUtils.truncateToPeriod(calendar, 2);
            calendar.add(Calendar.HOUR_OF_DAY, (ProfilePrefs.IntPref.mFirstHourOfDay.value - 1) * 6);

            // Row 0 starts at that adjusted date and shows its day number only if it falls on the
            // first day of the week. Every later row jumps to the first day of the week position
            // weeks ahead and always shows its start day.
            if (position != 0) {
                calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
                calendar.add(Calendar.WEEK_OF_YEAR, position);
                isNewWeek = true;
            }
            else {
                isNewWeek = calendar.get(Calendar.DAY_OF_WEEK) == calendar.getFirstDayOfWeek();
            }

            millis = calendar.getTimeInMillis();

            // The clone is walked forward, so calendar keeps the row's start for millis and the
            // start label.
            Calendar rowLastDay = (Calendar) calendar.clone();

            int month = calendar.get(Calendar.MONTH);
            int week = calendar.get(Calendar.WEEK_OF_YEAR);

            boolean isSameWeek = true;
            // Walks forward until the month or week changes, then steps back one day. This leaves
            // rowLastDay on the row's last day inside both the month and the week.
            while (isSameWeek) {
                rowLastDay.add(Calendar.DAY_OF_YEAR, 1);
                isSameWeek = month == rowLastDay.get(Calendar.MONTH)
                        && week == rowLastDay.get(Calendar.WEEK_OF_YEAR);
            }
            rowLastDay.add(Calendar.DAY_OF_YEAR, -1);
            // True when the row's last day is the day before the first day of the week. With
            // Sunday (1) first and the row ending on Saturday (7), 7 - 1 + 8 = 14 and 14 % 7 = 0;
            // with a row cut short by the month's end, no end label is shown.
            boolean isEndOfWeek = (rowLastDay.get(Calendar.DAY_OF_WEEK) - rowLastDay.getFirstDayOfWeek() + 8) % 7 == 0;

            holder.startDateLabel.setText(isNewWeek ? "" + calendar.get(Calendar.DAY_OF_MONTH) : "");
            holder.endDateLabel.setText(isEndOfWeek ? "" + rowLastDay.get(Calendar.DAY_OF_MONTH) : "");

            // A week with no logged seconds shows an empty count instead of a zero duration.
            if (weekTotals[position] > 0) {
                holder.countLabel.setText(DateUtils.formatDateHighlighted(weekTotals[position]));
            }
            else {
                holder.countLabel.setText("");
            }

            // The strip drawable is built from the row's start time.
            backgroundSetter.apply(holder.background, new WeekStripDrawable(millis));

            // Rows whose start is not before the time of DateUtils.newCalendar() get no click
            // listener.
            boolean isFutureDate = millis >= DateUtils.newCalendar().getTimeInMillis();
            boolean isDateClickable = !isFutureDate;
            if (isDateClickable) {
                // make the date clickable, opens the day stats
                holder.background.setTag(millis);
                // The row's start time in milliseconds is kept in the view tag, where
                // dayClickListener reads it back.
                holder.background.setOnClickListener(dayClickListener);
            }
            else {
                // The tag and listener are cleared explicitly, so a recycled holder does not keep
                // a click target from an earlier row.
                holder.background.setTag(-1);
                holder.background.setOnClickListener(null);
            }

            Logger2.outdent();
        } catch (Exception ignore) {
            Logger2.warn(ignore, "subDisplayOverview");
        }
    }

    /**
     * Reads the start time that displayDay stored as the view tag and asks the activity's
     * pagerController to show log type 1 at that time; an activity other than MotherActivity would
     * make the cast throw.
     */
    private View.OnClickListener dayClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            long milis = (Long) view.getTag();
            if (milis != -1) {
                ((MotherActivity) getActivity()).pagerController.setLogType(1, milis);
            }
        }
    };

    /**
     * Fills seven weekday labels starting from the calendar's first day of the week, so the column
     * order follows the locale's week start; this method has no loadingData guard.
     */
    public void displayWeekdays(MonthLogsAdapter.MonthDaysHolder holder) {
        Calendar calendar = DateUtils.calendarAt(dateMillis);
        calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());// start at first date of the week
        for (int i = 0; i < 7; i++) {

            long millis = calendar.getTimeInMillis();
            Date date = new Date(millis);
            // The weekday is printed with the "EEEEE" pattern for each of the seven dates.
            SimpleDateFormat sdf = new SimpleDateFormat("EEEEE");
            String dayStr = sdf.format(date);
            // fill the text views
            holder.dayLabels[i].setText(dayStr);
            calendar.add(Calendar.DAY_OF_WEEK, 1);
        }
    }


    /**
     * Updates the content of the "Most used projects" section
     */
    public void displayProjects(MonthLogsAdapter.MonthProjectRecapHolder holder, int position) {
        if (loadingData) {
            return;
        }
        try {
            // A position past the project list is logged and skipped instead of reaching entryAt.
            if (position >= projectStats.entries.size()) {
                Logger2.warn("WARNING: subDisplayProjects, index out of bounds %d/%d", position, projectStats.entries.size());
                return;
            }

            Tag tag = projectStats.entryAt(position);
            holder.countLabel.setText("" + tag.position);
            holder.durationLabel.setText(DateUtils.formatDateHighlighted(tag.lastUsed));
            holder.nameLabel.setText(tag.name);
            holder.nameLabel.setTextColor(tag.palette.color);
            holder.percentageLabel.setText("" + tag.count);
            backgroundSetter.apply(holder.background, new PillProgressDrawable(holder.background, tag.palette.color, tag.count));

        } catch (Exception ignore) {
            Logger2.warn(ignore, "subDisplayProjects");
        }

    }


    /* actions ---------------------------------------------------------------------------------- */


    /**
     * Prepares the data tables necessary to calculate the proportions and stats
     */
    @Override
    protected void prepareData() {
        dataHelper = new TaskParser();

        // calc projects frequencies
        projectStats = new UsageTracker();
        // Each record adds its overlapSeconds under its primary tag and stores that tag's colour
        // on the record.
        int count = entries.size();
        for (int i = 0; i < count; i++) {
            TimerRecord rec = entries.get(i);
            String text = rec.getLabel();
            TaskItem task = new TaskItem(text);
            TaskParser.parseAndLink(task);
            Tag tag = task.getPrimaryTag();
            projectStats.addUsage(tag, overlapSeconds(rec.startTime, rec.endTime));

            rec.color = tag.palette.color;
        }
        projectStats.recalculatePercents();


        // calc weeks timeTotals
        weekTotals = new long[]{0, 0, 0, 0, 0, 0, 0};

        // These starting steps are repeated in displayDay, which relies on them to line its rows
        // up with weekTotals.
        Calendar calendar = DateUtils.calendarAt(dateMillis);
        // adjust day start to profile preferences
        DateUtils.truncateToPeriod(calendar, 2);
        calendar.add(Calendar.HOUR_OF_DAY, (ProfilePrefs.IntPref.mFirstHourOfDay.value - 1) * 6);
        long startMilis = calendar.getTimeInMillis();
        int month = calendar.get(Calendar.MONTH);

        // find the last date of the month
        Calendar lastDateOfTheMonth = (Calendar) calendar.clone();
        // One month ahead and one day back gives the last day of the month; endMilis is only used
        // to count weeks.
        lastDateOfTheMonth.add(Calendar.MONTH, 1);
        lastDateOfTheMonth.add(Calendar.DAY_OF_YEAR, -1);
        long endMilis = lastDateOfTheMonth.getTimeInMillis();

        // The week count sizes both the totals loop and the number of OVERVIEW_ITEM rows.
        int weeksInMonth = DateUtils.weeksBetween(startMilis, endMilis) + 1;
        Logger2.debug("Prepare data - totalWeekNumber:" + weeksInMonth);

        // for each week
        for (int week = 0; week < weeksInMonth; week++) {
            // Each week restarts from startMilis, moves week weeks ahead, then goes back to the
            // first day of that week.
            calendar.setTimeInMillis(startMilis);
            calendar.add(Calendar.WEEK_OF_YEAR, week);
            calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());

            // skip forward into the current month
            while (calendar.get(Calendar.MONTH) != month) {
                // Only the first week can start in the previous month; it is advanced to the
                // month's first day so that no earlier time is counted.
                calendar.add(Calendar.DAY_OF_YEAR, 1);
            }

            // The filter bounds are in seconds, like the record times.
            long filterStart = calendar.getTimeInMillis() / 1000;

            // and project to find the firstDateOfTheNextWeek, that belongs to next month/week
            int week2 = calendar.get(Calendar.WEEK_OF_YEAR);
            // Advances to the first day that leaves the month or the week; filterEnd is one second
            // before it, so the last week stops at the month's end.
            while (calendar.get(Calendar.MONTH) == month && calendar.get(Calendar.WEEK_OF_YEAR) == week2) {
                calendar.add(Calendar.DAY_OF_YEAR, 1);
            }
            long filterEnd = (calendar.getTimeInMillis() / 1000) - 1;

            // calc the totals for the current month/week
            for (TimerRecord rec : entries) {
                // Records that lie wholly outside the week are skipped.
                if (rec.startTime >= filterEnd || rec.endTime <= filterStart) {
                    continue;
                }
                // Adds only the part inside the week. For example, a record from 100 to 500
                // against bounds 200 and 399 adds 399 - 200 = 199 seconds.
                weekTotals[week] += Math.min(rec.endTime, filterEnd) - Math.max(rec.startTime, filterStart);
            }
        }


        // prepare the list of rows
        rows = new ArrayList<StatsRow>();

        // header row
        if (!dualPane) {
            // In dual pane the header is drawn in summaryView by displayData instead of as a row.
            rows.add(new StatsRow(StatsRow.RowType.HEADER, 0));
        }

        // days of week
        rows.add(new StatsRow(StatsRow.RowType.OVERVIEW_TITLE, 0));

        // every displayed week
        for (int i = 0; i < weeksInMonth; i++) {
            // Week rows are added even when there are no entries, so the month grid always shows.
            rows.add(new StatsRow(StatsRow.RowType.OVERVIEW_ITEM, i));
        }

        // prepare the list of rows, only if necessary
        if (entries.size() > 0) {
            // The project recap appears only when more than one project was logged.
            int projectsCount = projectStats.entries.size();

            // project summary + each row
            if (projectsCount > 1) {
                rows.add(new StatsRow(StatsRow.RowType.PROJECT_RECAP_TITLE, 0));
                for (int i = 0; i < projectsCount; i++) {
                    rows.add(new StatsRow(StatsRow.RowType.PROJECT_RECAP_ITEM, i));
                }
            }
        }
    }


    @Override
    protected void displayData() {
        // Only in dual pane is the header refreshed outside the list.
        if (dualPane) {
            displayHeader(null);
        }

        /* notify the adapter to refresh its content */
        Logger2.debug("notify dataset changed");
        // The adapter must receive the new rows list built by prepareData before it is notified.
        adapter.items = rows;
        adapter.notifyDataSetChanged();
    }


}
