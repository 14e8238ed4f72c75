/*
 * Robolectric tests of the task list screen, its files and its Dropbox sync. Each test seeds or
 * samples a list, opens the screen, acts through its rows, dialogs, drawer and menu, and then
 * checks the working file, the exported public file and GlobalSettings. AsyncTasks run inline, so
 * the file work is done by the time the next line runs. Several statics are reset after each test
 * because the app keeps its engine, timer and main screen in them. The row helpers expand every
 * group before searching, so positions refer to the fully expanded list.
 */
package net.dalmevia.android.clockworktomato.ui.activities;

import static net.dalmevia.android.clockworktomato.ui.activities.SettingsTestSupport.dialog;
import static net.dalmevia.android.clockworktomato.ui.activities.SettingsTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import com.dropbox.core.android.AuthActivity;

import net.dalmevia.android.clockworktomato.AppData;
import net.dalmevia.android.clockworktomato.R;
import net.dalmevia.android.clockworktomato.backup.FileUtils;
import net.dalmevia.android.clockworktomato.backup.dropbox.DropboxClientHolder;
import net.dalmevia.android.clockworktomato.db.StatsTable;
import net.dalmevia.android.clockworktomato.listeners.UpdateScheduler;
import net.dalmevia.android.clockworktomato.model.ListRow;
import net.dalmevia.android.clockworktomato.model.Palette;
import net.dalmevia.android.clockworktomato.model.TagRegistry;
import net.dalmevia.android.clockworktomato.model.TaskList;
import net.dalmevia.android.clockworktomato.model.TaskSort;
import net.dalmevia.android.clockworktomato.model.TasksModelTest;
import net.dalmevia.android.clockworktomato.profiles.GlobalSettings;
import net.dalmevia.android.clockworktomato.sync.LocalSyncState;
import net.dalmevia.android.utils.dialogs.LabelEditDialog;
import net.dalmevia.android.utils.dialogs.TaskEditDialog;
import net.dalmevia.android.utils.dialogs.TasklistMergeDialog;
import net.dalmevia.android.utils.dialogs.TipsDialog;

/** The task list (TasklistNavDrawerActivity with TasklistFragment and TasklistNavFragment), its files and Dropbox sync. */
@RunWith(RobolectricTestRunner.class)
public class TasksTest {

    /**
     * JUnit creates this folder before each test and deletes it afterwards; the Dropbox test finds
     * its remote file and token file inside it.
     */
    @Rule public TemporaryFolder dropbox = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<TasklistNavDrawerActivity> controller;
    private TasklistNavDrawerActivity activity;

    @Before
    public void setUp() {
        SettingsTestSupport.appStarted();
        // Runs AsyncTask work on the calling thread, so saves, exports and syncs have finished
        // before the assertions.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        TasksModelTest.freshTaskList();
        // Clears any Dropbox client and sign-in result left by an earlier test, so the connect
        // menu starts unlinked.
        DropboxClientHolder.client = null;
        AuthActivity.result = null;
        // The temporary folder's path goes into this system property; the Dropbox test reads the
        // remote files from the same folder.
        System.setProperty("dropbox.standin.dir", dropbox.getRoot().getPath());
        System.setProperty("robolectric.useRealSpinnerSelection", "true");   // the choice is made on the laid-out spinner
    }

    @After
    public void tearDown() {
        // The properties are process-wide, so they are cleared so that later test classes do not
        // see them.
        System.clearProperty("dropbox.standin.dir");
        System.clearProperty("robolectric.useRealSpinnerSelection");
        TasksModelTest.freshTaskList();
        // a started pomodoro and the main screen stay in statics
        ReflectionHelpers.setStaticField(AppData.class, "mTimer", null);
        ReflectionHelpers.setStaticField(UpdateScheduler.class, "handler", null);
        // Forces the next appStarted to load the configuration again.
        AppData.configLoaded = false;
        AppData.inForeground = false;
        MotherActivity.currentInstance = null;
    }

    /** Premium (bought, by the test), no first-run sample, and a working list of these lines. */
    private void seed(String... lines) {
        GlobalSettings.setExpPackPurchased(true);
        // Marks the sample as already made, so opening the screen keeps the seeded lines instead
        // of writing the sample list.
        GlobalSettings.setSampleListCreated();
        File wrk = new File(LocalSyncState.getWorkingFilePath(app));
        // Each line ends with a newline, so ("a", "b") is written as "a\nb\n", the same shape the
        // tests later look for with contains().
        FileUtils.writeUTF8TextFile(wrk.getPath(), String.join("\n", lines) + "\n");
    }

    /**
     * Most tests pass null and open the list directly; the clock test passes the intent that the
     * main screen started.
     */
    private void open(Intent intent) {
        controller = Robolectric.buildActivity(TasklistNavDrawerActivity.class, intent).setup();
        activity = controller.get();
        idle();
    }

    private static String read(String path) {
        // A missing file reads as empty, so contains() checks fail cleanly instead of throwing.
        return new File(path).exists() ? FileUtils.readUTF8TextFile(path) : "";
    }

    private String workingFile() {
        return read(LocalSyncState.getWorkingFilePath(app));
    }

    private String publicFile() {
        return read(LocalSyncState.getLocalTasklistPath(app));
    }

    /** The position of the visible row (group label or task text) containing text, after expanding every group. */
    private int row(String text) {
        // Each pass clicks the first collapsed group and starts again from the top, since
        // expanding changes visibleRows; the search runs only once no group is left collapsed.
        TaskList list = TaskList.getInstance();
        for (int i = 0; i < list.visibleRows.size(); i++) {
            ListRow r = list.visibleRows.get(i);
            if (r.isWrapper() && !((ListRow.WrapperRow) r).isChecked()) {
                rowView(i).performClick();   // expands the group
                idle();
                return row(text);
            }
        }
        for (int i = 0; i < list.visibleRows.size(); i++) {
            ListRow r = list.visibleRows.get(i);
            // Group rows match on their label and task rows on the task's full text. The first row
            // containing text wins, and -1 means no row matched.
            String t = r.isWrapper() ? ((ListRow.WrapperRow) r).getText() : ((ListRow.TaskRow) r).task.fullText;
            if (t.contains(text)) return i;
        }
        return -1;
    }

    private View rowView(int position) {
        RecyclerView rv = (RecyclerView) activity.findViewById(R.id.recycler_view);
        // Scrolling and idling first makes sure the row is bound to a view holder before it is
        // fetched.
        rv.scrollToPosition(position);
        idle();
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The text the row shows for the task containing text. */
    private CharSequence title(String text) {
        return ((TextView) rowView(row(text)).findViewById(R.id.task_item_title)).getText();
    }

    private void click(String rowText, int buttonId) {
        rowView(row(rowText)).findViewById(buttonId).performClick();
        idle();
    }

    private static void ok(Dialog d) {
        d.findViewById(R.id.idlg_btn_right).performClick();
        idle();
    }

    private void editTask(String text) {
        Dialog d = dialog();
        assertTrue(d instanceof TaskEditDialog);
        ((EditText) d.findViewById(R.id.task_edt)).setText(text);
        ok(d);
    }

    @Test
    public void clockTaskButtonOpensTheListAndThePickedTaskLabelsTheNextPomodoro() {
        GlobalSettings.setExpPackPurchased(true);
        MotherActivity mother = Robolectric.buildActivity(MotherActivity.class).setup().get();
        idle();
        mother.clockScreenFragment.assignTaskButton.performClick();
        Intent open = shadowOf(mother).getNextStartedActivityForResult().intent;
        assertEquals(TasklistNavDrawerActivity.class.getName(), open.getComponent().getClassName());

        open(open);   // first use: the sample list
        String[] sample = app.getResources().getStringArray(R.array.sample_tasks_array);
        // The working file starts with the sample's first entry followed by a newline, and it
        // holds as many lines as the sample array has entries.
        assertEquals(sample[0] + "\n", workingFile().substring(0, sample[0].length() + 1));
        assertEquals(sample.length, workingFile().split("\n").length);
        assertTrue(GlobalSettings.isSampleListCreated());

        // The pick button ends the list screen, and its result intent is handed back to the main
        // screen as the answer to the original request.
        click("Call the plumber", R.id.task_child_pick);
        assertTrue(activity.isFinishing());
        shadowOf(mother).receiveResult(open, Activity.RESULT_OK, shadowOf(activity).getResultIntent());
        idle();
        // The picked task's text includes its "@phone" context.
        assertEquals("Call the plumber @phone", GlobalSettings.getCurrentTask());
        assertEquals("Call the plumber @phone", mother.clockScreenFragment.currentTaskText.getText().toString());


        // a pomodoro started on the clock screen and run to its end records the task
        mother.clockScreenFragment.getView().findViewById(R.id.btn_start).performClick();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        for (int i = 0; i < 2; i++) {   // pre-end, then end: the engine reads the wall clock, so its times are moved back
            ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
            // The gap to the alarm, in whole seconds. If the alarm is 1500 s away, for example,
            // all four engine times move back 1500 s, so the firing alarm lines up with the times
            // the engine expects.
            long early = alarm.getTriggerAtMs() / 1000 - System.currentTimeMillis() / 1000;
            AppData.currentStartTime -= early;
            AppData.currentEndTime -= early;
            AppData.nextStartTime -= early;
            AppData.nextEndTime -= early;
            alarms.fireAlarm(alarm);
            idle();
        }
        // Running to the end writes a stats row labelled with the picked task.
        assertEquals("Call the plumber @phone", StatsTable.getLatest().getLabel());
    }

    @Test
    public void taskButtonWithoutPremiumOpensThePurchaseScreen() {
        // Premium has not been bought in this test, so the purchase screen must come up instead of
        // the list.
        assertFalse(GlobalSettings.isPremiumAvailable());
        MotherActivity mother = Robolectric.buildActivity(MotherActivity.class).setup().get();
        idle();
        mother.clockScreenFragment.assignTaskButton.performClick();
        Intent next = shadowOf(mother).getNextStartedActivity();
        assertEquals(PrefsPurchaseActivity.class.getName(), next.getComponent().getClassName());
        // The purchase screen is the only activity started; the task list never opens.
        assertNull(shadowOf(mother).getNextStartedActivity());
    }

    @Test
    public void addEditCheckDeleteAndRejectedTextGoesToTheClipboard() {
        // Adds a task with a priority and a keyword, edits it, completes it, deletes the other
        // task, and then checks that an empty entry is refused.
        seed("Water the plants +Home @garden");
        open(null);

        activity.getFab().performClick();
        idle();
        Dialog add = dialog();
        // The add button moves down while the dialog is open and returns to 0 once the dialog
        // closes.
        assertTrue(activity.getFab().getTranslationY() > 0);   // out of the dialog's way
        ((EditText) add.findViewById(R.id.task_edt)).setText("Call Bob +Phone");
        ((Spinner) add.findViewById(R.id.task_spinner_priority)).setSelection(2);   // (B)
        idle();
        EditText edit = (EditText) add.findViewById(R.id.task_edt);
        // The cursor is moved to the end, so the chosen keyword is inserted after the existing
        // text, followed by a space.
        edit.setSelection(edit.length());
        Spinner keywords = (Spinner) add.findViewById(R.id.task_spinner_keywords);
        keywords.setSelection(((android.widget.ArrayAdapter<String>) keywords.getAdapter()).getPosition("@garden"));
        idle();
        assertEquals("(B) Call Bob +Phone @garden ", edit.getText().toString());
        ok(add);
        assertEquals(0f, activity.getFab().getTranslationY(), 0f);   // back for the next task
        // The trailing space is gone in the saved line, and the line is in both the working file
        // and the exported file.
        assertTrue(workingFile().contains("(B) Call Bob +Phone @garden\n"));
        assertTrue(publicFile().contains("(B) Call Bob +Phone @garden\n"));

        click("Call Bob", R.id.task_item_modify);
        editTask("(B) Call Bob tonight +Phone @garden");
        assertEquals("(B) Call Bob tonight +Phone @garden", title("Call Bob").toString());
        click("Call Bob", R.id.task_child_toggle_completed);
        // The completed line starts with "x " and no longer has the "(B)" priority.
        assertTrue(workingFile().contains("x Call Bob tonight +Phone @garden\n"));
        assertEquals(1, ((Spanned) title("Call Bob")).getSpans(0, 1, StrikethroughSpan.class).length);   // struck through

        click("Water the plants", R.id.task_item_delete);
        ok(dialog());
        // After the delete confirmation, the completed task is the only line left.
        assertEquals("x Call Bob tonight +Phone @garden\n", workingFile());

        activity.getFab().performClick();
        idle();
        editTask("x");   // no task: refused, kept on the clipboard
        assertEquals("x", ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("x Call Bob tonight +Phone @garden\n", workingFile());
    }

    @Test
    public void labelColourGroupingAndDoneTasksFromTheDrawer() {
        // One done and two open tasks in two projects and two contexts, used for the label colour,
        // grouping and done-task filter checks.
        seed("Buy bread +Shop @town", "x Buy milk +Shop @town", "Fix the bike +Garage @home");
        open(null);
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_widget);
        drawer.openDrawer(GravityCompat.START, false);
        idle();
        assertTrue(activity.getFab().getTranslationY() > 0);   // out of the drawer's way
        drawer.closeDrawer(GravityCompat.START, false);
        idle();
        assertEquals(0f, activity.getFab().getTranslationY(), 0f);

        // "+Garage" matches a group label row, so its modify button opens the label dialog instead
        // of the task editor.
        click("+Garage", R.id.task_item_modify);
        Dialog label = dialog();
        assertTrue(label instanceof LabelEditDialog);
        label.findViewById(R.id.label_color).performClick();
        idle();
        Dialog picker = ShadowDialog.getLatestDialog();
        int teal = Palette.TEAL.ordinal();
        GridView swatches = (GridView) picker.findViewById(R.id.idlg_colorpicker_swatch_grid);
        // The swatch view for the teal position is built from the adapter and passed with that
        // position and id. The picker is confirmed, then the label dialog.
        swatches.performItemClick(swatches.getAdapter().getView(teal, null, swatches), teal, teal);
        ok(picker);
        ok(label);
        // Tags are looked up by their lower-case name.
        assertEquals(Palette.TEAL, TagRegistry.getTag("+garage").palette);

        activity.findViewById(R.id.rad_group_by_context).performClick();
        idle();
        assertEquals(TaskSort.SortMode.CONTEXT_PRIORITY_ALPHA, GlobalSettings.getTaskGroupingMode());
        // Grouping by context puts the "@home" group label first.
        assertEquals("@home", ((ListRow.WrapperRow) TaskList.getInstance().visibleRows.get(0)).getText());
        assertTrue(row("Buy milk") > 0);

        activity.findViewById(R.id.chk_tasklist_show_completed).performClick();   // hide done tasks
        idle();
        assertFalse(GlobalSettings.getShowCompletedTasks());
        // With done tasks hidden, "Buy milk" matches no row, while the open "Buy bread" is still
        // listed.
        assertEquals(-1, row("Buy milk"));
        assertTrue(row("Buy bread") > 0);
    }

    @Test
    public void reloadShowsAnOutsideEditAndAMergeAsksWhenBothSidesChanged() {
        seed("Buy milk +Home", "Write the weekly report +Work");
        open(null);
        // Completing a task saves the list, which also writes the exported file.
        click("Buy milk", R.id.task_child_toggle_completed);   // exports the list
        assertTrue(publicFile().contains("Write the weekly report +Work\n"));

        String outside = LocalSyncState.getLocalTasklistPath(app);
        // Writes a third task into the exported file, then reloads so the outside edit is read
        // back into the list.
        FileUtils.writeUTF8TextFile(outside, "Buy milk +Home\nWrite the weekly report +Work\nCall Ann +Work\n");
        shadowOf(activity).clickMenuItem(R.id.menu_reload_todotxt);
        idle();
        assertTrue(row("Call Ann") > 0);
        assertTrue(workingFile().contains("Call Ann +Work\n"));

        // Changes the same line outside the app while the app edits it, so both sides differ and
        // the merge dialog opens.
        FileUtils.writeUTF8TextFile(outside, "Buy milk +Home\nWrite the weekly sales report +Work\nCall Ann +Work\n");
        click("weekly report", R.id.task_item_modify);
        editTask("Write the weekly report today +Work");
        Dialog merge = dialog();
        assertTrue(merge instanceof TasklistMergeDialog);
        RecyclerView choices = (RecyclerView) merge.findViewById(R.id.recycler_view);
        idle();
        // There are two choices for the conflicting line. Clicking position 0 and then position 1
        // leaves the app's version as the one kept.
        assertEquals(2, choices.getAdapter().getItemCount());
        choices.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.text).performClick();   // not the outside one
        choices.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.text).performClick();   // but this one
        ok(merge);
        assertTrue(publicFile().contains("Write the weekly report today +Work\n"));
        assertFalse(publicFile().contains("sales"));
        // The task added by the earlier outside edit survives the merge.
        assertTrue(workingFile().contains("Call Ann +Work\n"));
    }

    @Test
    public void dropboxConnectSyncNewerRemoteDisconnectAndHelp() {
        seed("Renew the passport +Admin");
        open(null);
        shadowOf(activity).clickMenuItem(R.id.menu_connect_with_dropbox);
        // The connect menu starts the library's sign-in activity. Creating it lets it produce a
        // result, and the pause and resume that follow make the list screen finish linking.
        Intent signIn = shadowOf(activity).getNextStartedActivity();
        assertEquals(AuthActivity.class.getName(), signIn.getComponent().getClassName());
        Robolectric.buildActivity(AuthActivity.class, signIn).create();
        controller.pause().resume();   // back from the sign-in: linked, then synced
        idle();
        File remote = new File(dropbox.getRoot(), "todo/todo.txt");
        assertEquals("Renew the passport +Admin\n", read(remote.getPath()));
        assertTrue(activity.getToolbar().getMenu().findItem(R.id.menu_disconnect_from_dropbox).isVisible());

        FileUtils.writeUTF8TextFile(remote.getPath(), "Renew the passport +Admin\nBook the flights +Trip\n");
        // Dates the remote file a minute ahead, so the reload treats the remote copy as newer and
        // takes its new line.
        remote.setLastModified(System.currentTimeMillis() + 60000);
        shadowOf(activity).clickMenuItem(R.id.menu_reload_todotxt);
        idle();
        assertTrue(row("Book the flights") > 0);
        assertTrue(workingFile().contains("Book the flights +Trip\n"));

        // The access secret stored in the "dbprefs" preferences must appear in the folder's
        // .tokens file while linked, and must be gone from it after the disconnect.
        String token = app.getSharedPreferences("dbprefs", 0).getString("ACCESS_SECRET", null);
        assertTrue(read(new File(dropbox.getRoot(), ".tokens").getPath()).contains(token));
        shadowOf(activity).clickMenuItem(R.id.menu_disconnect_from_dropbox);
        idle();
        assertNull(DropboxClientHolder.client);
        assertFalse(read(new File(dropbox.getRoot(), ".tokens").getPath()).contains(token));
        assertTrue(activity.getToolbar().getMenu().findItem(R.id.menu_connect_with_dropbox).isVisible());

        shadowOf(activity).clickMenuItem(R.id.help);
        Dialog tips = dialog();
        assertTrue(tips instanceof TipsDialog);
        String[] all = app.getResources().getStringArray(R.array.task_creation_tips);
        // The centre button moves to the next tip, so the message reads "2/N" followed by a blank
        // line and the second tip.
        tips.findViewById(R.id.idlg_btn_center).performClick();
        TextView message = ReflectionHelpers.getField(tips, "messageView");
        assertEquals("2/" + all.length + "\n\n" + all[1], message.getText().toString());
    }
}
