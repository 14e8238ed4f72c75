/*
 * Shows the shared task list in a RecyclerView and turns row, button and gesture input into list
 * changes, confirmation dialogs and sync runs. onCreateView binds the TaskList singleton's
 * visibleRows to a TaskListAdapter and stores a weak reference to that adapter in the list so the
 * list can notify it. Clicks from the adapter and from the floating button (position -1) open
 * dialogs through forwardToActivity, each tagged with an action code. The dialog result comes back
 * to onDialogActionWithData, which switches on that tag and edits the rows or tasks. syncTasks and
 * reloadTasks start background sync tasks whose results arrive in syncCallback, which may either
 * merge the diff directly or ask the user through a merge dialog.
 */
package net.dalmevia.android.clockworktomato.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import net.dalmevia.android.clockworktomato.AppData;
import net.dalmevia.android.clockworktomato.R;
import net.dalmevia.android.clockworktomato.logs.ItemAdapter;
import net.dalmevia.android.clockworktomato.logs.TaskListAdapter;
import net.dalmevia.android.clockworktomato.anim.MarginSlideAnimation;
import net.dalmevia.android.clockworktomato.model.ListRow;
import net.dalmevia.android.clockworktomato.model.ListRow.TaskRow;
import net.dalmevia.android.clockworktomato.model.ListRow.WrapperRow;
import net.dalmevia.android.clockworktomato.model.TagRegistry;
import net.dalmevia.android.clockworktomato.model.TaskDiff;
import net.dalmevia.android.clockworktomato.model.TaskItem;
import net.dalmevia.android.clockworktomato.model.TaskList;
import net.dalmevia.android.clockworktomato.model.TaskParser;
import net.dalmevia.android.clockworktomato.model.TaskSort.SortMode;
import net.dalmevia.android.clockworktomato.model.Item;
import net.dalmevia.android.clockworktomato.profiles.GlobalSettings;
import net.dalmevia.android.clockworktomato.profiles.ProfilePrefs;
import net.dalmevia.android.clockworktomato.sync.DropboxSync;
import net.dalmevia.android.clockworktomato.sync.SyncListener;
import net.dalmevia.android.clockworktomato.sync.SyncTask;
import net.dalmevia.android.clockworktomato.sync.SyncTask2;
import net.dalmevia.android.clockworktomato.sync.TaskListIo;
import net.dalmevia.android.clockworktomato.timeutil.DateUtils;
import net.dalmevia.android.clockworktomato.ui.activities.DialogHostActivity;
import net.dalmevia.android.clockworktomato.ui.activities.DrawerActivity;
import net.dalmevia.android.clockworktomato.ui.activities.TasklistNavDrawerActivity;
import net.dalmevia.android.utils.ClipboardHelper;
import net.dalmevia.android.utils.VibrationHelper;
import net.dalmevia.android.utils.dialogs.ButtonDialog;
import net.dalmevia.android.utils.dialogs.ButtonDialog.ButtonType;
import net.dalmevia.android.utils.dialogs.ButtonDialog.TitleColor;
import net.dalmevia.android.utils.dialogs.LabelEditDialog;
import net.dalmevia.android.utils.dialogs.MessageDialog;
import net.dalmevia.android.utils.dialogs.TaskEditDialog;
import net.dalmevia.android.utils.dialogs.TasklistMergeDialog;
import net.dalmevia.android.utils.widgets.BackgroundTintImageView.TouchListener;
import net.dalmevia.android.utils.widgets.FloatingActionButton;
import net.dalmevia.android.utils.widgets.RecyclerViewScrollAware;
import net.dalmevia.android.libs.screen.ScreenUtils;

//******************************************************************************
//***** TASK LIST FRAGMENT
//******************************************************************************

public final class TasklistFragment extends BaseFragment
        implements RecyclerView.OnItemTouchListener, ItemAdapter.OnItemClickListener,
        ItemAdapter.OnItemLongClickListener, ButtonDialog.ActionListener {

    //**************************************************************************
    //***** Members
    //**************************************************************************

    private GestureDetectorCompat gestureDetector;

    // Adapter for the task rows
    private TaskListAdapter adapter;

    // The task list view
    RecyclerViewScrollAware recyclerView;

    // Button for adding a task to the list
    FloatingActionButton addButton;

    // Dialog tags, mapped in switch statement
    private final int ACTION_CODE_0 = 0;
    /**
     * Tags for the dialogs: 1 is the new-task dialog, 2 is task edit, 4 is task delete
     * confirmation, 5 is label edit, 6 is ungroup confirmation and 7 is the sync merge dialog;
     * onDialogActionWithData switches on the same values.
     */
    private final int ACTION_CODE_1 = 1;
    private final int ACTION_CODE_2 = 2;
    private final int ACTION_CODE_3 = 3;
    private final int ACTION_CODE_4 = 4;
    private final int ACTION_CODE_5 = 5;
    private final int ACTION_CODE_6 = 6;
    private final int ACTION_CODE_7 = 7;

    // Central list of tasks and list management code
    public TaskList taskList;

    // Callback for refreshing the list display
    private Runnable callback = new Runnable() {
        @Override
        public void run() {
            // adapter is only assigned in onCreateView, so a refresh that arrives before the view
            // exists does nothing.
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Receives progress and results from SyncTask and SyncTask2; each handler gets the host
     * activity again because the fragment may be detached by the time the background work reports.
     */
    private SyncListener syncCallback = new SyncListener() {
        @Override
        public void onSyncStarted() {
            TasklistNavDrawerActivity activity
                    = (TasklistNavDrawerActivity) getActivity();
            if (activity != null) {
                activity.setSyncing(true);
            }
        }

        // With Dropbox the diff is handed to the user and the method returns early, so the
        // sample-list setup and the final refresh run only on the other paths.
        @Override
        public void onSyncComplete(final TaskDiff diff,
                final boolean usingDropbox) {
            TasklistNavDrawerActivity activity
                    = (TasklistNavDrawerActivity) getActivity();
            if (activity != null) {
                activity.setSyncing(false);
            }

            // Without Dropbox no dialog is shown: the unchanged tasks come first, then the diff's
            // left-only and left-changed tasks, and that combined list replaces the singleton's
            // tasks before an export-only reload.
            if (diff.hasChanges()) {
                if (usingDropbox) {
                    TasklistMergeDialog dialog = new TasklistMergeDialog(
                            getActivity(),
                            TasklistFragment.this.getString(R.string.tasklist_conflict_title),
                            diff);
                    dialog.setTag(ACTION_CODE_7);

                    forwardToActivity(dialog);
                    return;
                } else {
                    List<TaskItem> tasks = new ArrayList<>();
                    tasks.addAll(diff.unchanged);
                    tasks.addAll(diff.onlyLeft);
                    tasks.addAll(diff.changedLeft);

                    // taskList holds the same singleton, so the sample-list check below sees this
                    // new list.
                    TaskList.getInstance().tasks = tasks;
                    reloadTasks(true);
                }
            }

            // New tasklist initialization - will run only the first time
            if (taskList.tasks.size() == 0 && !GlobalSettings.isSampleListCreated()) {
                // Immediately mark loaded
                GlobalSettings.setSampleListCreated();

                // A TaskParser is built over the list before the static parseAndLink calls, the
                // same pairing used wherever this class parses tasks.
                TaskParser parser = new TaskParser(taskList);
                String[] tasks = AppData.getAppContext().getResources()
                        .getStringArray(R.array.sample_tasks_array);
                for (String s : tasks) {
                    TaskItem item = new TaskItem(s);
                    // Sample lines that fail to parse are skipped, not added.
                    if (TaskParser.parseAndLink(item)) {
                        taskList.tasks.add(item);
                    }
                }
                reloadTasks(true);
            }

            // Reached after the local merge, after the sample list, or when the diff is empty.
            taskList.refresh();
        }

        @Override
        public void onTasklistLoaded() {
            taskList.refresh();
        }
    };

    //**************************************************************************
    //***** Gesture detection
    //**************************************************************************

    /*** Opens the navigation drawer on a left-to-right fling */
    private final class FlingListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * The fling opens the drawer only when it moves right faster than 400 and is mostly
         * horizontal, with vertical speed under half the horizontal. For example, vx=800 and
         * vy=300 opens it (300 < 400), but vy=500 does not. Returning false leaves the event
         * unconsumed.
         */
        @Override
        public boolean onFling(MotionEvent start, final MotionEvent finish,
                               float velocityX, final float velocityY) {
            // Left-to-right fling
            if ((velocityX > 400.0F)
                    && ((Math.abs(velocityY) < (Math.abs(velocityX)/2f)))) {
                ((DrawerActivity) getActivity()).openNavDrawer();
            }

            return false;
        }
    }

    //**************************************************************************
    //***** Task addition / editing / marking-completed
    //**************************************************************************

    /**
     * This method toggles the "is completed" state of a task object.
     */
    private void toggleCompleted(int adapterPos) {
        // adapterPos indexes visibleRows, and wrapper rows carry no task, so they are ignored.
        TaskList list = this.taskList;
        if (list.visibleRows.get(adapterPos).isWrapper()){
            return;
        }

        TaskItem t = ((TaskRow)list.visibleRows.get(adapterPos)).task;
        t.done = !t.done;
        // Marking a task done stamps today's date into dueDate when the preference is on, or when
        // scheduledDate differs from the "9999-99-99" placeholder. Un-marking resets dueDate to
        // that placeholder.
        boolean addCompleteDate = ProfilePrefs.BoolPref.mTodoAddCompletionDate.value;
        if (t.done) {
            if (addCompleteDate || !t.scheduledDate.equals("9999-99-99")){
                t.dueDate = DateUtils.isoToday();
            }
        } else {
            t.dueDate = "9999-99-99";
        }

        // The task is rendered and re-parsed so its derived fields match the changed done flag and
        // date.
        t.render();
        TaskParser parser = new TaskParser(list);
        TaskParser.parseAndLink(t);

        // Counts the tasks under the current group while walking bottom-up; a wrapper resets it
        // after deciding whether its group is now empty.
        int taskCountSinceLastWrapper = 0;

        // Needs to go through in reverse here as we must adapt the hierarchy
        // to view changes, which is easier with the option to delete
        // backwards.
        for (int i = list.visibleRows.size() - 1; i >= 0; --i) {
            // Walking backwards means a removal at i never shifts rows not yet visited. Example:
            // rows [W, T] with T just completed and completed tasks hidden. At i=1, T is removed
            // and the count drops back to 0. At i=0, W is checked with a count of 0, so it is
            // removed too.
            ListRow row = list.visibleRows.get(i);
            if (row.isTask()) {
                ++taskCountSinceLastWrapper;
                if (((TaskRow)row).task == t) {
                    // Remove the task if it is completed and completed tasks are hidden
                    if (t.done && !list.showCompleted) {
                        list.visibleRows.remove(i);
                        list.notifyItemRemoved(i);
                        --taskCountSinceLastWrapper;
                    } else {
                        list.notifyItemChanged(i);
                    }
                }
            } else {
                // Old wrapper had no remaining items -> remove after all
                if (((WrapperRow)row).isChecked()
                        && (taskCountSinceLastWrapper == 0)){
                    list.visibleRows.remove(i);
                    list.notifyItemRemoved(i);
                }
                taskCountSinceLastWrapper = 0;
            }
        }

        // Row-level notifications above update the view at once; the delayed refresh and
        // data-changed notice then bring the full list up to date.
        list.refreshDelayed();
        list.notifyDataChanged();
    }

    /**
     * This method checks whether a task text is valid and can be parsed. If not
     * it copies the text to the clipboard and shows an error.
     */
    private boolean isValidTaskInput(Bundle bundle) {
        // The bundle key is the one every edit dialog in this class uses for its text.
        String text = bundle.getString("DET_edittextcontent");
        TaskItem task = new TaskItem(text);

        // Null, empty or whitespace-only input is rejected silently, with no error dialog.
        if ((text == null) || (text.length() == 0) || (text.trim().length() == 0)){
            return false;
        }

        TaskParser parser = new TaskParser(taskList);
        if (TaskParser.parseAndLink(task)) {
            return true;
        }

        // Text that does not parse is copied to the clipboard so the user can recover it. The
        // error dialog has no buttons and closes only on an outside touch.
        ClipboardHelper.copyText(getActivity(), "CwT", text);
        MessageDialog dialog = new MessageDialog(
                getActivity(),
                getResources().getString(R.string.tasklist_task_edit_error_title),
                getResources().getString(R.string.tasklist_task_edit_error)
        );
        dialog.setTitleColor(TitleColor.RED);
        dialog.setButtonType(ButtonType.NONE);
        dialog.disableFinishOnInsideTouch();
        dialog.setFinishOnOutsideTouch(true);

        forwardToActivity(dialog);

        return false;
    }

    //**************************************************************************
    //***** Activity overrides
    //**************************************************************************

    /**
     * Hook into resume event and refresh list
     */
    @Override
    public void onResume() {
        // Runs a refresh at once, then installs the list's callbacks. Row refreshes go to the
        // adapter, and full data changes trigger a complete, non-export-only sync through
        // reloadTasks(false).
        super.onResume();
        callback.run();

        // Set refresh callback
        taskList.refreshCallback = callback;

        // Callback used for full-list reloads
        taskList.dataChangedCallback = new Runnable() {
            @Override
            public void run() {
                reloadTasks(false);
            }
        };
    }

    /**
     * Hook into onPause event
     */
    @Override
    public void onPause() {
        // Only the row-refresh callback is detached while paused; the data-changed callback set in
        // onResume remains on the list.
        super.onPause();
        taskList.refreshCallback = null;
    }

    //**************************************************************************
    //***** Create view
    //**************************************************************************

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Activity activity = getActivity();
        // Builds the list view, binds it to the TaskList singleton, styles the host's toolbar and
        // floating button, and ties the button's look to scrolling.
        View rootView = inflater.inflate(R.layout.fragment_tasklist, container, false);

        recyclerView = (RecyclerViewScrollAware) rootView.findViewById(R.id.recycler_view);

        // Children may change the size of the RecyclerView
        recyclerView.setHasFixedSize(false);

        LinearLayoutManager layoutManager;
        layoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(layoutManager);

        // The fragment registers itself as an item touch listener so the fling detector sees every
        // touch on the list.
        gestureDetector = new GestureDetectorCompat(getActivity(), new FlingListener());

        recyclerView.addOnItemTouchListener(this);

        // Initialize list from task list instance
        taskList = TaskList.getInstance();

        // Pass the visible rows and the listeners to the new adapter
        adapter = new TaskListAdapter(activity, taskList.visibleRows, this, this);

        // Let the task list notify the adapter
        recyclerView.setAdapter(adapter);
        // The adapter wraps visibleRows directly, so this class's changes to that list reach the
        // screen only through the notify calls. The weak reference lets the list notify the
        // adapter, and the adapter keeps the RecyclerView for finding view holders.
        taskList.listView = new WeakReference<>(adapter);
        taskList.listView.get().recyclerView = recyclerView;

        //Configuring toolbar (Action bar)
        Resources r = activity.getResources();
        int actionbarBackground = r.getColor(R.color.tasklist_actionbar_bg);
        int actionbarForeground = r.getColor(R.color.tasklist_actionbar_fg);
        Toolbar toolbar = ((DialogHostActivity) getActivity()).getToolbar();
        toolbar.setBackgroundColor(actionbarBackground);
        toolbar.setTitleTextColor(actionbarForeground);

        //Configuring Floating Button
        int floatingBackground = r.getColor(R.color.tasklist_floatingbutton_bg);
        int floatingHighlight = r.getColor(R.color.tasklist_floatingbutton_hi);
        addButton = ((TasklistNavDrawerActivity) getActivity()).getFab();
        addButton.setOnTouchListener(
                new TouchListener(
                        addButton,
                        floatingHighlight,
                        floatingBackground
                )
        );
        addButton.setBgTintColor(floatingBackground);
        addButton.setTintColor(Color.WHITE);
        // The button's offset is 16 dp converted to pixels for this screen.
        addButton.offsetFromBottom = (int) ScreenUtils.dpToPixelsX(addButton.getContext(), 16.0F);
        addButton.setVisibility(View.VISIBLE);

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Position -1 marks a click that is not on a row; onItemClick routes it by the
                // button's view id.
                TasklistFragment.this.onItemClick(v, -1);
            }
        });

        addButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return TasklistFragment.this.onItemLongClick(v, -1);
            }
        });

        // Keeps the floating button in step with scrolling, using lastState to remember the last
        // direction passed to addButton.onScroll.
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            int lastState = 0;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // available is true when the whole list fits without scrolling (extent equals
                // range). When that disagrees with the button's applyTint() state, the button is
                // given -1 and lastState is set to match.
                boolean available = TasklistFragment.this.recyclerView.getVerticalScrollExtent()
                        == TasklistFragment.this.recyclerView.getVerticalScrollRange();

                if (available != addButton.applyTint()) {
                    lastState = -1;
                    addButton.onScroll(-1);
                }

            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Clamp to the scroll direction
                if (dy > 1) {
                    // dy is clamped to -1, 0 or 1. For example, dy=37 becomes 1, and the button is
                    // updated only when that direction differs from lastState or the tint state no
                    // longer matches an upward scroll.
                    dy = 1;
                }
                if (dy < -1) {
                    dy = -1;
                }


                boolean available = dy == -1;

                if ((lastState != dy)
                        || (addButton.applyTint() != available)) {
                    lastState = dy;
                    addButton.onScroll(dy);
                }
            }
        });

        return rootView;
    }

    @Override
    public void onDestroyView(){
        super.onDestroyView();
        // Unhooks the RecyclerView from the adapter and drops the list's weak reference. This
        // relies on the reference still holding the adapter set in onCreateView.
        taskList.listView.get().recyclerView = null;
        taskList.listView.clear();
    }

    @Override
    public void onItemClick(View v, int position) {
        int actionId = v.getId();

        // Clicking anything first clears a row selected by a long press.
        adapter.resetSelection();

        Activity activity = getActivity();

        switch (actionId){
            case R.id.floating_button:
                TaskEditDialog dialog = new TaskEditDialog(activity,
                        activity.getString(R.string.tasklist_task_new), "");
                // A new task has no row, so itemPos is -1 and tag 1 leads to taskList.addTask.
                dialog.setTitleColor(TitleColor.LBLUE).setTag(ACTION_CODE_1)
                        .putInt("itemPos", -1);

                forwardToActivity(dialog);

                break;

            case R.id.task_child_toggle_completed:
                toggleCompleted(position);
                break;

            case R.id.task_item_modify:
                ListRow row = taskList.getRow(position);
                if (row.isWrapper()) {
                    // The dialog title names a project or a context depending on the sort mode.
                    int actionBarTitRes = R.string.tasklist_context_edit;
                    if (taskList.sortMode == SortMode.PROJECT_PRIORITY_ALPHA)
                        actionBarTitRes = R.string.tasklist_project_edit;
                    String msg = getResources().getString(actionBarTitRes);

                    String defContent = ((WrapperRow) taskList.getRow(position)).getText();
                    // The first character of the wrapper text is dropped for editing. On save,
                    // sortMode.symbol is put back in front, so the user never edits the prefix.
                    defContent = defContent.substring(1);
                    // The row's color is the dialog's starting color.
                    int color = taskList.getRow(position).color;
                    LabelEditDialog editDialog = new LabelEditDialog(activity, msg, defContent, color);

                    editDialog.setTitleColor(TitleColor.BLUGRAY).setTag(ACTION_CODE_5).putInt("itemPos", position);
                    forwardToActivity(editDialog);
                    break;
                }

                // Tasks are edited by their full text, and the position is stored so tag 2 can
                // find the row again.
                String defContent = ((TaskRow) row).task.fullText;
                TaskEditDialog editDialog = new TaskEditDialog(
                        activity,
                        activity.getString(R.string.tasklist_task_edit),
                        defContent
                );
                editDialog.setTitleColor(TitleColor.BLUGRAY)
                        .setTag(ACTION_CODE_2).putInt("itemPos", position);
                forwardToActivity(editDialog);
                break;

            case R.id.task_child_pick:
                String pickedTxt = ((TaskRow)taskList.getRow(position)).task.text;
                // The picked task's text is returned to the caller as EXTRA_PICKED_TASK, reusing
                // the activity's own intent when it has one, and the activity then finishes.
                Intent intent = activity.getIntent();
                if (intent == null){
                    intent = new Intent();
                }
                intent.putExtra("EXTRA_PICKED_TASK", pickedTxt);
                activity.setResult(Activity.RESULT_OK, intent);
                activity.finish();
                break;

            case R.id.task_item_delete:
                row = taskList.getRow(position);
                if (row.isWrapper()) {
                    // Deleting a wrapper row asks to ungroup its label, and the message names that
                    // label; a confirmation comes back as tag 6.
                    String actionBarTit = getResources().getString(R.string.tasklist_label_ungroup);
                    String label = ((WrapperRow)taskList.getRow(position)).getText();
                    int actionBarMsg = R.string.tasklist_context_ungroup_confirmation;

                    if (taskList.sortMode == SortMode.PROJECT_PRIORITY_ALPHA){
                        actionBarMsg = R.string.tasklist_project_ungroup_confirmation;
                    }

                    String decription = getResources().getString(actionBarMsg);
                    decription = String.format(decription, label);

                    MessageDialog dialog1 = new MessageDialog(activity, actionBarTit, decription);
                    dialog1.setButtonType(ButtonType.CANCEL_OK)
                            .setTitleColor(TitleColor.RED)
                            .setTag(ACTION_CODE_6)
                            .putInt("itemPos", position);
                    forwardToActivity(dialog1);
                    break;
                }

                // Deleting a task asks for confirmation quoting its text; an OK comes back as tag
                // 4.
                String actionBarTit = getResources().getString(R.string.tasklist_task_delete);
                String desc = ((TaskRow)taskList.getRow(position)).task.text;
                int actionBarMsgRes = R.string.tasklist_task_delete_confirmation;
                String actionBarMsg = String.format(getResources().getString(actionBarMsgRes), desc);

                MessageDialog dialog2 = new MessageDialog(activity, actionBarTit, actionBarMsg);
                dialog2.setTitleColor(TitleColor.RED)
                        .setButtonType(ButtonType.CANCEL_OK)
                        .setTag(ACTION_CODE_4)
                        .putInt("itemPos", position);
                forwardToActivity(dialog2);
                break;

            default:
                // Taps on a row body, rather than one of its buttons, go to taskList.toggleRow.
                taskList.toggleRow(position);
                break;
        }
    }




    /**
     * Dialog actions that carry no data need no handling here.
     */
    @Override
    public void onDialogAction(ButtonDialog sender){}

    @Override
    public void onDialogActionWithData(ButtonDialog sender, Bundle data){
        int position;
        String txt;
        boolean isCompleted;

        // sender.tag is the action code set when the dialog was opened. Stored itemPos values are
        // visibleRows indexes from that moment.
        switch (sender.tag){
            case ACTION_CODE_1:
                if (isValidTaskInput(data)){
                    txt = data.getString("DET_edittextcontent");
                    isCompleted = data.getBoolean("DTE_WAS_COMPLETED");
                    // The completed flag from the dialog is passed on with the new text.
                    taskList.addTask(txt, isCompleted);
                }
                break;

            case ACTION_CODE_2:
                if (isValidTaskInput(data)) {
                    position = data.getInt("itemPos");
                    txt = data.getString("DET_edittextcontent");
                    isCompleted = data.getBoolean("DTE_WAS_COMPLETED");
                    // The edited task keeps its identity; only its full text changes before it is
                    // re-parsed.
                    TaskItem task = ((TaskRow)taskList.visibleRows.get(position)).task;
                    task.fullText = txt;
                    TaskParser parser = new TaskParser(taskList);
                    TaskParser.parseAndLink(task);
                    // If the new text parses as done while the dialog reports it was not
                    // completed, and the completion-date preference is on, today's date goes into
                    // dueDate.
                    if (task.done && !isCompleted
                        && ProfilePrefs.BoolPref.mTodoAddCompletionDate.value) {
                        task.dueDate = DateUtils.isoToday();
                    }
                    taskList.scrollToTask(task);
                    taskList.notifyDataChanged();
                }
                break;

            case ACTION_CODE_4:
                int adapterPos = data.getInt("itemPos");
                TaskList list = this.taskList;
                TaskItem contentToRemove = ((TaskRow)list.visibleRows.get(adapterPos)).task;

                // Uses the same bottom-up pass as toggleCompleted, but removes the task's row
                // unconditionally and drops any checked wrapper left with no tasks below it.
                int taskCountSincePrevWrapper = 0;

                // Needs to go through in reverse here as we must adapt the hierarchy
                // to view changes, which is easier with the option to delete
                // backwards.
                for (int j = list.visibleRows.size() - 1; j >= 0; --j) {
                    ListRow row = list.visibleRows.get(j);
                    if (row.isTask()) {
                        ++taskCountSincePrevWrapper;
                        if (((TaskRow)row).task == contentToRemove) {
                            list.visibleRows.remove(j);
                            list.notifyItemRemoved(j);
                            --taskCountSincePrevWrapper;
                        }
                    } else {
                        // Old wrapper had no remaining items -> remove after all
                        if (((WrapperRow)row).isChecked()
                                && (taskCountSincePrevWrapper == 0)){
                            list.visibleRows.remove(j);
                            list.notifyItemRemoved(j);
                        }
                        taskCountSincePrevWrapper = 0;
                    }
                }

                // The task leaves the model list only after its visible row is gone.
                list.tasks.remove(contentToRemove);
                list.refreshDelayed();
                list.notifyDataChanged();
                break;

            case ACTION_CODE_5:
                position = data.getInt("itemPos");
                int color = data.getInt("labelcolor");
                txt = data.getString("DET_edittextcontent");

                // An empty label is rejected with an error shown directly, and no label or task
                // changes.
                if (txt.length() == 0) {
                    MessageDialog errorMessage = new MessageDialog(getActivity(),
                            "", getActivity().getResources().getString(R.string.tasklist_empty_label_error));
                    errorMessage.show();
                    break;
                }

                TaskList list2 = this.taskList;
                WrapperRow row = (WrapperRow) list2.visibleRows.get(position);
                Item item;
                final String oldLabel = row.wrapped.getText();
                // The sort mode's symbol is put back in front of the typed text, restoring the
                // first character dropped in onItemClick.
                final String newLabel = list2.sortMode.symbol + txt;
                // Project grouping looks the old label up as a tag and context grouping looks it
                // up as a mention; any other mode finds nothing, so only the refresh below runs.
                switch (list2.sortMode) {

                    case PROJECT_PRIORITY_ALPHA:
                        item = TagRegistry.getTag(oldLabel);
                        break;
                    case CONTEXT_PRIORITY_ALPHA:
                        item = TagRegistry.getMention(oldLabel);
                        break;
                    default:
                        item = null;
                }
                if (item != null) {
                    // The registry entry gets the new color and label. Then the old label is
                    // replaced by the new one in every task and each task is re-parsed, so
                    // grouping follows the rename.
                    TagRegistry.assignItem(item, color, newLabel);
                    TaskParser parser = new TaskParser(list2);
                    for (TaskItem task : list2.tasks) {
                        task.replaceText(oldLabel, newLabel, list2.locale);
                        TaskParser.parseAndLink(task);
                    }
                    list2.notifyDataChanged();

                }

                list2.refresh();
                break;

            case ACTION_CODE_6:
                position = data.getInt("itemPos");
                // Ungrouping is handed to the list by row position.
                taskList.deleteRow(position);
                break;

            case ACTION_CODE_7:
                // The merge dialog returns the chosen task list as text, which is parsed into
                // tasks, replaces the singleton's list, and is written back through an export-only
                // reload.
                String content = data.getString("DTLC_BUNDLE_ITEMS");

                TaskListIo io = new TaskListIo();
                List<TaskItem> tasks = TaskListIo.parseTaskList(content);

                TaskList list3 = TaskList.getInstance();
                list3.tasks = tasks;
                list3.refresh();

                reloadTasks(true);
                break;

        }
    }

    /**
     * Starts a full sync. The no-network toast is only a warning; the sync still runs, with
     * checkDropboxReady deciding whether Dropbox is used. Nothing happens while the fragment is
     * detached.
     */
    public void syncTasks() {
        TasklistNavDrawerActivity activity = (TasklistNavDrawerActivity) getActivity();
        if (activity != null) {
            if (activity.hasDropboxAccess()
                    && !DropboxSync.isNetworkConnected(activity)) {
                Toast.makeText(
                        activity,
                        R.string.no_internet_connection,
                        Toast.LENGTH_LONG
                ).show();
            }

            boolean dropboxOK = activity.checkDropboxReady();

            new SyncTask(dropboxOK, syncCallback).execute();
        }

    }

    //**************************************************************************
    //***** OnTouch event
    //**************************************************************************

    /** OnTouchEvent handler - inject gesture detector */
    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent event){
        // Every touch is fed to the fling detector, and returning false leaves scrolling and row
        // clicks to the RecyclerView.
        gestureDetector.onTouchEvent(event);

        // Nothing else to do here
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent event){
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept){
    }

    @Override
    public boolean onItemLongClick(View view, int position){
        // Long-pressing a row button or the floating button shows its content description as a
        // short toast.
        VibrationHelper.vibrate2();

        switch(view.getId()){
            case R.id.floating_button:
            case R.id.task_child_pick:
            case R.id.task_item_modify:
            case R.id.task_child_toggle_completed:
            case R.id.task_item_delete:
                Toast.makeText(
                        view.getContext(),
                        view.getContentDescription(),
                        Toast.LENGTH_SHORT
                ).show();
                break;

            default:
                // In plain priority order, long presses on non-task rows are ignored.
                if (taskList.sortMode == SortMode.PRIORITY_ALPHA) {
                    if (!taskList.getRow(position).isTask()) break;
                }
                adapter.clearHighlight();
                // animatedPosition holds a position key, not a raw position. Any current selection
                // is cleared first, so long-pressing the row that is already selected simply
                // deselects it.
                int selected = adapter.animatedPosition;
                if (selected != -1) {
                    adapter.resetSelection();
                }
                if (adapter.getPositionKey(position) != selected) {
                    ListRow row = adapter.items.get(position);
                    boolean selectable = true;
                    if (row.isWrapper()) {
                        String label = ((WrapperRow) row).getText();
                        // Rows without project or context cannot be selected
                        if (label.equalsIgnoreCase(adapter.recyclerView.getContext().getString(R.string.tasklist_projectless))
                                || label.equalsIgnoreCase(adapter.recyclerView.getContext().getString(R.string.tasklist_contextless))) {
                            selectable = false;
                        }
                    }
                    if (selectable) {
                        TaskListAdapter.TaskItemHolder holder = (TaskListAdapter.TaskItemHolder)
                                TaskListAdapter.findViewHolderForPosition(adapter.recyclerView, position);
                        // A row that is off screen has no holder, so it is not selected.
                        if (holder != null) {
                            View slidingView = holder.rightBarView;
                            slidingView.startAnimation(new MarginSlideAnimation(slidingView, 200, 2, false));
                            adapter.animatedPosition = adapter.getPositionKey(position);
                            holder.contentView.invalidate();
                        }
                    }
                }
                break;
        }
        // The long press is always consumed, so no click follows it.
        return true;
    }

    /**
     * Reload tasks and re-render
     */
    public void reloadTasks(boolean exportOnly) {
        // Same flow as syncTasks, but uses SyncTask2 with exportOnly passed through. Callers use
        // true after replacing the task list locally.
        TasklistNavDrawerActivity activity
                = (TasklistNavDrawerActivity) getActivity();
        if (activity != null) {
            if (activity.hasDropboxAccess()
                && !DropboxSync.isNetworkConnected(activity)) {
                Toast.makeText(
                        activity,
                        R.string.no_internet_connection,
                        Toast.LENGTH_LONG
                ).show();
            }

            boolean dropboxOK = activity.checkDropboxReady();

            new SyncTask2(dropboxOK, exportOnly, syncCallback).execute();
        }
    }

}
