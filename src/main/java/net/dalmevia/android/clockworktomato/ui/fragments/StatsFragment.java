/*
 * Shows one day's timer records as a RecyclerView list with a summary header, a timeline overview,
 * a per-project recap and one row per record. prepareData reads the inherited entries, totals each
 * record's seconds under its primary tag in projectStats, and flattens the day into StatsRow rows.
 * displayData then hands those rows to the DayLogsAdapter, and the public display methods fill the
 * adapter's holders from entries and projectStats. Clicks on record rows open EditRecordActivity
 * or a delete confirmation, and both paths end in reloadAndDisplayData2. recordsStart, written by
 * prepareData, is the boundary the click handlers use to decide which positions are record rows.
 */
package net.dalmevia.android.clockworktomato.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import net.dalmevia.android.clockworktomato.AppData;
import net.dalmevia.android.clockworktomato.R;
import net.dalmevia.android.clockworktomato.anim.MarginSlideAnimation;
import net.dalmevia.android.clockworktomato.db.AppDatabase;
import net.dalmevia.android.clockworktomato.db.StatsTable;
import net.dalmevia.android.clockworktomato.db.TimerRecord;
import net.dalmevia.android.clockworktomato.logs.DayLogsAdapter;
import net.dalmevia.android.clockworktomato.logs.ItemAdapter;
import net.dalmevia.android.clockworktomato.model.Item;
import net.dalmevia.android.clockworktomato.model.Tag;
import net.dalmevia.android.clockworktomato.model.TaskItem;
import net.dalmevia.android.clockworktomato.model.TaskList;
import net.dalmevia.android.clockworktomato.model.TaskParser;
import net.dalmevia.android.clockworktomato.profiles.GlobalSettings;
import net.dalmevia.android.clockworktomato.timeutil.DateUtils;
import net.dalmevia.android.clockworktomato.timeutil.StatsRow;
import net.dalmevia.android.clockworktomato.timeutil.UsageTracker;
import net.dalmevia.android.clockworktomato.ui.activities.EditRecordActivity;
import net.dalmevia.android.libs.screen.ScreenUtils;
import net.dalmevia.android.libs.logging.Logger2;
import net.dalmevia.android.utils.VibrationHelper;
import net.dalmevia.android.utils.dialogs.ButtonDialog;
import net.dalmevia.android.utils.dialogs.MessageDialog;
import net.dalmevia.android.utils.widgets.CenterMarkerDrawable;
import net.dalmevia.android.utils.widgets.PieChartDrawable;
import net.dalmevia.android.utils.widgets.PillProgressDrawable;
import net.dalmevia.android.utils.widgets.RoundRectDrawable;
import net.dalmevia.android.utils.widgets.TimelineDrawable;

/**
 * Implements a fragment displaying the daily stats
 */
//OPT use a recordSet class instead of cost extractRecords in case of notify change.
public final class StatsFragment extends LogsFragment implements ItemAdapter.OnItemClickListener, ItemAdapter.OnItemLongClickListener {

    /**
     * Rebuilt as a new list by each prepareData call rather than cleared, so displayData must hand
     * the new list to the adapter through adapter.items; the adapter constructor only received the
     * first, empty list.
     */
    ArrayList<StatsRow> rows = new ArrayList<>();
    /**
     * Index in rows of the first TASK_RECAP_ITEM row. It stays -1 until a day with entries is prepared, and
     * clicks on rows before it are ignored.
     */
    private int recordsStart = -1;
    /**
     * Six dp converted to pixels once in setRecyclerView, because the conversion needs the
     * activity; it is passed to each project label's RoundRectDrawable in displayTasks.
     */
    private float sixDpPx;
    TaskParser dataHelper;
    /**
     * Per-project usage rebuilt in prepareData and read by the header's pie chart and total time,
     * by displayProjects and by the project row count.
     */
    UsageTracker projectStats;
    DayLogsAdapter adapter;

    /* protected ------------------------------------------------------------------------------- */


    /**
     * When returning from the edit record activity/fragment, request the data to be reloaded.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads whatever the result code is, so returning from a cancelled edit still triggers a
        // reload.
        reloadAndDisplayData2();
    }


    /**
     * Prepares the adapter and listeners for the logged entries
     */
    @Override
    protected void setRecyclerView(RecyclerView recyclerView) {
        super.setRecyclerView(recyclerView);

        sixDpPx = ScreenUtils.dpToPixelsX(getActivity(), 6.0f);

        // The fragment is passed twice because it implements both ItemAdapter.OnItemClickListener
        // and ItemAdapter.OnItemLongClickListener; adapter.listener is pointed at it as well.
        adapter = new DayLogsAdapter(getActivity(), rows, this, this);
        adapter.listener = this;

        recyclerView.setAdapter(adapter);
    }


    /* events ---------------------------------------------------------------------------------- */


    /**
     * This is the entry point on the recycler view to manage all clicks
     */
    @Override
    public void onItemClick(View view, int position) {

        // Positions before the first record row are ignored. For example, with recordsStart at 7,
        // a click at position 3 (a project row) gives -4 and returns; the footer row comes after
        // the records, so its close button passes.
        if (position - recordsStart < 0) {
            return;
        }

        switch (view.getId()) {
        /* overall layout actions */
            case R.id.taskrecap_footer_close:
                // The setting is stored first so that the reload's prepareData no longer adds the
                // TASK_RECAP_FOOTER row.
                GlobalSettings.hideTaskrecapFooter();
                reloadAndDisplayData2();
                break;

            /* item actions */
            case R.id.logrecord_edit_task:
                editRecordTask2(position);
                break;
            case R.id.logrecord_delete_record:
                deleteRecord(position);
                break;

        }
    }


    /**
     * Open the edit task activity, passing the task to edit
     */
    private void editRecordTask2(int position) {
        // Two lookups are needed: the adapter position selects a StatsRow, and that row's index is
        // the position in entries, because prepareData builds each TASK_RECAP_ITEM row with its
        // entries index. Only the upper bounds are checked, and both stop with a warning.
        if (position >= rows.size()) {
            Logger2.warn("WARNING: editRecordTask1, index out of bounds %d/%d", position, rows.size());
            return;
        }

        int index2 = rows.get(position).index;
        if (index2 >= entries.size()) {
            Logger2.warn("WARNING: editRecordTask2, index out of bounds %d/%d", index2, entries.size());
            return;
        }

        TimerRecord record = entries.get(index2);
        Bundle bundle = new Bundle();
        // Record times are kept in seconds and multiplied by 1000, so the extras carry
        // milliseconds; a start of 3600 s is sent as 3600000.
        bundle.putLong("EdReAc_LogDbId", record.id);
        bundle.putLong("EdReAc_StartTimeMillis", record.startTime * 1000);
        bundle.putLong("EdReAc_EndTimeMillis", record.endTime * 1000);
        bundle.putString("EdReAc_TaskName", record.getLabel());

        Intent intent;
        intent = new Intent(getActivity(), EditRecordActivity.class);
        intent.putExtras(bundle);
        // The result comes back through onActivityResult, which reloads the data.
        startActivityForResult(intent, 0);
    }


    /* events ---------------------------------------------------------------------------------- */


    ButtonDialog.ActionListener deleteListener = new ButtonDialog.ActionListener() {
        // Only the callback that carries data acts; this plain one leaves the record untouched.
        @Override
        public void onDialogAction(ButtonDialog dialog) {
            /* nothing to do */
        }

        @Override
        public void onDialogActionWithData(ButtonDialog dialog, Bundle data) {
            // The id is the one deleteRecord put under STAT_ID in the dialog's bundle; -1 is the
            // default when the key is absent, and then nothing is deleted.
            long id = data.getLong("STAT_ID", -1);
            if (id != -1) {
                Logger2.debug("onReallyDeleteStat id=" + id);
                // The row is deleted and the list reloaded only when AppDatabase.getInstance()
                // returns an instance.
                if (AppDatabase.getInstance() != null) {
                    StatsTable.deleteById(id);
                    reloadAndDisplayData2();
                }
            }
        }
    };


    /* display ------------------------------------------------------------------------------- */


    @Override
    public boolean onItemLongClick(View view, int position) {
        // Uses the same recordsStart filter as onItemClick.
        if (position - recordsStart < 0) {
            return false;
        }

        switch (view.getId()) {
            /* item actions */
            case R.id.logrecord_bg:
                // A long press on a record's background gives haptic feedback and slides that
                // row's actions panel in with a MarginSlideAnimation; displayTasks hides the panel
                // again when the holder is rebound.
                VibrationHelper.vibrate2();

                View actionsView = view.findViewById(R.id.logrecord_actions);

                actionsView.startAnimation(new MarginSlideAnimation(actionsView, 300, 3, false));

                view.invalidate();
                break;
        }

        // Returns false on every path, including after showing the panel.
        return false;
    }


    /**
     * Builds a confirmation message from the record's date, start time, duration and label; the
     * delete itself happens only in deleteListener after the dialog reports its action.
     */
    private void deleteRecord(int position) {

        if (position >= rows.size()) {
            Logger2.warn("WARNING: deleteRecord1, index out of bounds %d/%d", position, rows.size());
            return;
        }

        int index2 = rows.get(position).index;
        if (index2 >= entries.size()) {
            Logger2.warn("WARNING: deleteRecord2, index out of bounds %d/%d", index2, entries.size());
            return;
        }

        TimerRecord record = entries.get(index2);
        final long id = record.id;

        Logger2.debug("deleteRecord id=" + id);

        Activity act = this.getActivity();

        String title = act.getString(R.string.stats_delete_title);

        String message = act.getString(R.string.stats_delete_confirm) + "\n\n";
        // The Date needs milliseconds, while DateUtils.formatClockTime below is given the raw
        // seconds.
        long startMillis = record.startTime * 1000;
        Date date = new Date(startMillis);
        // Takes the localized long date pattern from the platform DateFormat and reuses it through
        // a new SimpleDateFormat to print the record's day.
        String pattern = ((SimpleDateFormat) DateFormat.getLongDateFormat(AppData.getAppContext())).toPattern();
        message += new SimpleDateFormat(pattern).format(date) + ",\n";
        message += "@ " + DateUtils.formatClockTime(record.startTime) + "\n";
        // The duration here is the record's full end minus start, unlike displayTasks, which shows
        // overlapSeconds.
        message += act.getString(R.string.stats_CSV_duration) + ": " + DateUtils.formatDateHighlighted(record.endTime - record.startTime) + "\n\n";
        message += record.getLabel();

        MessageDialog dlg = new MessageDialog(act, title, message);
        // The id travels in the dialog's bundle so that the shared deleteListener can tell which
        // record to remove.
        dlg.bundle.putLong("STAT_ID", id);
        dlg.centered2 = true;
        // The centering flag is also stored under the DSM_message_centered_horiz key.
        dlg.putBoolean("DSM_message_centered_horiz", dlg.centered2);
        dlg.enableDimScreen();
        dlg.setTitleColor(ButtonDialog.TitleColor.RED);
        dlg.setButtonType(ButtonDialog.ButtonType.CANCEL_OK);
        dlg.setFinishOnOutsideTouch(true);
        dlg.listener = deleteListener;
        dlg.setTag(1003);
        dlg.show();
    }


    /**
     * Updates the contents of the Header
     */
    public void displayHeader(DayLogsAdapter.DayHeaderHolder holder) {
        // While the inherited loadingData flag is set, the display methods return without touching
        // the views.
        if (loadingData) {
            return;
        }
        try {
            // find the elements
            TextView dateLabel, pomodorosLabel, totalTimeLabel;
            // displayData passes null in dual pane, and the labels are then taken from
            // summaryView; otherwise they come from the HEADER row's holder.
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

            // update the values
            dateLabel.setText(DateUtils.formatLongDate(dateMillis));
            // The count shown is the number of records in entries.
            pomodorosLabel.setText(String.valueOf(entries.size()));
            backgroundSetter.apply(pomodorosLabel, new PieChartDrawable(projectStats));
            totalTimeLabel.setText(DateUtils.formatDateHighlighted(projectStats.totalTime()));
        } catch (Exception ignore) {
            Logger2.warn(ignore, "subDisplayHeader");
        }

    }


    /**
     * Updates the overview graph
     */
    public void displayOverview(DayLogsAdapter.DayOverviewHolder holder) {
        if (loadingData) {
            return;
        }
        try {
            // paint the contents
            // OPT also draw a filling in another color from month summary to end of day(s), to show how far the day was started/ended
            // this would allow to display the usage vs existence ratio without the idle part of the graph
            backgroundSetter.apply(holder.graphFrame, new TimelineDrawable(null));
            // The frame gets a TimelineDrawable built with null, and the line gets one built from
            // entries bounded by the inherited startSeconds and endSeconds.
            backgroundSetter.apply(holder.graphLine, new TimelineDrawable(entries, startSeconds, endSeconds));
        } catch (Exception ignore) {
            Logger2.warn(ignore, "subDisplayOverview");
        }
    }


    /**
     * Updates the content of the "Most used projects" section
     */
    public void displayProjects(DayLogsAdapter.ProjectRecapHolder holder, int position) {
        if (loadingData) {
            return;
        }
        try {
            // position is used directly as the index in projectStats; the tag's position, lastUsed
            // (formatted as a duration) and count fill the labels, and count also drives the pill.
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


    /**
     * Update the record at the specified position
     */
    public void displayTasks(DayLogsAdapter.TaskRecapHolder holder, int position) {
        if (loadingData) {
            return;
        }
        // Here position indexes entries directly.
        if (position >= entries.size()) {
            Logger2.warn("WARNING: subDisplayTasks, index out of bounds %d/%d", position, entries.size());
            return;
        }

        try {
            TimerRecord record = entries.get(position);

            // update the values
            holder.startTimeLabel.setText(DateUtils.formatClockTime(record.startTime));
            holder.endTimeLabel.setText(DateUtils.formatClockTime(record.endTime));
            // The clock labels show the record's full start and end, while the duration is
            // overlapSeconds, the same value prepareData adds to projectStats.
            holder.durationLabel.setText(DateUtils.formatDateHighlighted(overlapSeconds(record.startTime, record.endTime)));

            Item item;
            String text = record.getLabel();
            // An empty label falls back to TaskList.projectless and hides both text labels; the
            // colour bar and icon tints still use that item's palette colour.
            if (text.length() > 0) {
                TaskItem task = new TaskItem(text);
                TaskParser.parseAndLink(task);
                task.applyPlainStyle();
                item = task.getPrimaryTag();

                // copy the display
                holder.taskLabel.setText(task.plainDisplay);
                holder.projectLabel.setVisibility(View.VISIBLE);
                holder.taskLabel.setVisibility(View.VISIBLE);
            } else {
                item = TaskList.projectless;
                holder.projectLabel.setVisibility(View.GONE);
                holder.taskLabel.setVisibility(View.GONE);
            }

            int color = item.palette.color;
            backgroundSetter.apply(holder.colorBar, new CenterMarkerDrawable(color));
            holder.projectLabel.setText(item.name);
            backgroundSetter.apply(holder.projectLabel, new RoundRectDrawable(color, sixDpPx));

            // hide the actions slider in case it was showing on recycling
            holder.actionsLayout.setVisibility(View.GONE);
            // Tinting the edit and delete icons with the project colour matches them to the row's
            // colour bar.
            holder.editIcon.setTintColor(color);
            holder.deleteIcon.setTintColor(color);
        } catch (Exception ignore) {
            Logger2.warn(ignore, "subDisplayTasks");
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
        // Each record adds its overlapSeconds under its primary tag, and its colour is stored on
        // the TimerRecord itself.
        for (TimerRecord rec : entries) {
            String text = rec.getLabel();
            TaskItem task = new TaskItem(text);
            TaskParser.parseAndLink(task);
            Tag tag = task.getPrimaryTag();
            projectStats.addUsage(tag, overlapSeconds(rec.startTime, rec.endTime));

            rec.color = tag.palette.color;
        }
        // Runs once, after every usage has been added, so the figures cover the whole day.
        projectStats.recalculatePercents();

        // prepare the list of rows
        rows = new ArrayList<StatsRow>();

        // header row
        if (!dualPane) {
            // In dual pane no HEADER row is added, because displayData fills the separate
            // summaryView through displayHeader(null).
            rows.add(new StatsRow(StatsRow.RowType.HEADER, 0));
        }

        // A day without entries gets at most the HEADER row, and recordsStart keeps its previous
        // value.
        if (entries.size() > 0) {

            // overview rows
            rows.add(new StatsRow(StatsRow.RowType.OVERVIEW_TITLE, 0));
            rows.add(new StatsRow(StatsRow.RowType.OVERVIEW_ITEM, 0));
            // The project section appears only when more than one project was used; a single
            // project gets no recap rows.
            int projectsCount = projectStats.entries.size();

            // project summary + each row
            if (projectsCount > 1) {
                rows.add(new StatsRow(StatsRow.RowType.PROJECT_RECAP_TITLE, 0));
                for (int i = 0; i < projectsCount; i++) {
                    rows.add(new StatsRow(StatsRow.RowType.PROJECT_RECAP_ITEM, i));
                }
            }

            // task recap header row
            int recordsCount = entries.size();
            // recordsStart is taken right after this row. For example, single pane with two
            // projects gives HEADER, OVERVIEW_TITLE, OVERVIEW_ITEM, PROJECT_RECAP_TITLE, two
            // PROJECT_RECAP_ITEM rows and TASK_RECAP_TITLE, so recordsStart is 7.
            rows.add(new StatsRow(StatsRow.RowType.TASK_RECAP_TITLE, 0));

            // index of the first record row
            recordsStart = rows.size();

            // each record
            for (int i = 0; i < recordsCount; i++) {
                // Each record row stores i, its index in entries, which editRecordTask2 and
                // deleteRecord read back.
                rows.add(new StatsRow(StatsRow.RowType.TASK_RECAP_ITEM, i));
            }

            // task recap gutter footer
            if (GlobalSettings.getShowTaskrecapFooter()) {
                // The footer row is added only while the setting is on; its close button turns the
                // setting off.
                rows.add(new StatsRow(StatsRow.RowType.TASK_RECAP_FOOTER, 0));
            }
        }
    }


    @Override
    protected void displayData() {
        // Only in dual pane is the header drawn outside the list.
        if (dualPane) {
            displayHeader(null);
        }

        /* notify the adapter to refresh its content */
        Logger2.debug("notify dataset changed");
        // The adapter must receive the new list object, since prepareData replaced rows.
        adapter.items = rows;
        adapter.notifyDataSetChanged();
    }


}
