/*
 * Builds the rows of a month's statistics list in a RecyclerView from StatsRow items, using the
 * daily adapter's view-type scheme with month layouts. onCreateViewHolder maps the header,
 * overview title, overview items and project recap rows to a summary header, a seven-label weekday
 * row, week rows and project rows, and onBindViewHolder passes each holder it fills to the
 * SummaryFragment in listener. listener is a public field that the constructor does not set, so it
 * must be assigned before any row is bound.
 */
package net.dalmevia.android.clockworktomato.logs;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import net.dalmevia.android.clockworktomato.R;
import net.dalmevia.android.clockworktomato.timeutil.StatsRow;
import net.dalmevia.android.clockworktomato.timeutil.StatsRow.RowType;
import net.dalmevia.android.clockworktomato.ui.fragments.SummaryFragment;

public final class MonthLogsAdapter extends ItemAdapter {

    /***********************************************************
     *	Member properties
     ***********************************************************/

    public SummaryFragment listener;

    /***********************************************************
     *	Constructor
     ***********************************************************/

    public MonthLogsAdapter(Context context, List<StatsRow> items, OnItemClickListener c)
    {
        // No long-click listener is passed; holders receive the inherited null field.
        super(context, items, c, null);
    }

    /***********************************************************
     *	RecyclerView.Adapter method overrides
     ***********************************************************/

    @Override
    public final int getItemViewType(int index)
    {
        // Same mapping as the daily adapter: the row type's ordinal, an index into
        // RowType.values().
        return ((StatsRow)items.get(index)).type.ordinal();
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type)
    {
        BaseViewHolder h = null;
        View v = null;
        // Only the header, overview and project recap types have cases; for any other row type h
        // keeps its initial null and that is returned.
        switch (RowType.values()[type])
        {
            case HEADER:
                v = inflater.inflate(R.layout.fragment_logs_month_header, parent, false);
                h = new MonthSummaryHolder(v, clickListener, longClickListener);
                break;
            case OVERVIEW_TITLE:
                v = inflater.inflate(R.layout.fragment_logs_monthoverview_title, parent, false);
                // Unlike the daily adapter, the overview title gets its own holder, because
                // displayWeekdays fills its seven weekday labels.
                h = new MonthDaysHolder(v, clickListener, longClickListener);
                break;
            case OVERVIEW_ITEM:
                v = inflater.inflate(R.layout.fragment_logs_monthoverview_item, parent, false);
                // Overview items here are week rows of the month grid, one MonthWeekHolder each.
                h = new MonthWeekHolder(v, clickListener, longClickListener);
                break;
            case PROJECT_RECAP_TITLE:
                v = inflater.inflate(R.layout.fragment_logs_projectrecap_title, parent, false);
                // Project recap title and item reuse the daily adapter's layouts; the title is
                // never bound.
                h = new BaseViewHolder(v, clickListener, longClickListener);
                break;
            case PROJECT_RECAP_ITEM:
                v = inflater.inflate(R.layout.fragment_logs_projectrecap_item, parent, false);
                h = new MonthProjectRecapHolder(v, clickListener, longClickListener);
                break;
        }
        return h;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        // Every holder from onCreateViewHolder extends BaseViewHolder and every item is a
        // StatsRow, so both casts hold; listener must already be set because the header, weekday
        // and content cases all call it.
        final BaseViewHolder h = (BaseViewHolder)holder;
        final StatsRow row = (StatsRow)items.get(position);
        switch (row.type)
        {
            case HEADER:
                listener.displayHeader((MonthSummaryHolder)h);
                break;
            case OVERVIEW_TITLE:
                listener.displayWeekdays((MonthDaysHolder)h);
                break;
            case OVERVIEW_ITEM:
                // Each overview item is handed its own row.index. The header and weekday row take
                // no row data.
                listener.displayDay((MonthWeekHolder)h, row.index);
                break;
            case PROJECT_RECAP_TITLE:
                break;
            case PROJECT_RECAP_ITEM:
                // As with week rows, row.index selects the project rather than the adapter
                // position of the row.
                listener.displayProjects((MonthProjectRecapHolder)h, row.index);
                break;
        }
    }

    /***********************************************************
     *	Summary header view holder
     ***********************************************************/

    /**
     * Month summary header holder
     * TextView    R.id.summary_lbl_date
     * TextView    R.id.summary_lbl_pomodoros
     * TextView    R.id.summary_lbl_total_time
     */

    public static final class MonthSummaryHolder extends BaseViewHolder
    {
        public TextView dateLabel;
        public TextView pomodorosLabel;
        public TextView totalTimeLabel;

        /**
         * Constructor
         */
        public MonthSummaryHolder(View view, OnItemClickListener c, OnItemLongClickListener lc)
        {
            // Views are found once at creation, so binding only has to set their contents.
            super(view, c, lc);
            this.dateLabel = (TextView)view.findViewById(R.id.summary_lbl_date);
            this.pomodorosLabel = (TextView)view.findViewById(R.id.summary_lbl_pomodoros);
            this.totalTimeLabel = (TextView)view.findViewById(R.id.summary_lbl_total_time);
        }
    }

    /***********************************************************
     *	Month days header view holder
     ***********************************************************/

    /**
     * Month day headers holder
     * TextView[]    R.id.month_summary_day0
     *               R.id.month_summary_day1
     *               R.id.month_summary_day2
     *               R.id.month_summary_day3
     *               R.id.month_summary_day4
     *               R.id.month_summary_day5
     *               R.id.month_summary_day6
     */

    public static final class MonthDaysHolder extends BaseViewHolder
    {
        public TextView[] dayLabels;

        /**
         * Constructor
         */
        public MonthDaysHolder(View view, OnItemClickListener c, OnItemLongClickListener lc)
        {
            super(view, c, lc);
            // The array length of 7 matches the seven day label ids; dayLabels[i] is the view with
            // id month_summary_day followed by i, so the labels can be filled in a loop by index.
            dayLabels = new TextView[7];
            dayLabels[0] = (TextView)view.findViewById(R.id.month_summary_day0);
            dayLabels[1] = (TextView)view.findViewById(R.id.month_summary_day1);
            dayLabels[2] = (TextView)view.findViewById(R.id.month_summary_day2);
            dayLabels[3] = (TextView)view.findViewById(R.id.month_summary_day3);
            dayLabels[4] = (TextView)view.findViewById(R.id.month_summary_day4);
            dayLabels[5] = (TextView)view.findViewById(R.id.month_summary_day5);
            dayLabels[6] = (TextView)view.findViewById(R.id.month_summary_day6);
        }
    }

    /***********************************************************
     *	Month week item view holder
     ***********************************************************/

    /**
     * Month week item view :
     * View    R.id.month_summary_week_background
     * TextView    R.id.month_summary_tablerow_lbl_date_start
     * TextView    R.id.month_summary_tablerow_lbl_count
     * TextView    R.id.month_summary_tablerow_lbl_date_end
     */
    public static final class MonthWeekHolder extends BaseViewHolder
    {
        public View background;
        public TextView startDateLabel;
        public TextView countLabel;
        public TextView endDateLabel;

        /**
         * Constructor
         */
        public MonthWeekHolder(View view, OnItemClickListener c, OnItemLongClickListener lc)
        {
            super(view, c, lc);
            // These ids belong to fragment_logs_monthoverview_item; with another layout
            // findViewById would return null and leave the fields empty.
            this.background = view.findViewById(R.id.month_summary_week_background);
            this.startDateLabel = (TextView)view.findViewById(R.id.month_summary_tablerow_lbl_date_start);
            this.countLabel = (TextView)view.findViewById(R.id.month_summary_tablerow_lbl_count);
            this.endDateLabel = (TextView)view.findViewById(R.id.month_summary_tablerow_lbl_date_end);
        }
    }

    /***********************************************************
     *	Month Project Recap item view holder
     ***********************************************************/

    /**
     * Month Project Recap item view :
     * TextView    R.id.projectrecap_lbl_name
     * TextView    R.id.projectrecap_lbl_count
     * TextView    R.id.projectrecap_lbl_percentage
     * TextView    R.id.projectrecap_lbl_duration
     * View        R.id.projectrecap_bg
     */
    public static final class MonthProjectRecapHolder extends BaseViewHolder
    {
        public View background;
        public TextView nameLabel;
        public TextView countLabel;
        public TextView percentageLabel;
        public TextView durationLabel;

        /**
         * Constructor
         */
        public MonthProjectRecapHolder(View view,
                                       OnItemClickListener c,
                                       OnItemLongClickListener lc)
        {
            super(view, c, lc);
            // Same ids as the daily ProjectRecapHolder, which lets both holders work with the
            // shared fragment_logs_projectrecap_item layout.
            this.background = view.findViewById(R.id.projectrecap_bg);
            this.nameLabel = (TextView)view.findViewById(R.id.projectrecap_lbl_name);
            this.countLabel = (TextView)view.findViewById(R.id.projectrecap_lbl_count);
            this.percentageLabel = (TextView)view.findViewById(R.id.projectrecap_lbl_percentage);
            this.durationLabel = (TextView)view.findViewById(R.id.projectrecap_lbl_duration);
        }
    }
}
