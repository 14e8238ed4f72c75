/*
 * Tests the Tasker integration of the preferences and the timer, with Tasker absent and with it
 * present. installTasker() registers a fake Tasker package with an exported receiver for
 * `ACTION_TASK`, grants the run-tasks permission and mounts a provider that lists one task. With
 * it installed, clicking the task row starts a select activity for a result, and the returned task
 * name is stored in the profile preference. After Tasker is switched on and the activity pauses,
 * starting a pomodoro broadcasts the task along with its duration and end time. Without it
 * installed, the row only shows a toast, and even with the preferences forced on the timer sends
 * no broadcast.
 */
package net.dalmevia.android.clockworktomato.externals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static net.dalmevia.android.clockworktomato.ui.activities.SettingsTestSupport.clickRow;
import static net.dalmevia.android.clockworktomato.ui.activities.SettingsTestSupport.fragmentOf;
import static net.dalmevia.android.clockworktomato.ui.activities.SettingsTestSupport.appStarted;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import net.dalmevia.android.clockworktomato.AppData;
import net.dalmevia.android.clockworktomato.R;
import net.dalmevia.android.clockworktomato.profiles.ProfilePrefs;
import net.dalmevia.android.clockworktomato.profiles.ProfilePrefs.BoolPref;
import net.dalmevia.android.clockworktomato.ui.activities.PreferencesActivity;
import net.dalmevia.android.clockworktomato.ui.fragments.PreferencesFragment;
import net.dalmevia.android.utils.TimeFormat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Tasker: the preferences' task chooser and the tasks the timer runs, with Tasker absent and present. */
@RunWith(RobolectricTestRunner.class)
public class OutsideHostsTaskerTest {

    /**
     * The package name under which the shadow package manager installs the fake app and its
     * receiver.
     */
    private static final String TASKER = "net.dinglisch.android.taskerm";
    private Application app;

    /** Tasker's task list, as its content provider gives it. */
    public static class TaskerTasks extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Ignores the URI and all query arguments and always returns one row, the task "Focus" in
         * project "Work".
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[] { "name", "project_name" });
            c.addRow(new Object[] { "Focus", "Work" });
            return c;
        }
        /**
         * The write and type methods are stubs, because the tests only read the task list.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() {
        app = appStarted();
    }

    /** Installs Tasker with its run-task receiver and task list; the user granted its permission. */
    private void installTasker() {
        PackageInfo tasker = new PackageInfo();
        tasker.packageName = TASKER;
        tasker.applicationInfo = new ApplicationInfo();
        tasker.applicationInfo.packageName = TASKER;
        // The receiver shares this enabled application info, so the package manager sees the
        // component as enabled.
        tasker.applicationInfo.enabled = true;
        ActivityInfo receiver = new ActivityInfo();
        receiver.packageName = TASKER;
        receiver.name = "net.dinglisch.android.tasker.ExtIntentReceiver";
        receiver.exported = true;
        receiver.applicationInfo = tasker.applicationInfo;
        shadowOf(app.getPackageManager()).installPackage(tasker);
        shadowOf(app.getPackageManager()).addOrUpdateReceiver(receiver);
        // Without this filter, an `ACTION_TASK` intent would resolve to no receiver.
        shadowOf(app.getPackageManager()).addIntentFilterForReceiver(new ComponentName(TASKER, receiver.name),
                new IntentFilter(TaskerIntent.ACTION_TASK));
        // The permission is granted to this app, matching "the user granted its permission" in
        // installTasker's comment.
        shadowOf(app).grantPermissions(TaskerIntent.PERMISSION_RUN_TASKS);
        // Registers the task list under the authority the client queries, which differs from the
        // package name.
        Robolectric.setupContentProvider(TaskerTasks.class, "net.dinglisch.android.tasker");
    }

    private Intent taskerBroadcast() {
        // Returns the first `ACTION_TASK` broadcast recorded so far and ignores all others;
        // returns null when there is none.
        for (Intent i : shadowOf(app).getBroadcastIntents())
            if (TaskerIntent.ACTION_TASK.equals(i.getAction())) return i;
        return null;
    }

    @Test
    public void chosenTaskIsStoredAndRunWithTheTimesWhenAPomodoroStarts() {
        installTasker();
        ActivityController<PreferencesActivity> c = Robolectric.buildActivity(PreferencesActivity.class).setup();
        PreferencesFragment fragment = fragmentOf(c.get());
        clickRow(fragment, "mTaskerPomodoroStart");
        ShadowActivity.IntentForResult chooser = shadowOf(c.get()).getNextStartedActivityForResult();
        assertEquals("net.dinglisch.android.tasker.ACTION_TASK_SELECT", chooser.intent.getAction());
        // Only the low 16 bits are compared, so any bits set above them do not affect the check.
        assertEquals(256, chooser.requestCode & 0xffff);

        // The chosen task's name comes back as the result intent's data string.
        shadowOf(c.get()).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("Focus")));
        assertEquals("Focus", fragment.findPreference("mTaskerPomodoroStart").getSharedPreferences()
                .getString("mTaskerPomodoroStart", null));
        // Clicking the row toggles the switch that turns Tasker use on.
        clickRow(fragment, "mTaskerUse");   // Tasker switched on
        c.pause();   // the profile is reloaded for the timer
        assertEquals("Focus", ProfilePrefs.StringPref.mTaskerPomodoroStart.value);

        // Starting the timer is what sends the pomodoro-start task broadcast.
        AppData.getEngine().startTimer2(true);
        Intent run = taskerBroadcast();
        assertEquals("Focus", run.getStringExtra("task_name"));
        // The duration extra is the end time minus the start time, passed as decimal text, and the
        // end time is formatted as clock time.
        assertEquals(String.valueOf(AppData.currentEndTime - AppData.currentStartTime), run.getStringExtra("%cwt_duration"));
        assertEquals(TimeFormat.formatClockTime(app, AppData.currentEndTime), run.getStringExtra("%cwt_end_time"));
    }

    @Test
    public void withoutTaskerTheChooserSaysSoAndNothingIsSent() {
        ActivityController<PreferencesActivity> c = Robolectric.buildActivity(PreferencesActivity.class).setup();
        clickRow(fragmentOf(c.get()), "mTaskerPomodoroStart");
        // Without Tasker installed, no chooser activity is started.
        assertNull(shadowOf(c.get()).getNextStartedActivityForResult());
        assertEquals(app.getString(R.string.tasker_status_NotInstalled), ShadowToast.getTextOfLatestToast());

        // Sets the static preference values directly, so the timer sees Tasker turned on with a
        // task chosen even though the UI refused.
        BoolPref.mTaskerUse.value = true;
        ProfilePrefs.StringPref.mTaskerPomodoroStart.value = "Focus";
        // Availability depends on Tasker being installed, so it stays false here despite the
        // preferences.
        assertFalse(new TaskerClient(app).isAvailable());
        AppData.getEngine().startTimer2(true);
        // With Tasker unavailable, starting the timer sends no task broadcast at all.
        assertNull(taskerBroadcast());
    }
}
