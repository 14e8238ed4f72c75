/*
 * Builds and draws a one-week statistics page from the timer records in entries, starting at
 * dateMillis. prepareData adds each record's primary tag and overlapping seconds to a UsageTracker
 * and colours the record. It then splits the week into seven day windows, storing for each the
 * range of overlapping records and their clipped total, and lists the rows to show. displayData
 * hands those rows to the LogsAdapter made in setRecyclerView, and the show methods fill holders
 * from the arrays and tracker, so prepareData must run first. Tapping a day that has begun passes
 * its start time to the pager controller.
 */
package net.dalmevia.android.clockworktomato.ui.fragments;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.dalmevia.android.clockworktomato.AppData;
import net.dalmevia.android.clockworktomato.R;
import net.dalmevia.android.clockworktomato.db.TimerRecord;
import net.dalmevia.android.clockworktomato.logs.ItemAdapter;
import net.dalmevia.android.clockworktomato.logs.LogsAdapter;
import net.dalmevia.android.clockworktomato.model.Tag;
import net.dalmevia.android.clockworktomato.model.TaskItem;
import net.dalmevia.android.clockworktomato.model.TaskParser;
import net.dalmevia.android.clockworktomato.profiles.ProfilePrefs;
import net.dalmevia.android.clockworktomato.timeutil.DateUtils;
import net.dalmevia.android.clockworktomato.timeutil.StatsRow;
import net.dalmevia.android.clockworktomato.timeutil.UsageTracker;
import net.dalmevia.android.clockworktomato.ui.activities.MotherActivity;
import net.dalmevia.android.libs.logging.Logger2;
import net.dalmevia.android.utils.widgets.PillProgressDrawable;
import net.dalmevia.android.utils.widgets.PieChartDrawable;
import net.dalmevia.android.utils.widgets.TimelineDrawable;

public final class WeeklyStatsFragment extends LogsFragment implements ItemAdapter.OnItemClickListener {

	LogsAdapter adapter; 

	// For each day, indicate the index of the first and last
	// timer record -- use -1 if it doesn't exist
	int[] dayStartIndex;
	/**
	 * Exclusive end for the subList in showItem: the index of the first record starting after the
	 * day ends, or entries.size() when none does.
	 */
	int[] dayEndIndex;
	/**
	 * Seconds of each day covered by records, with each record clipped to that day's window.
	 */
	long[] dayDurations;
	/**
	 * Seconds per tag for the whole week; feeds the pie chart, the total time and the project
	 * recap rows.
	 */
	UsageTracker projects;
    TaskParser parser;
    /**
     * prepareData replaces this list and displayData gives it to the adapter.
     */
    ArrayList<StatsRow> rows = new ArrayList<>();

	private final View.OnClickListener itemClickListener = new View.OnClickListener()   {
		@Override
		public void onClick(View v) {
			// Only rows that showItem made clickable carry a Long tag in milliseconds; the other
			// rows have no listener, so their Integer tag never reaches this cast.
			long startTime = (Long) v.getTag();
			if (startTime != -1 ) {				// discard clicks on empty rows
				MotherActivity ma = (MotherActivity) getActivity();
				ma.pagerController.setLogType(0, startTime);
			}
		}
	};

	@Override
	protected void setRecyclerView(RecyclerView listView){
		super.setRecyclerView(listView);
		adapter = new LogsAdapter(getActivity(), rows, this);
		// The show methods below fill the holder types declared by LogsAdapter.
		adapter.renderer = this;
		listView.setAdapter(adapter);
	}

	@Override
	public void onItemClick(View v, int position){}

    /**
     * Fills the week header, either in a list holder or, when holder is null as in dual pane, in
     * summaryView; errors are logged, not thrown.
     */
    public void showSummary(LogsAdapter.WeekHeaderHolder holder){
        try {
            if (loadingData) return;
            TextView lblDate, lblSubDate, lblPomodoros, lblTotalTime;
            if (holder == null) {
                lblDate = (TextView)summaryView.findViewById(R.id.summary_lbl_date);
                lblSubDate = (TextView)summaryView.findViewById(R.id.summary_lbl_subdate);
                lblPomodoros = (TextView)summaryView.findViewById(R.id.summary_lbl_pomodoros);
                lblTotalTime = (TextView)summaryView.findViewById(R.id.summary_lbl_total_time);
            } else {
                lblDate = holder.dateLabel;
                lblSubDate = holder.subdateLabel;
                lblPomodoros = holder.pomodorosLabel;
                lblTotalTime = holder.totalTimeLabel;
            }

            long timeMillis = dateMillis;
            Calendar cal = DateUtils.newCalendar();
            cal.setTimeInMillis(timeMillis);

            int week = cal.get(Calendar.WEEK_OF_YEAR);
            int year = cal.get(Calendar.YEAR);
            String dateStr = "";
            String s = AppData.getAppContext().getString(R.string.stats_CSV_week);
            // The year is wrapped in MINUTES_MARKER so that styleMarkup can style it apart from
            // the week label and number.
            dateStr += s + " " + week + " " + DateUtils.MINUTES_MARKER + year + DateUtils.MINUTES_MARKER;
            lblDate.setText( DateUtils.styleMarkup(dateStr) );

            timeMillis = dateMillis;
            String date1 = DateUtils.formatLongDatePlain(timeMillis);
            cal = DateUtils.newCalendar();
            cal.setTimeInMillis(timeMillis);
            cal.add(Calendar.DAY_OF_YEAR, 7);
            cal.add(Calendar.SECOND, -2);   // start of next week, less 2 secs = end of the week we want
            timeMillis = cal.getTimeInMillis();
            String date2 = DateUtils.formatLongDatePlain(timeMillis);

            String subDate = date1 + " - " + date2;
            lblSubDate.setText( DateUtils.styleMarkup(subDate) );

            // The pomodoro count is the number of timer records loaded for the week.
            lblPomodoros.setText( String.valueOf( entries.size() ) );
            backgroundSetter.apply(lblPomodoros, new PieChartDrawable(projects));
            lblTotalTime.setText(DateUtils.formatDateHighlighted(projects.totalTime()));
        }catch (Exception e){
            Logger2.error(e, "subDisplayHeader");
        }
    }

    public void showItem(LogsAdapter.WeekSummaryRowHolder holder, int i){
        try{
            // Returns while loading, so no view is filled from day arrays or a tracker that
            // prepareData hasn't finished.
            if (loadingData) return;
            long referenceDate = dateMillis;
            Calendar cal = DateUtils.calendarAt(referenceDate);
            cal.add(Calendar.DAY_OF_YEAR, i);
            // With mFirstHourOfDay 2 the offset is 6 hours, so the window for day i runs from
            // 06:00 that day to 06:00 the next.
            cal.add(Calendar.HOUR_OF_DAY, (ProfilePrefs.IntPref.mFirstHourOfDay.value - 1) * 6); // 1 --> 0 6 12, etc.
            // Seconds, to match the startTime and endTime of TimerRecord.
            long timeStart = cal.getTimeInMillis() / 1000L;
            long timeEnd = timeStart + 86400L;

            List<TimerRecord> sublist;
            // An empty day gets an empty list, so TimelineDrawable still draws the bare window.
            if( dayStartIndex[i] != -1 && dayEndIndex[i] > dayStartIndex[i])
                sublist = entries.subList(dayStartIndex[i], dayEndIndex[i]);
            else
                sublist = new ArrayList<>();

            holder.dayLabel.setText( "" + cal.get(Calendar.DAY_OF_MONTH) );
            holder.durationLabel.setText(dayDurations[i] > 0 ? DateUtils.formatDateHighlighted(dayDurations[i]) : "");
            backgroundSetter.apply(holder.graphRow, new TimelineDrawable(sublist, timeStart, timeEnd));

            cal = DateUtils.newCalendar();
            // now gets the same offset as timeStart, so the test is really now against midnight of
            // day i; today's row is clickable even before its shifted start.
            cal.add(Calendar.HOUR_OF_DAY, (ProfilePrefs.IntPref.mFirstHourOfDay.value - 1) * 6);
            long now = cal.getTimeInMillis() / 1000L;

            if( now >= timeStart ){
                holder.summaryRow.setTag(Long.valueOf(timeStart * 1000L));
                holder.summaryRow.setOnClickListener(itemClickListener);
            }else{
                // Future days carry -1 and no listener, so a tap does nothing.
                holder.summaryRow.setTag(Integer.valueOf(-1) );
                holder.summaryRow.setOnClickListener(null);
            }
        } catch (Exception e){
            Logger2.error(e, "subDisplayItem");
        }
    }

    public void showFooter(LogsAdapter.WeekOverviewTitleHolder holder){
        // Draws a TimelineDrawable with no records into the icon strip of the overview title.
        backgroundSetter.apply(holder.iconsView, new TimelineDrawable(null));
    }

    public void showProjects(LogsAdapter.ProjectRecapViewHolder holder, int i){
        if (loadingData) return;
        try {
            // Indexes past the tracker's entries are logged and skipped.
            if( i >= projects.entries.size() ) {
                Logger2.warn("WARNING: subDisplayProjects, index out of bounds %d/%d", i, projects.entries.size());
                return;
            }
            Tag item = projects.entryAt(i);
            // Labels come straight from Tag fields: position as the count, lastUsed as the
            // formatted duration, count as the percentage text and the pill fill.
            holder.countLabel.setText( "" + item.position);
            holder.durationLabel.setText(DateUtils.formatDateHighlighted(item.lastUsed));
            holder.nameLabel.setText(item.name);
            holder.nameLabel.setTextColor(item.palette.color);
            holder.percentageLabel.setText(String.valueOf(item.count));
            backgroundSetter.apply(holder.background, new PillProgressDrawable(holder.background, item.palette.color, item.count));
        } catch (Exception e){
            Logger2.error(e, "subDisplayProjects");
        }
    }

    @Override
    protected void prepareData(){
        // A fresh tracker on each call keeps one load's usage from adding to the last.
        parser = new TaskParser();
        projects = new UsageTracker();

        try {
            for(int i = 0; i < entries.size(); i ++ ){
                TimerRecord item = entries.get(i);
                String rawLabel = item.getLabel();
                TaskItem task = new TaskItem(rawLabel);
                // The primary tag gets the record's seconds within the shown range, and its colour
                // is stored on the record for the timeline drawing.
                TaskParser.parseAndLink(task);
                Tag tag = task.getPrimaryTag();
                projects.addUsage(tag, overlapSeconds(item.startTime, item.endTime));
                item.color = tag.palette.color;
            }
        }catch (IndexOutOfBoundsException e){
                // An index error stops the tally early; percentages are still worked out from what
                // was added.
                Logger2.warn("Weekly prepareData");
        }
        projects.recalculatePercents();


        dayStartIndex = new int[7];
        dayEndIndex = new int[7];
        dayDurations = new long[7];

        for(int i = 0; i < 7; i ++ ){
            long referenceDate = dateMillis;
            Calendar cal = DateUtils.calendarAt(referenceDate);
            cal.add(Calendar.DAY_OF_YEAR, i);
            cal.add(Calendar.HOUR_OF_DAY, (ProfilePrefs.IntPref.mFirstHourOfDay.value - 1) * 6);
            long timeStart = cal.getTimeInMillis() / 1000L;
            long timeEnd = timeStart + 86400L;

            dayStartIndex[i] = -1;
            // Defaults for a day with no records: no first index, end at the list size, zero
            // seconds.
            dayEndIndex[i] = entries.size();
            dayDurations[i] = 0;
            try {
                for(int j = 0; j < entries.size(); j ++ ) {
                    TimerRecord item = entries.get(j);
                    // Edges are exclusive, so a record ending exactly at timeStart or starting
                    // exactly at timeEnd is not counted for this day.
                    if((item.startTime < timeEnd && item.endTime > timeStart) ){
                        if( dayStartIndex[i] == -1 ) dayStartIndex[i] = j;
                        // Clipping splits records that cross a boundary: a 22:00–02:00 record with
                        // a midnight boundary adds 7200 seconds to each of the two days.
                        long endTime = item.endTime >= timeEnd ? timeEnd : item.endTime ;
                        long beginTime = item.startTime >= timeStart ? item.startTime : timeStart;
                        dayDurations[i] += endTime - beginTime;

                    }else if( item.startTime > timeEnd ){
                        // The scan stops at the first record starting after the day ends, which
                        // takes entries to be in start-time order.
                        dayEndIndex[i] = j;
                        break;
                    }
                }
            }
            catch (IndexOutOfBoundsException e){
                Logger2.warn("Weekly prepareData");
            }
        }

        rows = new ArrayList<StatsRow>();

        // 1. for tables, add the dual span header
        if( ! dualPane ){
            // In dual pane the header is not a list row; showSummary draws it into summaryView.
            rows.add( new StatsRow( StatsRow.RowType.WEEK_HEADER, 0 ) );
        }
        rows.add( new StatsRow( StatsRow.RowType.WEEK_OVERVIEW_TITLE, 0 ) );

        // 2. one row per day, in the week
        for(int i = 0; i < 7; i ++ ) {
            rows.add( new StatsRow( StatsRow.RowType.WEEK_OVERVIEW_ITEM, i ) );
        }

        // 3. project recap...
        if( entries.size() > 0 && projects.entries.size()>1 ){
            rows.add( new StatsRow( StatsRow.RowType.PROJECT_RECAP_TITLE, 0 ) );
            int l = projects.entries.size();
            for( int i = 0; i < l; i ++ ) {
                rows.add(new StatsRow(StatsRow.RowType.PROJECT_RECAP_ITEM, i));
            }
        }
    }

    @Override
    protected void displayData(){
        // In dual pane the header sits outside the list, so it is filled here and not by a row.
        if( dualPane ) showSummary(null);
        Logger2.debug("notify dataset changed");
        adapter.items = rows;
        // A full refresh, since rows may differ in count and type from the previous load.
        adapter.notifyDataSetChanged();
    }

}
