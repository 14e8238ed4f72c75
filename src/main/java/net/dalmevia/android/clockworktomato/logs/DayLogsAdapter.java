/*
 * Builds the rows of a day's statistics list in a RecyclerView from StatsRow items. Each row's
 * RowType ordinal serves as its view type: onCreateViewHolder turns it back into a RowType and
 * inflates the matching layout and holder, and onBindViewHolder passes content holders to the
 * StatsFragment in listener, which fills them. The listener field is public and not set by the
 * constructor, so it must be assigned before rows are bound. Title and footer rows are inflated
 * but never filled here.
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
import net.dalmevia.android.clockworktomato.ui.fragments.StatsFragment;
import net.dalmevia.android.utils.widgets.TintableImageView;

public final class DayLogsAdapter extends ItemAdapter {

    /***********************************************************
     *	Member properties
     ***********************************************************/

    public StatsFragment listener;

    /***********************************************************
     *	Constructor
     ***********************************************************/

    public DayLogsAdapter(
            Context context,
            List items,
            OnItemClickListener listener,
            OnItemLongClickListener longListener)
    {
        // items is a raw List, but getItemViewType and onBindViewHolder cast each element to
        // StatsRow, so every element must be one.
        super(context, items, listener, longListener);
    }

    /***********************************************************
     *	RecyclerView.Adapter method overrides
     ***********************************************************/

    @Override
    public final int getItemViewType(int index)
    {
        // The view type is the row type's ordinal, because onCreateViewHolder uses it as an index
        // into RowType.values().
        return ((StatsRow)items.get(index)).type.ordinal();
    }

    /**
     * type is what getItemViewType returned, so RowType.values()[type] gives back the row's own
     * RowType: a TASK_RECAP_ITEM row reports its ordinal, and indexing values() with that number
     * yields TASK_RECAP_ITEM again, which picks the task recap layout and TaskRecapHolder. Both
     * sides use the same ordinals, so reordering RowType keeps them in step.
     */
    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type)
    {
        // For a row type with no case below, h keeps this null and null is returned.
        BaseViewHolder h = null;
        View v = null;
        switch (RowType.values()[type])
        {
            case HEADER:
                // Layouts come from the inflater kept by ItemAdapter; attachToRoot is false
                // because the RecyclerView attaches the row itself.
                v = inflater.inflate(R.layout.fragment_logs_day_header, parent, false);
                h = new DayHeaderHolder(v, clickListener, longClickListener);
                break;
            case OVERVIEW_TITLE:
                v = inflater.inflate(R.layout.fragment_logs_dayoverview_title, parent, false);
                // Title rows use the plain BaseViewHolder because onBindViewHolder leaves them as
                // inflated, so no views need looking up.
                h = new BaseViewHolder(v, clickListener, longClickListener);
                break;
            case OVERVIEW_ITEM:
                v = inflater.inflate(R.layout.fragment_logs_dayoverview_item, parent, false);
                h = new DayOverviewHolder(v, clickListener, longClickListener);
                break;
            case PROJECT_RECAP_TITLE:
                v = inflater.inflate(R.layout.fragment_logs_projectrecap_title, parent, false);
                h = new BaseViewHolder(v, clickListener, longClickListener);
                break;
            case PROJECT_RECAP_ITEM:
                v = inflater.inflate(R.layout.fragment_logs_projectrecap_item, parent, false);
                h = new ProjectRecapHolder(v, clickListener, longClickListener);
                break;
            case TASK_RECAP_TITLE:
                v = inflater.inflate(R.layout.fragment_logs_taskrecap_title, parent, false);
                h = new BaseViewHolder(v, clickListener, longClickListener);
                break;
            case TASK_RECAP_ITEM:
                v = inflater.inflate(R.layout.fragment_logs_taskrecap_item, parent, false);
                h = new TaskRecapHolder(v, clickListener, longClickListener);
                break;
            case TASK_RECAP_FOOTER:
                v = inflater.inflate(R.layout.fragment_logs_taskrecap_footer, parent, false);
                // The footer holder wires its close button to the click listener when it is
                // created, so a footer click reaches the same listener as the rows.
                h = new TaskFooterHolder(v, clickListener, longClickListener);
                break;
        }
        return h;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        // Both casts match what this adapter deals in: every holder from onCreateViewHolder
        // extends BaseViewHolder, and every item is a StatsRow.
        final BaseViewHolder h = (BaseViewHolder)holder;
        final StatsRow row = (StatsRow)items.get(position);
        // Each cast must match the holder created for the same row type in onCreateViewHolder.
        // Header and overview read their data from the fragment itself; recap items are given
        // row.index. Title, footer and any unlisted type need no binding.
        switch (row.type)
        {
            case HEADER:
                // listener must already be assigned here, or this call throws NullPointerException
                // on the first header row.
                listener.displayHeader((DayHeaderHolder)h);
                break;
            case OVERVIEW_TITLE:
                break;
            case OVERVIEW_ITEM:
                listener.displayOverview((DayOverviewHolder)h);
                break;
            case PROJECT_RECAP_ITEM:
                // The fragment receives row.index rather than the adapter position: a project row
                // at position 5 whose index is 0 passes 0, so rows above it do not enter the
                // number.
                listener.displayProjects((ProjectRecapHolder)h, row.index);
                break;
            case TASK_RECAP_TITLE:
                break;
            case TASK_RECAP_ITEM:
                // Task rows work the same way; the TaskRecapHolder passed in already has its edit
                // and delete buttons wired by its constructor.
                listener.displayTasks((TaskRecapHolder)h, row.index);
                break;
            case TASK_RECAP_FOOTER:
                break;
        }
    }

    /***********************************************************
     *	Summary header view holder
     ***********************************************************/

    /**
     * Summary header :
     * TextView    R.id.summary_lbl_date
     * TextView    R.id.summary_lbl_pomodoros
     * TextView    R.id.summary_lbl_total_time
     */
    public static final class DayHeaderHolder extends BaseViewHolder
    {
        public TextView dateLabel;
        public TextView pomodorosLabel;
        public TextView totalTimeLabel;

        /**
         * Constructor
         */
        public DayHeaderHolder(View view,
                               OnItemClickListener c,
                               OnItemLongClickListener lc)
        {
            // Each holder looks its views up once here, so the fragment's display methods can set
            // them on every bind without repeated findViewById calls.
            super(view, c, lc);
            this.dateLabel = (TextView)view.findViewById(R.id.summary_lbl_date);
            this.pomodorosLabel = (TextView)view.findViewById(R.id.summary_lbl_pomodoros);
            this.totalTimeLabel = (TextView)view.findViewById(R.id.summary_lbl_total_time);
        }
    }

    /***********************************************************
     *	Project Recap item view holder
     ***********************************************************/

    /**
     * Project Recap item view :
     * View        R.id.projectrecap_bg
     * TextView    R.id.projectrecap_lbl_name
     * TextView    R.id.projectrecap_lbl_count
     * TextView    R.id.projectrecap_lbl_percentage
     * TextView    R.id.projectrecap_lbl_duration
     */
    public static final class ProjectRecapHolder extends BaseViewHolder
    {
        public View background;
        public TextView nameLabel;
        public TextView countLabel;
        public TextView percentageLabel;
        public TextView durationLabel;

        /**
         * Constructor
         */
        public ProjectRecapHolder(View view,
                                  OnItemClickListener c,
                                  OnItemLongClickListener lc)
        {
            super(view, c, lc);
            // These ids are the same ones the month adapter's project holder uses, which lets both
            // adapters inflate fragment_logs_projectrecap_item.
            this.background = view.findViewById(R.id.projectrecap_bg);
            this.nameLabel = (TextView)view.findViewById(R.id.projectrecap_lbl_name);
            this.countLabel = (TextView)view.findViewById(R.id.projectrecap_lbl_count);
            this.percentageLabel = (TextView)view.findViewById(R.id.projectrecap_lbl_percentage);
            this.durationLabel = (TextView)view.findViewById(R.id.projectrecap_lbl_duration);
        }
    }

    /***********************************************************
     *	Day Overview item view holder
     ***********************************************************/

    /**
     * Day Overview view :
     * View    R.id.day_summary_graph_dayframe
     * View    R.id.day_summary_graph_dayline
     */
    public static final class DayOverviewHolder extends BaseViewHolder
    {
        public View graphFrame;
        public View graphLine;

        /**
         * Constructor
         */
        public DayOverviewHolder(View view,
                                 OnItemClickListener c,
                                 OnItemLongClickListener lc)
        {
            super(view, c, lc);
            // Only the two graph views are held; displayOverview receives this holder and works
            // with them.
            this.graphFrame = view.findViewById(R.id.day_summary_graph_dayframe);
            this.graphLine = view.findViewById(R.id.day_summary_graph_dayline);
        }
    }

    /***********************************************************
     *	Task Recap item view holder
     ***********************************************************/

    /**
     * Task recap view :
     * View    R.id.logrecord_bg
     * View    R.id.taskrecap_color
     * TextView    R.id.taskrecap_lbl_starttime
     * TextView    R.id.taskrecap_lbl_duration
     * TextView    R.id.taskrecap_lbl_endtime
     * TextView    R.id.taskrecap_lbl_taskproject
     * TextView    R.id.taskrecap_lbl_task
     * View    R.id.logrecord_actions
     * View    R.id.logrecord_edit_task
     * View    R.id.logrecord_delete_record
     * TintableImageView    R.id.logrecord_edit_task_icon
     * TintableImageView    R.id.logrecord_delete_icon
     */
    public static final class TaskRecapHolder extends BaseViewHolder
    {
        public View background;
        public View colorBar;
        public TextView startTimeLabel;
        public TextView durationLabel;
        public TextView endTimeLabel;
        public TextView projectLabel;
        public TextView taskLabel;
        public View actionsLayout;
        public View editButton;
        public View deleteButton;
        public TintableImageView editIcon;
        public TintableImageView deleteIcon;

        /**
         * Constructor
         */
        public TaskRecapHolder(View view,
                               OnItemClickListener c,
                               OnItemLongClickListener lc)
        {
            super(view, c, lc);
            this.background = view.findViewById(R.id.logrecord_bg);
            this.colorBar = view.findViewById(R.id.taskrecap_color);
            this.startTimeLabel = (TextView)view.findViewById(R.id.taskrecap_lbl_starttime);
            this.durationLabel = (TextView)view.findViewById(R.id.taskrecap_lbl_duration);
            this.endTimeLabel = (TextView)view.findViewById(R.id.taskrecap_lbl_endtime);
            this.projectLabel = (TextView)view.findViewById(R.id.taskrecap_lbl_taskproject);
            this.taskLabel = (TextView)view.findViewById(R.id.taskrecap_lbl_task);
            this.actionsLayout = view.findViewById(R.id.logrecord_actions);
            this.editButton = view.findViewById(R.id.logrecord_edit_task);
            // Edit and delete share the holder's clickListener, so the View passed to its onClick
            // is what tells the two actions apart.
            this.editButton.setOnClickListener(clickListener);
            this.deleteButton = view.findViewById(R.id.logrecord_delete_record);
            this.deleteButton.setOnClickListener(clickListener);
            // The icons are cast to TintableImageView, so the layout must declare them as that
            // widget type.
            this.editIcon = (TintableImageView)view.findViewById(R.id.logrecord_edit_task_icon);
            this.deleteIcon = (TintableImageView)view.findViewById(R.id.logrecord_delete_icon);
        }
    }

    /***********************************************************
     *	Task Recap footer view holder
     ***********************************************************/

    /**
     * Task recap footer view :
     * View    R.id.taskrecap_footer_close
     */
    public static final class TaskFooterHolder extends BaseViewHolder
    {
        public View closeButton;

        /**
         * Constructor
         */
        public TaskFooterHolder(View view,
                                OnItemClickListener c,
                                OnItemLongClickListener lc)
        {
            super(view, c, lc);
            this.closeButton = view.findViewById(R.id.taskrecap_footer_close);
            // Like the task buttons, the close button is wired on creation; onBindViewHolder does
            // nothing for footer rows.
            this.closeButton.setOnClickListener(clickListener);
        }
    }
}
