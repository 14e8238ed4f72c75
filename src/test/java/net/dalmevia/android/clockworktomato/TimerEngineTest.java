/*
 * Drives TomatoTimer through each way it is triggered: the clock page's buttons, the
 * ClockDingReceiver alarm, the shortcut activities, the widget's broadcasts, call-state and
 * screen-on broadcasts, and direct engine calls. setUp installs DeviceMedia, clears the statics,
 * loads the configuration and takes the engine; resetProcessState runs again after every test.
 * Because the engine reads the real wall clock, fireNextAlarm moves the engine's stored times back
 * rather than advancing time. Assertions read the shared AppData fields, the saved preferences,
 * the scheduled alarms, notification 17, the stats table, and the services and broadcasts the
 * shadows recorded.
 */
package net.dalmevia.android.clockworktomato;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static net.dalmevia.android.clockworktomato.LogsTestSupport.idle;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.backup.BackupManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.os.Looper;
import android.os.PowerManager;
import android.net.Uri;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;

import java.time.Duration;
import java.util.Collections;

import net.dalmevia.android.clockworktomato.TomatoTimer.TimerPhase;
import net.dalmevia.android.clockworktomato.TomatoTimer.TimerState;
import net.dalmevia.android.clockworktomato.db.AppDatabase;
import net.dalmevia.android.clockworktomato.db.StatsTable;
import net.dalmevia.android.clockworktomato.db.TimerRecord;
import net.dalmevia.android.clockworktomato.externals.TaskerIntent;
import net.dalmevia.android.clockworktomato.listeners.PhoneStateChangeListener;
import net.dalmevia.android.clockworktomato.listeners.UpdateScheduler;
import net.dalmevia.android.clockworktomato.listeners.ScreenOnReceiver.ScreenOnService;
import net.dalmevia.android.clockworktomato.profiles.GlobalSettings;
import net.dalmevia.android.clockworktomato.profiles.ProfileManager;
import net.dalmevia.android.clockworktomato.profiles.ProfilePrefs;
import net.dalmevia.android.clockworktomato.profiles.ProfilePrefs.BoolPref;
import net.dalmevia.android.clockworktomato.profiles.ProfilePrefs.IntPref;
import net.dalmevia.android.clockworktomato.profiles.ProfilePrefs.StringPref;
import net.dalmevia.android.clockworktomato.upgrade.SoundFiles;
import net.dalmevia.android.clockworktomato.shortcuts.Abort;
import net.dalmevia.android.clockworktomato.shortcuts.ProfileB;
import net.dalmevia.android.clockworktomato.shortcuts.Skip;
import net.dalmevia.android.clockworktomato.shortcuts.Start;
import net.dalmevia.android.clockworktomato.ui.activities.MotherActivity;
import net.dalmevia.android.clockworktomato.widget.TomatoWidget;
import net.dalmevia.android.libs.notification.NotificationBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

/** The timer engine (TomatoTimer) driven from its entry points: buttons, alarm, shortcuts, widget, call and screen events. */
@RunWith(RobolectricTestRunner.class)
public class TimerEngineTest {

    private Application app;
    private TomatoTimer engine;
    /**
     * The uri DeviceMedia registers as the device's default notification sound;
     * alarmGivesPreEndThenEnd expects it on the end notification.
     */
    private Uri deviceSound;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // the device's media store and default notification sound, used when no sound is chosen
        deviceSound = DeviceMedia.install(app);
        // The statics are cleared before the configuration is loaded, so loadConfiguration starts
        // from an empty process state rather than one left by an earlier test.
        resetProcessState();
        AppData.loadConfiguration(app);
        // Taken after loadConfiguration, so the tests drive the engine instance stored in AppData.
        engine = AppData.getEngine();
    }

    /** The engine keeps its state in statics: each test starts, and leaves, a fresh process state. */
    @After
    public void resetProcessState() {
        // Cached preferences of an earlier test's Application would be read instead of this one's.
        ReflectionHelpers.setStaticField(AppData.class, "preferences", null);
        ReflectionHelpers.setStaticField(AppData.class, "mTimer", null);
        ReflectionHelpers.setStaticField(AppDatabase.class, "instance", null);
        // Widget configurations cached in a static would carry over to the next test.
        ReflectionHelpers.setStaticField(TomatoWidget.class, "configs", null);
        ReflectionHelpers.setStaticField(UpdateScheduler.class, "handler", null);
        // The screen-on receiver and flag are statics of ScreenOnService; a receiver left from an
        // earlier test would belong to a dead Application.
        ScreenOnService.receiver = null;
        ScreenOnService.screenOn = false;
        AppData.configLoaded = false;
        AppData.inForeground = false;
        // An activity left here from a test that built MotherActivity would keep receiving the
        // engine's updates.
        MotherActivity.currentInstance = null;
        // Cleared so no stats-changed mark carries into the next test.
        AppData.statsChangedSeconds = 0;
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    private Notification notification() {
        // 17 is the id the engine posts its notification under; null means it was cancelled or
        // never posted.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(17);
    }

    /**
     * Fires the next alarm (delivered to ClockDingReceiver) as if its time had come. The engine reads the real
     * wall clock, so instead of waiting, the engine's times are moved back by the time left until the alarm.
     */
    private void fireNextAlarm() {
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        // Seconds from now to the alarm, e.g. an alarm set at now + 1440 s gives 1440; subtracting
        // it from all four times makes the engine see that moment as now, and the shift is whole
        // seconds because both sides are floored.
        long early = alarm.getTriggerAtMs() / 1000 - System.currentTimeMillis() / 1000;
        AppData.currentStartTime -= early;
        AppData.currentEndTime -= early;
        AppData.nextStartTime -= early;
        AppData.nextEndTime -= early;
        AppData.saveEngineState2();   // as a fresh process would load them
        // fireAlarm sends the alarm's PendingIntent to ClockDingReceiver; idle then runs the work
        // the receiver posted to the main looper.
        alarms().fireAlarm(alarm);
        idle();
    }

    private static int statsRows() {
        // The range from 0 to Long.MAX_VALUE / 2 covers every stored time, so the count is all
        // records.
        Cursor c = StatsTable.queryByTimeRange(0, Long.MAX_VALUE / 2, false);
        int n = c.getCount();
        c.close();
        return n;
    }

    private Intent lastStarted(String serviceClassName) {
        Intent found = null;
        for (Intent i : shadowOf(app).getAllStartedServices())
            if (i.getComponent() != null && i.getComponent().getClassName().endsWith(serviceClassName)) found = i;
        return found;
    }

    private static String target(PendingIntent pi) {
        // The component class that a PendingIntent was created for, used to check which receiver
        // or activity an alarm or notification action reaches.
        return shadowOf(pi).getSavedIntent().getComponent().getClassName();
    }

    /** The system's call-state broadcast, as PhoneStateChangeListener receives it. */
    private void callState(int state) {
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state);
        // The shadow sets the call state first, because the listener reads it from
        // TelephonyManager when the explicit broadcast arrives.
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).setClass(app, PhoneStateChangeListener.class));
        idle();
    }

    private boolean broadcast(String action) {
        boolean sent = false;
        // True if any recorded broadcast has this action; callers clear the record first so only
        // their own step counts.
        for (Intent i : shadowOf(app).getBroadcastIntents()) sent |= action.equals(i.getAction());
        return sent;
    }

    private int savedInt(String key) {
        // -1 marks a key that was never saved, which no tested state value equals.
        return AppData.getPreferences().getInt(key, -1);
    }

    @Test
    public void clockButtonsStartSkipStopSaveStateScheduleTheAlarmAndPostTheNotification() {
        // An installed package with this name makes the engine start CwtRelayService on start,
        // checked further down.
        PackageInfo watchRelay = new PackageInfo();
        watchRelay.packageName = "net.dalmevia.android.cwtwear";
        shadowOf(app.getPackageManager()).installPackage(watchRelay);
        GlobalSettings.saveLastRunVersion();   // past the first run
        Activity screen = Robolectric.buildActivity(MotherActivity.class).setup().get();   // opens on the clock page
        // Two seconds of main-looper time let the clock page's delayed work finish before the
        // buttons are pressed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        BoolPref.mTaskerUse.value = true;   // Tasker is not installed: nothing is sent
        StringPref.mTaskerPomodoroStart.value = "Focus";
        // Cleared so that only the services and broadcasts caused by the Start press are checked.
        shadowOf(app).clearStartedServices();
        shadowOf(app).clearBroadcastIntents();
        long now = System.currentTimeMillis() / 1000;

        screen.findViewById(R.id.btn_start).performClick();
        idle();
        assertEquals(TimerState.RUNNING, AppData.runningState);
        assertEquals(TimerPhase.POMODORO, AppData.currentType);
        assertEquals(TimerState.RUNNING.value, savedInt("mRunningState"));
        // 1500 s is the 25-minute pomodoro, within one second of the start.
        assertEquals(now + 1500, AppData.getPreferences().getLong("mCurrEndTime", 0), 1.0);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(ClockDingReceiver.class.getName(), target(alarm.operation));
        assertEquals((now + 1440) * 1000, alarm.getTriggerAtMs(), 2000.0);   // pre-end alert, 60 s before the end
        Notification n = notification();
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(2, n.actions.length);   // skip and abort
        assertEquals(app.getString(R.string.ui_imgDescription_Skip), n.actions[0].title.toString());
        assertEquals(Skip.class.getName(), target(n.actions[0].actionIntent));
        assertEquals(Abort.class.getName(), target(n.actions[1].actionIntent));
        assertTrue(broadcast("CLOCKWORK_WIDGET_UPDATE"));
        assertFalse(broadcast(TaskerIntent.ACTION_TASK));
        // Found only because the watch-relay package was installed at the start of this test.
        assertNotNull(lastStarted("CwtRelayService"));   // the watch is told

        screen.findViewById(R.id.btn_skip).performClick();
        idle();
        assertEquals(TimerPhase.BREAK, AppData.currentType);
        assertEquals(TimerPhase.BREAK.value, savedInt("mCurrType"));
        assertEquals(0, statsRows());   // a pomodoro skipped at once is not recorded

        screen.findViewById(R.id.btn_stop).performClick();
        idle();
        assertEquals(TimerState.STOPPED, AppData.runningState);
        assertEquals(TimerState.STOPPED.value, savedInt("mRunningState"));
        // Stop cancels every alarm and removes the ongoing notification.
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        assertNull(notification());
    }

    @Test
    public void alarmGivesPreEndThenEndRecordsTheTaskAndStartsTheBreak() {
        // as the first run's upgrade does: the profile's sounds are resolved through the media store
        SoundFiles.refreshSoundPath(app, StringPref.mSoundPomodoroPreEndPath, true);
        SoundFiles.refreshSoundPath(app, StringPref.mSoundPomodoroEndPath, true);
        GlobalSettings.setCurrentTask("Write report");
        engine.startTimer2(true);

        ShadowAlarmManager.ScheduledAlarm preEnd = alarms().peekNextScheduledAlarm();
        // The first alarm is the pre-end alert, 60 s before the stored end time.
        assertEquals(AppData.currentEndTime - 60, preEnd.getTriggerAtMs() / 1000, 1.0);   // pre-end first
        // The pre-end alarm keeps the pomodoro running, posts a notification, records nothing, and
        // schedules the end alarm at the end time.
        fireNextAlarm();
        assertEquals(TimerPhase.POMODORO, AppData.currentType);
        assertNotNull(notification());
        assertEquals(0, statsRows());
        assertEquals(AppData.currentEndTime, alarms().peekNextScheduledAlarm().getTriggerAtMs() / 1000, 1.0);

        // the end alarm reaches a fresh process: the wake-up setting is the saved one
        BoolPref.mWakeupLocked.value = true;
        ProfilePrefs.saveAll();
        BoolPref.mWakeupLocked.value = false;
        AppData.configLoaded = false;
        // A non-interactive screen is the case in which the end wakes the device.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        fireNextAlarm();   // end of the pomodoro, end action 1: next phase
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        Intent wake = shadowOf(app).getNextStartedActivity();   // the screen is woken up
        assertEquals(MotherActivity.class.getName(), wake.getComponent().getClassName());
        assertTrue(wake.getBooleanExtra("WAKEUP", false));
        assertEquals(1, statsRows());
        TimerRecord rec = StatsTable.getLatest();
        // The recorded pomodoro spans the full 1500 s, because fireNextAlarm moved the start time
        // back with the others.
        assertEquals(1500, rec.getEffectiveEndTime() - rec.startTime);
        assertEquals("Write report", rec.getLabel());
        // Recording the pomodoro tells BackupManager that the app's data changed.
        assertTrue(shadowOf(new BackupManager(app)).isDataChanged());
        assertEquals(TimerPhase.BREAK, AppData.currentType);
        assertEquals(TimerState.RUNNING, AppData.runningState);
        Notification n = notification();
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertArrayEquals(NotificationBuilder.PATTERN_LONG, n.vibrate);   // the end vibration and sound
        assertEquals(deviceSound, n.sound);
    }

    @Test
    public void endActionStopsContinuesOrExtends() {
        IntPref.mTimerEndActionPomodoro.value = 2;   // extend
        engine.startTimer2(true);
        fireNextAlarm();
        fireNextAlarm();
        // With end action 2, the end of the pomodoro extends it instead of starting the break.
        assertEquals(TimerState.EXTENDED, AppData.runningState);
        assertEquals(TimerPhase.POMODORO, AppData.currentType);
        assertEquals(1, AppData.extendedTimerCount);
        // The first extension ends 180 s from now.
        assertEquals(System.currentTimeMillis() / 1000 + 180, AppData.currentEndTime, 1.0);
        // The pomodoro was recorded at its first end; the extension does not add a row.
        assertEquals(1, statsRows());
        fireNextAlarm();
        fireNextAlarm();   // the end of the extension updates the same row
        assertEquals(1, statsRows());
        // The row's end time moves to the extension's end, which is now.
        assertEquals(System.currentTimeMillis() / 1000, StatsTable.getLatest().endTime, 1.0);
        assertEquals(2, AppData.extendedTimerCount);

        IntPref.mTimerEndActionPomodoro.value = 0;   // stop
        fireNextAlarm();
        fireNextAlarm();
        // With end action 0, the end of the next extension stops the session and leaves no alarm.
        assertEquals(TimerState.STOPPED, AppData.runningState);
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        Notification n = notification();   // "session stopped"
        assertEquals(app.getString(R.string.notifSessionStopped), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The stopped notification is not ongoing, so the user can dismiss it.
        assertEquals(0, n.flags & Notification.FLAG_ONGOING_EVENT);
    }

    @Test
    public void longBreakComesAfterTheSetNumberOfPomodorosAndSkippingABreakStartsAPomodoro() {
        // A long break after every second pomodoro.
        IntPref.mFrequencyLongBreak.value = 2;
        engine.startTimer2(true);
        // After the first pomodoro, the next phase is a plain break.
        assertEquals(TimerPhase.BREAK, AppData.nextType);
        // Skipping a pomodoro at once moves to the break without recording it.
        engine.skipTimer2();
        assertEquals(TimerPhase.BREAK, AppData.currentType);
        engine.skipTimer2();   // a skip during a break starts the next pomodoro, recording nothing
        assertEquals(TimerPhase.POMODORO, AppData.currentType);
        assertEquals(TimerState.RUNNING, AppData.runningState);
        assertEquals(0, statsRows());
        // The second pomodoro is the second of the cycle of 2, so a long break follows it.
        assertEquals(TimerPhase.LONGBREAK, AppData.nextType);
        fireNextAlarm();
        // The pre-end alarm, then the end alarm that starts the long break.
        fireNextAlarm();
        assertEquals(TimerPhase.LONGBREAK, AppData.currentType);
        // The long break lasts 900 s, 15 minutes.
        assertEquals(AppData.currentStartTime + 900, AppData.currentEndTime);
    }

    @Test
    public void tickingPlaysInAPomodoroPausesDuringACallAndStaysOffAtZero() {
        engine.startTimer2(true);   // ticking at 0 %: no player
        assertNull(lastStarted(PlayerService.class.getName()));
        engine.stopTimer2(true);

        // At 40 % ticking, a pomodoro's start starts PlayerService with volume 0.4.
        IntPref.mTictacPercent.value = 40;
        shadowOf(app).clearStartedServices();
        engine.startTimer2(true);
        Intent play = lastStarted(PlayerService.class.getName());
        assertEquals(R.raw.tictac_short, play.getIntExtra("EXTRA_SOUNDID", 0));
        assertEquals(0.4f, play.getFloatExtra("EXTRA_VOLUME", 0), 0.001f);
        // Running the service with the start intent makes it load the sound and go foreground.
        ServiceController<PlayerService> player = Robolectric.buildService(PlayerService.class, play).create().startCommand(0, 1);
        assertNotNull(shadowOf(player.get()).getLastForegroundNotification());
        // The service's private SoundPool is read so the test can report the sound as loaded; the
        // play then follows.
        ShadowSoundPool pool = shadowOf((android.media.SoundPool) ReflectionHelpers.getField(player.get(), "soundPool"));
        pool.notifyResourceLoaded(R.raw.tictac_short, true);
        assertTrue(pool.wasResourcePlayed(R.raw.tictac_short));

        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, PlayerService.class);
        // ActivityManager is made to report PlayerService as running, and the phone-state
        // permission is granted, so the call handling has a player to stop.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        callState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertTrue(AppData.isOngoingCall);
        // An off-hook call stops the ticking player.
        assertEquals(PlayerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // The running-service list is emptied, so after the call the player counts as stopped and
        // is started again.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.<ActivityManager.RunningServiceInfo>emptyList());
        shadowOf(app).clearStartedServices();
        callState(TelephonyManager.CALL_STATE_IDLE);
        assertFalse(AppData.isOngoingCall);
        assertNotNull(lastStarted(PlayerService.class.getName()));
    }

    @Test
    public void screenOnRefreshesTheWidgetAndTheNotification() throws Exception {
        // A widget must exist for a screen-on refresh to send CLOCKWORK_WIDGET_UPDATE.
        shadowOf(AppWidgetManager.getInstance(app)).createWidget(TomatoWidget.class, R.layout.widget);
        engine.startTimer2(true);
        // The engine started ScreenOnService on start; running it registers the screen-on receiver
        // that the broadcast below reaches.
        ServiceController<ScreenOnService> service =
                Robolectric.buildService(ScreenOnService.class, lastStarted(ScreenOnService.class.getName())).create().startCommand(0, 1);
        Notification first = notification();
        // The notification posted at start may alert.
        assertEquals(0, first.flags & Notification.FLAG_ONLY_ALERT_ONCE);

        Thread.sleep(20);   // the engine skips a refresh within 10 ms of the last notification
        shadowOf(app).clearStartedServices();
        shadowOf(app).clearBroadcastIntents();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));   // to the receiver the service registered
        idle();
        Intent relayed = lastStarted(ScreenOnService.class.getName());
        // The receiver does not refresh by itself; it starts the service again with TRIGGER set.
        assertTrue(relayed.getBooleanExtra("TRIGGER", false));
        // The relayed intent is delivered to the same service as its second start.
        service.withIntent(relayed).startCommand(0, 2);
        Notification refreshed = notification();
        // A refresh only updates the notification, without alerting again.
        assertTrue((refreshed.flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0);
        assertTrue(broadcast("CLOCKWORK_WIDGET_UPDATE"));

        // Thirty seconds of main-looper time: a new notification object has been posted in place
        // of the refreshed one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(refreshed != notification());
    }

    @Test
    public void shortcutsStartSkipAbortAndApplyAProfileOnlyWithPremium() {
        // Each shortcut activity acts as soon as it is created; no later lifecycle step is needed.
        Robolectric.buildActivity(Start.class).create();
        assertEquals(TimerState.RUNNING, AppData.runningState);
        assertEquals(TimerPhase.POMODORO, AppData.currentType);
        Robolectric.buildActivity(Skip.class).create();
        assertEquals(TimerPhase.BREAK, AppData.currentType);
        Robolectric.buildActivity(Abort.class).create();
        assertEquals(TimerState.STOPPED, AppData.runningState);

        String before = GlobalSettings.getActiveProfileName();
        Robolectric.buildActivity(ProfileB.class).create();
        assertEquals(before, GlobalSettings.getActiveProfileName());   // refused without premium

        GlobalSettings.setExpPackPurchased(true);   // the purchase, set by the test
        Robolectric.buildActivity(ProfileB.class).create();
        // With premium, ProfileB makes the third profile name the active profile.
        assertEquals(ProfileManager.profileNames[2], GlobalSettings.getActiveProfileName());
    }

    @Test
    public void widgetDrawsTheClockWithItsButtonsAndFollowsTheTimer() {
        // With controls shown, the widget draws its start, skip and stop buttons according to the
        // timer's state.
        BoolPref.mWidgetShowControls.value = true;
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(TomatoWidget.class, R.layout.widget);   // APPWIDGET_UPDATE
        View view = widgets.getViewFor(id);
        // A stopped timer shows Start and hides Stop, and the clock face has a drawable.
        assertNotNull(((ImageView) view.findViewById(R.id.widgetBackground)).getDrawable());
        assertEquals(View.VISIBLE, view.findViewById(R.id.wbStart).getVisibility());
        assertEquals(View.INVISIBLE, view.findViewById(R.id.wbStop).getVisibility());

        app.sendBroadcast(new Intent("CLOCKWORK_WBUTTON_START").setClass(app, TomatoWidget.class));   // the Start button
        idle();
        assertEquals(TimerState.RUNNING, AppData.runningState);
        view = widgets.getViewFor(id);   // redrawn on CLOCKWORK_WIDGET_UPDATE
        assertEquals(View.INVISIBLE, view.findViewById(R.id.wbStart).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.wbSkip).getVisibility());
        // Once the timer runs, Start is hidden and Skip and Stop are shown.
        assertEquals(View.VISIBLE, view.findViewById(R.id.wbStop).getVisibility());
    }

    @Test
    public void airplaneModeIsLeftAloneFromApi17() {
        // The airplane-mode setting is on, yet starting and stopping the timer must not change the
        // system setting, which stays at 0, or send an airplane-mode broadcast.
        BoolPref.mAirplaneMode.value = true;
        engine.startTimer2(true);
        engine.stopTimer2(true);
        assertEquals(0, Settings.System.getInt(app.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0));
        for (Intent i : shadowOf(app).getBroadcastIntents())
            assertFalse(Intent.ACTION_AIRPLANE_MODE_CHANGED.equals(i.getAction()));
    }
}
