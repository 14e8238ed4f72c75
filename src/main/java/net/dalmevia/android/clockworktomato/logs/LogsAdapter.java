/*
 * Turns a list of StatsRow entries into a multi-type RecyclerView, using each row's RowType as the
 * view type and to choose the layout and holder. onCreateViewHolder inflates one of five layouts
 * and wraps it in a holder that caches its child views. onBindViewHolder then hands each holder to
 * the renderer fragment to fill, passing row.index for repeated item rows. The renderer field must
 * be set before the first bind, since binding dereferences it without a check.
 */
package net.dalmevia.android.clockworktomato.logs;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import net.dalmevia.android.clockworktomato.R;
import net.dalmevia.android.clockworktomato.timeutil.StatsRow;
import net.dalmevia.android.clockworktomato.ui.fragments.WeeklyStatsFragment;

public final class LogsAdapter extends ItemAdapter<StatsRow, ItemAdapter.BaseViewHolder> {
    public WeeklyStatsFragment renderer;

    public LogsAdapter(Context context, List<StatsRow> rows, OnItemClickListener cListener) {
        // Only a click listener is taken; the long-click slot is null, so no row gets a long-click
        // handler.
        super(context, rows, cListener, null);
    }

    @Override public int getItemViewType(int position) {
        StatsRow.RowType type = items.get(position).type;
        // The enum ordinal is the view type, and onCreateViewHolder maps it back with
        // values()[viewType]; this round trip works because values() is indexed by ordinal.
        return type.ordinal();
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        BaseViewHolder viewHolder = null;
        switch (StatsRow.RowType.values()[viewType]) {
            case WEEK_HEADER:
                View h0 = inflater.inflate(R.layout.fragment_logs_week_header, parent, false);
                viewHolder = new WeekHeaderHolder(h0, clickListener,
                        longClickListener);
                break;
            case WEEK_OVERVIEW_TITLE:
                View h1 = inflater.inflate(R.layout.fragment_logs_weekoverview_title, parent, false);
                viewHolder = new WeekOverviewTitleHolder(h1, clickListener,
                        longClickListener);
                break;
            case WEEK_OVERVIEW_ITEM:
                View h2 = inflater.inflate(R.layout.fragment_logs_weekoverview_item, parent, false);
                viewHolder = new WeekSummaryRowHolder(h2, clickListener,
                                                      longClickListener);
                break;
            case PROJECT_RECAP_TITLE:
                View h3 = inflater.inflate(R.layout.fragment_logs_projectrecap_title, parent, false);
                // The project recap title gets a plain BaseViewHolder and has no case in
                // onBindViewHolder, so it shows its inflated layout as is.
                viewHolder = new ItemAdapter.BaseViewHolder(h3, clickListener,
                                                            longClickListener);
                break;
            case PROJECT_RECAP_ITEM:
                View h4 = inflater.inflate(R.layout.fragment_logs_projectrecap_item, parent, false);
                viewHolder = new ProjectRecapViewHolder(h4, clickListener,
                        longClickListener);
                break;
        }
        // A view type outside the five handled constants leaves this null.
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        StatsRow row = items.get(position);
        // Each cast matches the holder built for the same RowType in onCreateViewHolder, since
        // RecyclerView only binds a holder to rows of the view type it was created for.
        switch (row.type) {
            case WEEK_HEADER:
                renderer.showSummary((WeekHeaderHolder)holder);
                break;
            case WEEK_OVERVIEW_TITLE:
                renderer.showFooter((WeekOverviewTitleHolder)holder);
                break;
            case WEEK_OVERVIEW_ITEM:
                // row.index tells the renderer which overview entry to draw; every overview item
                // row shares this holder type.
                renderer.showItem((WeekSummaryRowHolder)holder, row.index);
                break;
            case PROJECT_RECAP_ITEM:
                // Project items likewise pass row.index, while the header and overview title need
                // no index.
                renderer.showProjects((ProjectRecapViewHolder)holder, row.index);
                break;
        }
    }

    /**
     * Caches the header labels at creation so that each bind only sets their content.
     */
    public static final class WeekHeaderHolder extends BaseViewHolder {
        public TextView dateLabel, subdateLabel, pomodorosLabel, totalTimeLabel;

        public WeekHeaderHolder(View view, OnItemClickListener cListener, OnItemLongClickListener lListener) {
            super(view, cListener, lListener);

            dateLabel = (TextView)view.findViewById(R.id.summary_lbl_date);
            subdateLabel = (TextView)view.findViewById(R.id.summary_lbl_subdate);
            pomodorosLabel = (TextView)view.findViewById(R.id.summary_lbl_pomodoros);
            totalTimeLabel = (TextView)view.findViewById(R.id.summary_lbl_total_time);
        }
    }

    public static final class WeekOverviewTitleHolder extends BaseViewHolder {
        public WeekOverviewTitleHolder(View view, OnItemClickListener cListener, OnItemLongClickListener lListener) {
            super(view, cListener, lListener);

            // Kept as a plain View; the renderer decides how to show it.
            iconsView = view.findViewById(R.id.week_summary_tablerow_graph_icons);
        }

        public View iconsView;
    }

    public static final class WeekSummaryRowHolder extends BaseViewHolder {
        public WeekSummaryRowHolder(View view, OnItemClickListener cListener, OnItemLongClickListener lListener) {
            super(view, cListener, lListener);

            // The summary and graph rows are kept as plain Views for the renderer, alongside the
            // two labels.
            summaryRow = view.findViewById(R.id.week_summary_tablerow);
            graphRow = view.findViewById(R.id.week_summary_tablerow_graph);
            dayLabel = (TextView)view.findViewById(R.id.week_summary_tablerow_lbl_day);
            durationLabel = (TextView)view.findViewById(R.id.week_summary_tablerow_lbl_duration);
        }

        public View summaryRow, graphRow;
        public TextView dayLabel, durationLabel;
    }

    public static final class ProjectRecapViewHolder extends BaseViewHolder {
        public ProjectRecapViewHolder(View view, OnItemClickListener cListener, OnItemLongClickListener lListener) {
            super(view, cListener, lListener);

            // The background view is cached with the four labels so the renderer can style the
            // whole row.
            background = view.findViewById(R.id.projectrecap_bg);
            nameLabel = (TextView)view.findViewById(R.id.projectrecap_lbl_name);
            countLabel = (TextView)view.findViewById(R.id.projectrecap_lbl_count);
            percentageLabel = (TextView)view.findViewById(R.id.projectrecap_lbl_percentage);
            durationLabel = (TextView)view.findViewById(R.id.projectrecap_lbl_duration);
        }

        public View background;
        public TextView nameLabel, countLabel, percentageLabel, durationLabel;
    }
}
