package net.dalmevia.android.clockworktomato;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.NotificationManagerCompat;
import android.widget.Toast;

import com.google.android.gms.wearable.DataMap;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import net.dalmevia.android.clockworktomato.backupagent.NwBackupMan;
import net.dalmevia.android.clockworktomato.db.AppDatabase;
import net.dalmevia.android.clockworktomato.db.StatsTable;
import net.dalmevia.android.clockworktomato.db.TimerRecord;
import net.dalmevia.android.clockworktomato.externals.TaskerClient;
import net.dalmevia.android.clockworktomato.externals.TaskerIntent;
import net.dalmevia.android.clockworktomato.listeners.UpdateScheduler;
import net.dalmevia.android.clockworktomato.profiles.GlobalSettings;
import net.dalmevia.android.clockworktomato.profiles.ProfilePrefs;
import net.dalmevia.android.clockworktomato.shortcuts.Abort;
import net.dalmevia.android.clockworktomato.shortcuts.Skip;
import net.dalmevia.android.clockworktomato.shortcuts.Start;
import net.dalmevia.android.clockworktomato.timeutil.DateUtils;
import net.dalmevia.android.clockworktomato.ui.activities.StartActivity;
import net.dalmevia.android.clockworktomato.wear2.WearBroadcaster;
import net.dalmevia.android.clockworktomato.widget.TomatoWidget;
import net.dalmevia.android.libs.datetime.DateFormatter;
import net.dalmevia.android.libs.screen.ScreenUtils;
import net.dalmevia.android.libs.intents2.IntentUtils;
import net.dalmevia.android.libs.logging.Logger2;
import net.dalmevia.android.libs.notification.NotificationBuilder;
import net.dalmevia.android.libs.services2.ServiceChecker;
import net.dalmevia.android.libs.wear.WearDataMapSender;
import net.dalmevia.android.utils.AndroidCompat;
import net.dalmevia.android.utils.TimeFormat;

/**
 * Timer engine: starts, extends, skips and stops the timers, schedules the
 * alarms and posts the notifications (phone and watch).
 */
public class TomatoTimer {

	/**
	 * Our internal listener interface, used to notify of changes in our
	 * timers' states.
	 */
	public interface TimerListener {
		/**
		 * Receives the notification of a change in the timers state.
		 */
		public void onTimersChanged();
	}

	/**
	 * An enum used to identify the various types of timers we use
	 */
	public static enum TimerPhase {
		POMODORO(0), BREAK(1), LONGBREAK(2);

		public final int value;

		private TimerPhase(int value) {
			this.value = value;
		}

		/**
		 * Relies on each value equalling its declaration index. Reordering the constants changes
		 * the meaning of stored codes. A code outside 0..2 throws ArrayIndexOutOfBoundsException.
		 */
		public static TimerPhase fromCode(int value) {
			TimerPhase[] types = TimerPhase.values();
			return types[value];
		}
	}

	/**
	 * An enum used to identify the various states in which the timer can be:
	 * STOPPED, RUNNING or EXTENDED.
	 */
	public static enum TimerState {
		STOPPED(0), RUNNING(1), EXTENDED(2);

		public final int value;

		private TimerState(int value) {
			this.value = value;
		}

		/**
		 * Same rule as TimerPhase.fromCode: v must equal the declaration index, and a code outside
		 * 0..2 throws.
		 */
		public static TimerState fromCode(int value) {
			return TimerState.values()[value];
		}
	}

	private final static ArrayList<TimerListener> listeners = new ArrayList<TimerListener>();
	private static boolean manualStart = false;
	WearDataMapSender nHelper;
	private boolean preAlert = false;
	private boolean sessionStopped = false;
	private TimerPhase alertPhase = TimerPhase.POMODORO;

	// Time (in ms) of the last call to showNotification()
	public long lastNotifyMillis = 0;
	// Time (in ms) of the last scheduled timer end
	public long scheduledAlarmMillis = 0;

	/**
	 * Recomputes the ranges from the stored state and tells listeners, so a fresh engine matches
	 * the saved timers.
	 */
	public TomatoTimer() {
		Logger2.debugIndented(1, "(constructor)");
		updateTimers();
		notifyListeners();
		Logger2.outdent();
	}

	// ---------------------------------------------------------------------------------
	// -- Utility methods, methods that do not directly affect the timer state
	// --

	/**
	 * Adds a new listener to the timers state changes. Null and already
	 * registered listeners are ignored.
	 * 
	 * @param listener
	 *            The listener to add
	 */
	public static void addListener(TimerListener listener) {
		if (listener == null) {
			return;
		}

		// The listener list is static, so it is shared by all TomatoTimer instances.
		if (listeners.indexOf(listener) == -1) {
			listeners.add(listener);
		}

	}

	/**
	 * Schedules the next alarm. At that time, the system will notify us. We need
	 * to do that to get alerted even when the phone is in sleep mode. A new
	 * alarm is created after each occurrence of the alarm.
	 */
	private void scheduleAlarm(long alarmTimeInSeconds) {

		// Holds the alarm target in milliseconds since 1970.
		scheduledAlarmMillis = alarmTimeInSeconds * 1000;
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(scheduledAlarmMillis);
		StringBuilder dateBuilder = new StringBuilder();
		DateFormatter.appendDate(dateBuilder, calendar);
		Logger2.debugIndented(1, "setNextAlarm (@%s)", dateBuilder.toString());

		// isPreAlarm: We handle two kind of alarms. Pre-alarms and end-alarms.
		boolean preAlarm;
		int prewarnDelay;

		// if we have a pre-end time to handle
		prewarnDelay = ProfilePrefs.IntPref.mPreEndAlertLength.value;
		long nowSeconds = System.currentTimeMillis()/1000;
		// With, say, 1500 s left and a 60 s pre-end length, the first alarm is set for 1440 s from
		// now and flagged as a pre-alarm. When it fires, handleAlarm schedules the end again; 60 s
		// then remain, which is not greater than 60, so the end alarm is set. If the remaining
		// time exactly equals the pre-end length, no pre-alarm is made.
		if ((alarmTimeInSeconds - nowSeconds) > prewarnDelay) {
			// the alarm rings first for the pre-end alert
			alarmTimeInSeconds -= prewarnDelay;
			preAlarm = true;
		} else {
			preAlarm = false;
		}

		Context context = AppData.getAppContext();
		
		try {
			AlarmManager myAM = (AlarmManager) context
					.getSystemService(Context.ALARM_SERVICE);
			Intent ncIntent = new Intent(context, ClockDingReceiver.class);
			// The extra tells handleAlarm which kind of alarm rang. PendingIntent matching ignores
			// extras, so this intent also finds an alarm that was set with the other flag value.
			ncIntent.putExtra("net.dalmevia.android.clockworktomato.EXTRA_PREALARM", preAlarm);

			// get the existing pending intent
			int requestCode = 0;
			// FLAG_NO_CREATE only looks up an existing PendingIntent and returns null if there is
			// none. This way a previous pre-alarm or end alarm is cancelled and no new one is
			// created just for that.
			int flags = PendingIntent.FLAG_NO_CREATE;
			PendingIntent pi = PendingIntent.getBroadcast(context, requestCode,
					ncIntent, flags);
			// if it exists
			if (pi != null) {
				Logger2.debug(" (mAlarmPendingIntent not null, cancelling previous alert)");
				myAM.cancel(pi);
			}

			// The elapsed time starting from the device's boot (NOT 1970)
			long elapsedTimeRealtime = SystemClock.elapsedRealtime() + (alarmTimeInSeconds - nowSeconds) * 1000;

			requestCode = 0;
			// FLAG_UPDATE_CURRENT keeps the same PendingIntent but replaces its extras, so the new
			// pre-alarm flag is the one delivered.
			flags = PendingIntent.FLAG_UPDATE_CURRENT;
			pi = PendingIntent.getBroadcast(context, requestCode, ncIntent,
					flags);

			// Android 6+ gets the doze-aware scheduler and 4.4+ the exact one. Older versions fall
			// back to the inexact scheduler.
			final AndroidCompat.AlarmScheduler scheduler;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				scheduler = new AndroidCompat.DozeAlarmScheduler();
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				scheduler = new AndroidCompat.ExactAlarmScheduler();
			} else {
				scheduler = new AndroidCompat.InexactAlarmScheduler();
			}
			scheduler.schedule(myAM, elapsedTimeRealtime, pi);
		} catch (Exception e) {
			Logger2.error(e, "Error setting new alarm !!");
			e.printStackTrace();
		}

		// LOG our alert

		Object[] args = new Object[] {
				TimeFormat.formatClockTime(context, alarmTimeInSeconds),
				alarmTimeInSeconds - nowSeconds, preAlarm };
		Logger2.debug(" next alarm @%s in %d seconds, isPreAlarm: %b", args);
		Logger2.outdent();
	}

	private static void callTasker(String taskName, boolean includeTimes) {
		Logger2.debugIndented(1, "callTaskerTask");
		Logger2.debug("*** callTaskerTask() taskname='%s', taskerUse=%b",
				taskName, ProfilePrefs.BoolPref.mTaskerUse.value);

		// If the task name is empty, do nothing
		if (!ProfilePrefs.BoolPref.mTaskerUse.value || taskName.equals("")) {
			Logger2.outdent();
			return;
		}

		// TODO see how to put this guy as a member constructed on demand.
		TaskerClient tasker = new TaskerClient(AppData.getAppContext());
		Logger2.debug("callTask() " + taskName);

		if (taskName.equals("")) {
			Logger2.debug("  The taskname is empty: skipping the call to Tasker.");
			Logger2.outdent();
			return;
		}

		if (tasker.isAvailable()) {
			Logger2.debug("Tasker is ready");

			if (tasker.hasTask(taskName)) {
				Logger2.debug("Task name exist, calling tasker");

				TaskerIntent i = new TaskerIntent(taskName);
				String duration = "";
				String endTime = "";
				if (includeTimes) {
					// add the duration
					duration = String.valueOf(AppData.currentEndTime
							- AppData.currentStartTime);
					endTime = TimeFormat.formatClockTime(tasker.context,
							AppData.currentEndTime);
					i.putVariable("%cwt_duration", duration);
					i.putVariable("%cwt_end_time", endTime);
					Logger2.debug("Adding duration (%s) and end time (%s) to tasker call", duration, endTime);
				}
				tasker.context.sendBroadcast(i);
			} else {
				String err = taskName
						+ "\n"
						+ tasker.context.getResources().getString(
								R.string.tasker_taskDontExist);
				// A toast is shown only when Tasker is available but the named task does not
				// exist.
				Toast.makeText(tasker.context, err, Toast.LENGTH_SHORT).show();
			}
		}
		Logger2.debug("(callTask end)");
		Logger2.outdent();
	}

	public static void postNotification(NotificationBuilder nb) {
		// A fixed id means each post replaces the previous phone notification instead of stacking.
		int notifID = 17;
		Logger2.debugIndented(1, "notify id:%d", notifID);
		NotificationManager nm = (NotificationManager) nb.context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(notifID, nb.build());
		Logger2.outdent();
	}

	/**
	 * Removes the specified listener from our timers state changes. If the
	 * listener is not registered, nothing happens.
	 * 
	 * @param listener
	 *            The listener to remove
	 */
	public static void removeListener(TimerListener listener) {
		if (listener == null) {
			return;
		}
		if (listeners.indexOf(listener) != -1) {
			listeners.remove(listener);
		}
	}

	/**
	 * Updates the time ranges for the current and next timers, from the
	 * current start time and the current and next timer types. Saves the
	 * engine state if the ends have changed. It doesn't refresh the alarm or
	 * update the UI.
	 */
	public static void updateTimers() {
		Logger2.debugIndented(1, "updateTimersInfos");

		final long oldCurrentEndTime = AppData.currentEndTime;
		final long oldNextEndTime = AppData.nextEndTime;

		// We read (from preferences) and adjust the length of the timers.

		// The current timer length fetched from the preferences
		long lengthToAdd = ProfilePrefs.IntPref.mLengthExtended.value;

		// The initial extended length is overwritten on every path. The state must already be
		// EXTENDED before this call for an extension to get mLengthExtended.
		if (AppData.runningState == TimerState.EXTENDED) {
			// The timer is extended
			lengthToAdd = ProfilePrefs.IntPref.mLengthExtended.value;
		} else {
			// Else, it's a normal timer that we adjust
			switch (AppData.currentType) {
			case POMODORO:
				lengthToAdd = ProfilePrefs.IntPref.mLengthPomodoro.value;
				break;
			case BREAK:
				lengthToAdd = ProfilePrefs.IntPref.mLengthBreak.value;
				break;
			case LONGBREAK:
				lengthToAdd = ProfilePrefs.IntPref.mLengthLongBreak.value;
				break;
			}
		}
		AppData.currentEndTime = AppData.currentStartTime
				+ lengthToAdd;
		// Times are in seconds, and the end is rounded to the nearest minute only when the length
		// is a whole number of minutes. For example, start 1000 + 1500 = 2500, then (2500 + 30) /
		// 60 * 60 = 2520.
		if (ProfilePrefs.BoolPref.mRoundTimerEnd.value
				&& ((lengthToAdd % 60) == 0)) {
			AppData.currentEndTime = ((AppData.currentEndTime + 30) / 60) * 60;
		}
		//
		AppData.nextStartTime = AppData.currentEndTime;
		// The next timer
		switch (AppData.nextType) {
		case POMODORO:
			lengthToAdd = ProfilePrefs.IntPref.mLengthPomodoro.value;
			break;
		case BREAK:
			lengthToAdd = ProfilePrefs.IntPref.mLengthBreak.value;
			break;
		case LONGBREAK:
			lengthToAdd = ProfilePrefs.IntPref.mLengthLongBreak.value;
			break;
		}
		AppData.nextEndTime = AppData.nextStartTime
				+ lengthToAdd;
		if (ProfilePrefs.BoolPref.mRoundTimerEnd.value
				&& ((lengthToAdd % 60) == 0)) {
			AppData.nextEndTime = ((AppData.nextEndTime + 30) / 60) * 60;
		}

		// The state is saved only when an end moved. Callers that change other fields must save it
		// themselves.
		if (oldCurrentEndTime != AppData.currentEndTime
				|| oldNextEndTime != AppData.nextEndTime) {
			Logger2.debugIndented(1, "Ends have changed, saving engine state");
			Logger2.debug("old/new CurrentEndTimes: %d  / %d",
					oldCurrentEndTime, AppData.currentEndTime);
			Logger2.debug("old/new NextEndTimes:    %d  / %d",
					oldNextEndTime, AppData.nextEndTime);
			AppData.saveEngineState2();
			Logger2.outdent();
		}
		Logger2.outdent();
	}

	private static void setAirplaneMode(boolean turnOn) {
		Logger2.debug("setAirplaneMode " + turnOn);
		// From API 17 on, this does nothing. Below that, it writes the system setting and
		// broadcasts the change.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			// TODO for now, we deactivate setting the airplane mode for API 17
			// and above
		} else {
			Context context = AppData.getAppContext();

			Settings.System.putInt(context.getContentResolver(),
					Settings.System.AIRPLANE_MODE_ON, turnOn ? 1 : 0);
			Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
			intent.putExtra("state", turnOn);
			context.sendBroadcast(intent);

		}
	}

	/**
	 * Sets (or resets) the alarm for the end of the current timer and
	 * refreshes the widget.
	 */
	private void setAlert2() {
		Logger2.debugIndented(1, "setAlert()");
		scheduleAlarm(AppData.currentEndTime);
		TomatoWidget.sendUpdateBroadcast();
		Logger2.outdent();
	}

	private static void cancelAlarm2() {
		Logger2.debugIndented(1, "cancelAlarm()");

		Context context = AppData.getAppContext();
		try {
			// Built without the pre-alarm extra. Extras are not part of PendingIntent matching, so
			// this still finds the alarm set by scheduleAlarm with request code 0.
			Intent nc_intent = new Intent(context, ClockDingReceiver.class);
			final int flags = PendingIntent.FLAG_NO_CREATE;
			PendingIntent pi = PendingIntent.getBroadcast(context, 0,
					nc_intent, flags);

			if (pi != null) {
				AlarmManager alarm = (AlarmManager) context
						.getSystemService(Context.ALARM_SERVICE);
				alarm.cancel(pi);
			}

		} catch (Exception e) {
			Logger2.error(e, "Error in cancelAlarm");
		}
		Logger2.outdent();
	}

	private static void recordPomodoro() {
		Logger2.debugIndented(1, "checkToRecordPomodoro()");

		Context context = AppData.getAppContext();

		// Boolean used to know if we must log the current event
		boolean mustRecord = false;
		long now = System.currentTimeMillis()/1000;

		// CASE RECORD LOGS (options enabled, current timer period type = pomodoro)

		if (ProfilePrefs.BoolPref.mRecordLogs.value
				&& AppData.currentType == TimerPhase.POMODORO) {

			// CASE EXACT END (timer reached end time)

			if (now >= (AppData.currentEndTime - 2)) {
				mustRecord = true;
			}

			// If timer has been extended
			if (AppData.runningState == TimerState.EXTENDED) {
				mustRecord = true;
			}

			// CASE EARLY END (timer did not reach the end time)
			// If the pref requests to record unfinished pomodoros, we record
			// them when at least one minute has passed since the beginning
			if (!mustRecord
					&& ProfilePrefs.BoolPref.mRecordUnfinishedPomodoros.value) {
				// Unfinished pomodoros are recorded only after at least 60 seconds, and only when
				// neither case above applied.
				if ((now - AppData.currentStartTime) >= 60)
					mustRecord = true;
			}

		}

		// CASE DO RECORD LOG: Effective recording

		if (mustRecord) {

			AppDatabase gdb = AppDatabase.getInstance();
			if (gdb==null) {
				Toast.makeText(context, "Cannot write to database, please contact the developers.", Toast.LENGTH_LONG).show();
				Logger2.warnIndented(-1, "CANNOT WRITE TO DATABASE, NO LOG RECORD");
				return;
			}
			gdb.open();

			// New record, unless the timer was extended
			if (AppData.runningState != TimerState.EXTENDED) {
				// New stat records
				TimerRecord newTimerRecord = new TimerRecord(
						AppData.currentStartTime, AppData.currentEndTime,
						now);
				newTimerRecord.setLabel(GlobalSettings.getActiveTaskSync());
				StatsTable.insert(newTimerRecord);
				Logger2.debug("Adding a DB log entry. id:"+newTimerRecord.id);

			} else {
				TimerRecord record = StatsTable.getLatest();

				if (record != null) {
					Logger2.debug("Extended pomodoro, updating last DB. id:"+record.id);
					record.endTime = now;
					record.setLabel(GlobalSettings.getActiveTaskSync());
					StatsTable.update(record);
				} else {
					Logger2.debug("#### ----");
					Logger2.debug("#### ---- Extended pomodoro -- StatsTable.getLatest() is NULL");
					Logger2.debug("#### ----");
				}
			}

			NwBackupMan.markDataChanged(context);
		}// if (mustRecord == true)
		Logger2.outdent();
	}

	/**
	 * Created lazily and reused for all watch messages of this instance.
	 */
	private WearDataMapSender getNotificationHelper() {
		if (nHelper == null) {
			nHelper = new WearDataMapSender(AppData.getAppContext(),
                    "CWT_NOTIFICATION");
		}
		return nHelper;

	}

	private void cancelNotification() {
		DataMap data = new DataMap();
		data.putInt("KEY_INT_NOTIF_ID", 18);

		WearDataMapSender helper = getNotificationHelper();
		helper.send("CANCEL_NOTIFICATION", data);
	}

	private static void unregisterListeners() {
		UpdateScheduler
				.setNotifsUpdateEnabled(AppData.getAppContext(), false);
		UpdateScheduler.stopNotifsUpdate();
	}

	/**
	 * Calls all registered listeners on this object for the TimerStateChanged
	 * event.
	 */
	@SuppressWarnings("null")
	private static void notifyListeners() {

		Logger2.debugIndented(1, "Calling TimerStateChangedListeners");

		// Broadcast the new state on the Wear
		WearBroadcaster.broadcastState2(AppData.getAppContext());

		// Then call other listeners
		for (TimerListener listener : listeners) {
			if (listener != null) {
				Logger2.debug("Calling listener");
				listener.onTimersChanged();
			}
		}
		Logger2.outdent();
	}

	public final NotificationBuilder buildNotification(boolean muteSound, boolean muteVibrasions) {
		Logger2.debugIndented(1, "buildNotification mS:%b mV:%b", muteSound, muteVibrasions);

		Context context = AppData.getAppContext();
		Resources res = context.getResources();

		NotificationBuilder nb = new NotificationBuilder(context);
		nb.silent = muteSound;
		nb.muteVibration = muteVibrasions;
		nb.localOnly = true;
		if (!manualStart && !preAlert) {
			nb.category = android.app.Notification.CATEGORY_ALARM;
			nb.priority = 1;
		} else {
			nb.category = android.app.Notification.CATEGORY_ALARM;
			nb.priority = -1;
		}

		nb.ongoing = (AppData.runningState!=TimerState.STOPPED);

		final boolean isExtended = (AppData.runningState == 
		                            TimerState.EXTENDED);

		// ############ Title
		String contentTitle;
		String contentText;
		String contentSubText;

		int iconID;
		switch (AppData.currentType) {
		case POMODORO:
			contentTitle = (isExtended) ? res
					.getString(R.string.notifExtendPomodoro) : res
					.getString(R.string.notifStartPomodoro);
			iconID = R.drawable.ic_notif_pomodoro_level;
			break;
		case BREAK:
			contentTitle = (isExtended) ? res
					.getString(R.string.notifExtendBreak) : res
					.getString(R.string.notifStartBreak);
			iconID = R.drawable.ic_notif_break_level;
			break;
		case LONGBREAK:
			contentTitle = (isExtended) ? res
					.getString(R.string.notifExtendLongBreak) : res
					.getString(R.string.notifStartLongBreak);
			iconID = R.drawable.ic_notif_longbreak_level;
			break;
		default:
			contentTitle = res.getString(R.string.app_name);
			iconID = R.drawable.ic_launcher;
			break;
		}

		if (AppData.runningState==TimerState.STOPPED) {
			contentSubText = "";
		} else {

			// get the time
			final long endTimeOMillis = AppData.currentEndTime*1000;
			Locale locale = Locale.getDefault();
			final boolean wideScreen = ScreenUtils.getScreenChecker()
					.isWideScreen(context);
			final long remainder = (endTimeOMillis - System
					.currentTimeMillis()) / 1000;

			StringBuilder fullStringBuilder = new StringBuilder();						

			String stringH = "";
			String spaceString = "";

			if (wideScreen) {

				String timeRemaining = context
						.getString(R.string.notifTimeRemaining);
				// Up to 61 seconds left shows "less than one minute".
				if (remainder <= 61) {
					// less than 60 seconds to go

					stringH = String.format("%s:\n%s",
							timeRemaining,
							context.getString(R.string.notifLessThanOneMinuteRemaining));
					
					fullStringBuilder
						.append(timeRemaining).append(":\n");
					fullStringBuilder
						.append(context.getString(R.string.notifLessThanOneMinuteRemaining));
					
					
				} else {
					// display full info (hours, minutes)
					final long h = remainder / 3600;
					final long m = remainder - (3600 * h);
					// For example, 5430 s left gives h = 1, m = 1830 s and mRounded = round(30.5)
					// = 31, so the text reads "~ 1 h 31 min".
					final int mRounded = Math.round((float) m / 60);
					final String minString = context
							.getString(R.string.dlgTimerUnitMinutes);

					fullStringBuilder.append(timeRemaining).append(
							":\n ~");

					if (h > 0) {
						final String hourString = context
								.getString(R.string.dlgTimerUnitHours);
						stringH = String.format(locale,
								"%s:\n~ %d %s %d %s", timeRemaining,
								h, hourString, mRounded,
								minString);

						fullStringBuilder.append(h).append(' ');
						fullStringBuilder.append(
								context.getString(R.string.dlgTimerUnitHours))
								.append(' ');
					}

					fullStringBuilder.append(mRounded).append(
							' ');
					fullStringBuilder.append(
							context.getString(R.string.dlgTimerUnitMinutes));
				}
				fullStringBuilder.append(" \n");

				stringH += "\n";
			}

			spaceString = stringH + "\n";

			spaceString += context.getString(R.string.notifETA);
			spaceString += " ";
			spaceString += DateUtils.formatTime(endTimeOMillis);
			
			fullStringBuilder.append("( ");
			fullStringBuilder.append(context.getString(R.string.notifETA)).append(' ');
			fullStringBuilder.append(DateUtils.formatTime(endTimeOMillis)).append(" )");
			
			contentSubText = fullStringBuilder.toString();

		}

		if (isExtended && AppData.extendedTimerCount > 1) {
			contentText = contentTitle + " (#"
					+ AppData.extendedTimerCount + ")";
		} else {
			contentText = contentTitle;
		}

		// The icon level is capped at 10 extensions.
		int level = (AppData.extendedTimerCount < 10) ? AppData.extendedTimerCount
				: 10;
		// The "session stopped" text and icon override the normal ones, and the level is reset.
		if (sessionStopped) {
			contentText = res.getString(R.string.notifSessionStopped);
			iconID = R.drawable.ic_notif_session_stopped;
			level = 0;
		}

		nb.setIcon(iconID, level);

		nb.contentTitle = contentTitle;
		nb.contentText = contentText;
		nb.contentSubText = contentSubText;

		// Finding the right soundUri
		String soundUri = "";

		// A muted notification keeps an empty sound URI. Pre-alerts and end alerts pick the sound
		// of the phase saved in alertPhase, not the new current type.
		if (!muteSound) {
			if (preAlert) {
				switch (alertPhase) {
				case POMODORO:
					soundUri = ProfilePrefs.StringPref.mSoundPomodoroPreEndPath
							.getResolvedPath(context);
					break;
				case BREAK:
					soundUri = ProfilePrefs.StringPref.mSoundBreakPreEndPath
							.getResolvedPath(context);
					break;
				case LONGBREAK:
					soundUri = ProfilePrefs.StringPref.mSoundLBreakPreEndPath
							.getResolvedPath(context);
					break;
				}
			} else {
				// normal (end timer) sound
				if (manualStart) {
					// Start Sounds (when user hit the button)
					if (ProfilePrefs.BoolPref.mMuteManualStartSound.value) {
						soundUri = "";
					} else if (AppData.currentType == TimerPhase.POMODORO
							&& ProfilePrefs.IntPref.mTictacPercent.value > 0) {
						soundUri = "android.resource://net.dalmevia.android.clockworktomato/2131230726";
					} else {
						soundUri = "android.resource://net.dalmevia.android.clockworktomato/2131230727";
					}
				} else {
					// Start and end timers sounds
					switch (alertPhase) {
					case POMODORO:
						soundUri = ProfilePrefs.StringPref.mSoundPomodoroEndPath
								.getResolvedPath(context);
						break;
					case BREAK:
						soundUri = ProfilePrefs.StringPref.mSoundBreakEndPath
								.getResolvedPath(context);
						break;
					case LONGBREAK:
						soundUri = ProfilePrefs.StringPref.mSoundLBreakEndPath
								.getResolvedPath(context);
						break;
					}
				}
			}
		}

		int sound_streamtype = ProfilePrefs.BoolPref.mMediaChannel.value ? AudioManager.STREAM_MUSIC
				: AudioManager.STREAM_NOTIFICATION;
		nb.setSound(255, soundUri, sound_streamtype);

		Logger2.debug("Notif. sound: %s", soundUri);

		//
		AudioManager am = 
				(AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		int vol_music = am.getStreamVolume(AudioManager.STREAM_MUSIC);
		int vol_notif = am.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
		Logger2.debug("preAlert:%b muteS:%b muteV:%b mediaChan:%b, VolNot:%d, VolMed:%d",
				preAlert, 
				muteSound, 
				muteVibrasions,
				ProfilePrefs.BoolPref.mMediaChannel.value,
				vol_notif,
				vol_music				
				);

		// Setting up the light color and rates
		int lightMode = ProfilePrefs.BoolPref.mLed.value ? 
				255 : -1;
		int lightColor = 0x00000000;
		int lightOn = 0;
		int lightOff = 0;
		if (ProfilePrefs.BoolPref.mLed.value) {
			lightColor = AppData.getColorForCurrentType(0);
			if (preAlert) {
				lightOn = 500;
				lightOff = 2500;
			} else if (AppData.runningState == TimerState.RUNNING){
				lightOn = 29475+500;
				lightOff = 25;
			} else if (AppData.runningState == TimerState.EXTENDED) {
				lightOn = 300;
				lightOff = 4700;
			}
		}
		nb.ledMode = lightMode;
		nb.ledColor = lightColor;
		nb.ledOnMs = lightOn;
		nb.ledOffMs = lightOff;
		Logger2.debug("Notif LED color: %08X, rates: %d / %d",
				lightColor, lightOn, lightOff);

		
		//
		// Vibration on notification
		int vibrateMode = -1;
		// Manual starts never vibrate on the phone. 3 is used for pre-end vibration and 4 for end
		// vibration.
		if (!manualStart) {
			if (preAlert) {
				if (ProfilePrefs.BoolPref.mPreEndVibrationPhone.value) {
					vibrateMode = 3;
				}
			} else {
				if (ProfilePrefs.BoolPref.mEndVibrationPhone.value) {
					vibrateMode = 4;
				}
			}
		}

		nb.vibrateMode = vibrateMode;

		// Set the notification target (when user clicks it):
		// we bring up the StartActivity in a new task

		Intent startActivityIntent = new Intent(context,
				StartActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		nb.contentIntentType = 0;
		nb.contentIntentRequestCode = 0;
		nb.contentIntentUri = IntentUtils.toUriString(startActivityIntent);

		// ############ nb Actions (buttons)

		// The start button
		if (AppData.runningState==TimerState.STOPPED) {
			Intent intent = new Intent(context, Start.class)
					.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			nb.setAction(1,
					context.getString(R.string.ui_imgDescription_Start),
					R.drawable.wear_action_start, 
					1, intent);
		}
		// The skip and abort buttons
		else {
			Intent intent = new Intent(context, Skip.class)
					.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			nb.setAction(1,
					res.getString(R.string.ui_imgDescription_Skip),
					R.drawable.wear_action_skip, 
					1, intent);

			Intent abortIntent = new Intent(context, Abort.class)
					.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			nb.setAction(2,
					res.getString(R.string.ui_imgDescription_Abort),
					R.drawable.wear_action_abort,
					2, abortIntent);
		}

		Logger2.debugIndented(-1, "~(buildNotification)");
		return nb;
	}

	// ---------------------------------------------------------------------------------
	// -- Methods that directly affect the timer state: stop, start, skip, etc.
	// --

	/**
	 * Checks that the current timer's end time has not passed. If it has,
	 * jumps to the following state; otherwise sets the alarm again.
	 */
	public final void checkTimerRanges() {

		Logger2.debugIndented(1, "checkTimersRangesValidity");

		long nowSeconds = System.currentTimeMillis()/1000;

		if (AppData.runningState != TimerState.STOPPED) {
			// Gives one second of grace past the end before treating the timer as overdue.
			if (nowSeconds >= (AppData.currentEndTime + 1)) {
				Logger2.warn("  !!!! Current timer's end time is passed ! jumping to following state");
				handleAlarm(null);
			} else {
				// cancel before setting a new alarm
				Logger2.debug("  Timer's end is ok, but we set the alarm again");
				// The existing alarm is cancelled first so that only the freshly computed
				// pre-alarm or end alarm remains.
				cancelAlarm2();
				scheduleAlarm(AppData.currentEndTime);
			}
		}
		Logger2.outdent();
	}

	/**
	 * This algorithm defines the process that is used to send whichever alert
	 * corresponds to the state of the timer
	 */
	public final void handleAlarm(Intent intent) {
		Logger2.debugIndented(1, "whatShallWeDoNow");

		// A null intent comes from checkTimerRanges when the end has passed. It is treated as an
		// end alarm, not a pre-alarm.
		final boolean isPreAlarm = intent!=null
				&& intent.getBooleanExtra("net.dalmevia.android.clockworktomato.EXTRA_PREALARM",
						false);

		// We launch no manual timer when the alarm rings
		preAlert = isPreAlarm;
		manualStart = false;
		alertPhase = AppData.currentType;

		if (isPreAlarm) {
			Logger2.debug("  Pre-alarm: true");
			
			// Decide to play the sound or not
			boolean playSound = true;
			if (!manualStart) {
				switch(AppData.currentType) {
				case BREAK:
					if (isPreAlarm && ProfilePrefs.StringPref.mSoundBreakPreEndPath.value.length()>0 ||
						!isPreAlarm && ProfilePrefs.StringPref.mSoundBreakEndPath.value.length()>0) {
						playSound = true;
					} else {
						playSound = false;
					}
					break;
				case LONGBREAK:
					if (isPreAlarm && ProfilePrefs.StringPref.mSoundLBreakPreEndPath.value.length()>0 ||
						!isPreAlarm && ProfilePrefs.StringPref.mSoundLBreakEndPath.value.length()>0) {
						playSound = true;
					} else {
						playSound = false;
					}
					break;
				default:
					if (isPreAlarm && ProfilePrefs.StringPref.mSoundPomodoroPreEndPath.value.length()>0 ||
						!isPreAlarm && ProfilePrefs.StringPref.mSoundPomodoroEndPath.value.length()>0) {
						playSound = true;
					} else {
						playSound = false;
					}
					break;
				}
			}
			
			if (playSound) {
				showNotification(false,false);
			}
			
			// Rescheduled from currentEndTime. Since the remaining time now no longer exceeds the
			// pre-end length, this sets the end alarm.
			scheduleAlarm(AppData.currentEndTime);
			
		} else {
			Logger2.debug("  Pre-alarm: false");

			// Recorded before startTimer2 or stopTimer2 change currentTimerType and state, which
			// recordPomodoro reads.
			recordPomodoro();
			
			// According to the user's preferences, we decide what we do next:
			// stop the session, start the next timer or extend this one.
			final int timerAction = AppData.getTimerEndAction();
			// 0 stops the session, 1 starts the next timer, and 2 extends the current one.
			switch (timerAction) {
			
			// STOP SESSION
			case 0:
				Logger2.debug("  Single timer -> End here");
				sessionStopped = true;
				stopTimer2(false);
				break;

			// CONTINUE SESSION
			case 1:
				Logger2.debug("  Auto-continue ON > Start new timer");
				startTimer2(false);
				break;

			// EXTEND SESSION
			case 2:
				Logger2.debug("  Auto-continue OFF > Extend timer");
				Logger2.debugIndented(1, "startExtentedTimer()");
				sessionStopped = false;

				manualStart = false;
				preAlert = false;

				// The counter feeds the "(#n)" title and the icon level, which is capped at 10.
				AppData.extendedTimerCount++;
				// The state must be EXTENDED and the start must be now before updateTimers, so
				// that the new end is now + mLengthExtended.
				AppData.runningState = TimerState.EXTENDED;
				AppData.currentStartTime = System.currentTimeMillis()/1000;
				updateTimers();
				
				notifyListeners();
				AppData.saveEngineState2();

				switch (AppData.currentType) {
				case POMODORO:
					callTasker(
							ProfilePrefs.StringPref.mTaskerPomodoroExtend.value,
							true);
					break;
				case BREAK:
					callTasker(
							ProfilePrefs.StringPref.mTaskerBreakExtend.value,
							true);
					break;
				case LONGBREAK:
					callTasker(
							ProfilePrefs.StringPref.mTaskerLongBreakExtend.value,
							true);
					break;
				}

				showNotification(false, false);

				// Set the next alarm to ring when the extended timer is
				// finished.
				setAlert2();
				Logger2.outdent();
				break;

			}// switch
		}

		Logger2.outdent();
	}// whatShallWeDoNow


	/**
	 * Starts the next timer and computes the type of the one after it.
	 * 
	 * Calls Tasker, handles the airplane mode, starts the tictac or shows the
	 * notification, and sets an alarm to ring when the timer is finished.
	 * 
	 * @param userAction
	 *            True if the timer is started by a user action.
	 */
	public final void startTimer2(boolean userAction) {
		Logger2.debugIndented(1, "startTimer() userAction:%b", userAction);
		sessionStopped = false;
		manualStart = userAction;
		preAlert = false;

		// Call Tasker if requested
		if (AppData.runningState != TimerState.STOPPED) {

			switch (AppData.currentType) {
			case POMODORO:
				callTasker(ProfilePrefs.StringPref.mTaskerPomodoroEnd.value,
						false);
				break;
			case BREAK:
				callTasker(ProfilePrefs.StringPref.mTaskerBreakEnd.value,
						false);
				break;
			case LONGBREAK:
				callTasker(
						ProfilePrefs.StringPref.mTaskerLongBreakEnd.value,
						false);
				break;
			}
		} else {
			callTasker(
					ProfilePrefs.StringPref.mTaskerSessionStart.value,
					false);
		}

		AppData.extendedTimerCount = 0;
		AppData.runningState = TimerState.RUNNING;
		AppData.currentStartTime = System.currentTimeMillis()/1000;

		TimerPhase whatsNext = TimerPhase.POMODORO;
		// The next timer's type becomes the current one
		AppData.setCurrentType(AppData.nextType);

		switch (AppData.nextType) {
		case POMODORO:
			// next step is an effective break
			whatsNext = TimerPhase.BREAK;
			// and we count that one.
			AppData.streak = (AppData.streak + 1) % ProfilePrefs.IntPref.mFrequencyLongBreak.value;
			if (AppData.streak == 0) {
				whatsNext = TimerPhase.LONGBREAK;
			}
			break;
		case BREAK:
			whatsNext = TimerPhase.POMODORO;
			break;
		case LONGBREAK:
			whatsNext = TimerPhase.POMODORO;
			break;
		}
		AppData.nextType = whatsNext;

		// Must run after the type and start change and before setAlert2, so the alarm uses the new
		// end.
		updateTimers();
		notifyListeners();
		AppData.saveEngineState2();

		// Set airplane mode (the last part being the check for pomodoro
		// type)
		if (AppData.currentType == TimerPhase.POMODORO) {
			// log the airplane mode, in case of...
			boolean isAirplaneModeOn = false;
			
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ) {
                // TODO see if there is a way to check if in airplane mode for new android versions
                isAirplaneModeOn = false;
            } else {
                isAirplaneModeOn = (Settings.System
                        .getInt(AppData.getAppContext().getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) == 1);
            }

			Logger2.debug("isAirplaneMode: " + isAirplaneModeOn);
			// Remembers whether airplane mode was already on at the pomodoro's start. The mode is
			// turned off later only if it was off before. On API 17+ this is always false.
			AppData.wasInAirplaneMode = isAirplaneModeOn;

			if (ProfilePrefs.BoolPref.mAirplaneMode.value
					&& !AppData.wasInAirplaneMode) {
				setAirplaneMode(true);
			}
		} else {
			// turn airplane mode off, in case of...
			if (ProfilePrefs.BoolPref.mAirplaneMode.value
					&& !AppData.wasInAirplaneMode) {
				setAirplaneMode(false);
			}
		}

		// Call tasker on timer beginning

		switch (AppData.currentType) {
		case POMODORO:
			callTasker(ProfilePrefs.StringPref.mTaskerPomodoroStart.value,
					true);
			break;
		case BREAK:
			callTasker(ProfilePrefs.StringPref.mTaskerBreakStart.value, true);
			break;
		case LONGBREAK:
			callTasker(
					ProfilePrefs.StringPref.mTaskerLongBreakStart.value,
					true);
			break;
		}

		// Show the notification here unless the tictac is started for a
		// pomodoro
		boolean tickLater = true;

		// When the tictac plays for a pomodoro, startTicTac2 posts the watch notification and
		// passes the mute flags to the service, so the notification is not shown here. For breaks,
		// a running tictac is stopped.
		if (ProfilePrefs.IntPref.mTictacPercent.value > 0) {
			if (AppData.currentType == TimerPhase.POMODORO) {
				tickLater = false;
				// Passes manualStart as muteVibration, so a timer started by the user does not
				// vibrate.
				startTicTac2(false, manualStart);
			} else {
				stopTicTac();
			}
		}

		if (tickLater) {
			showNotification(false, manualStart);
		}

		// Set an alarm to ring at the end of the timer
		setAlert2();
		Logger2.outdent();
	}// startTimer2

	public final void skipTimer2() {
		Logger2.debugIndented(1, "skipTimer()");

		recordPomodoro();
		// startTimer2 already sends the end task when the timer is not stopped.
		if (AppData.runningState == TimerState.STOPPED) {
			switch (AppData.currentType) {
			case POMODORO:
				callTasker(ProfilePrefs.StringPref.mTaskerPomodoroEnd.value,
						false);
				break;
			case BREAK:
				callTasker(ProfilePrefs.StringPref.mTaskerBreakEnd.value, false);
				break;
			case LONGBREAK:
				callTasker(ProfilePrefs.StringPref.mTaskerLongBreakEnd.value,
						false);
				break;
			}
		}

		//
		startTimer2(true); // skip = manual mode
		Logger2.outdent();
	}
	
	public final void postWatchNotification(NotificationBuilder nb) {

		// post a notification for the watch, without the phone's buttons
		int notifID = 18;

		Logger2.debugIndented(1, "notifyOnWatch id:%d", notifID);

		// This mutates the builder it receives. In showNotification the phone notification is
		// posted before this call, so those changes do not reach the phone.
		nb.broadcastMessage = "net.dalmevia.android.cwt.RELAY_BROADCAST_MESSAGE";
		nb.contentIntentType = -1;

		// No start, skip or abort buttons on the Watch
		if (AppData.runningState==TimerState.STOPPED) {
			// Action slots 1 and 2 match those set in buildNotification. A stopped timer has only
			// the start action in slot 1.
			nb.disableAction(1);
		} else {
			nb.disableAction(1);
			nb.disableAction(2);
		}

		nb.ongoing = false;
		nb.setIcon(R.drawable.ic_launcher, 0);

		// true means no vibration on the watch.
		if (nb.muteVibration || manualStart) {
			nb.vibrateMode = -1;
		} else {
			if (preAlert) {
				nb.vibrateMode = (ProfilePrefs.BoolPref.mPreEndVibrationWatch.value) ? 3
						: -1;
			} else {
				nb.vibrateMode = (ProfilePrefs.BoolPref.mEndVibrationWatch.value) ? 4
						: -1;
			}
		}

		// no sound on watch
		nb.setSound(-1, "", AudioManager.STREAM_NOTIFICATION);

		DataMap data = new DataMap();
		data.putString("KEY_STR_CATEGORY", nb.category);
		data.putInt("KEY_INT_PRIORITY", nb.priority);
		data.putString("KEY_STR_GROUP_KEY", nb.group);
		data.putBoolean("KEY_BOO_GROUP_SUMMARY", nb.groupSummary);
		data.putBoolean("KEY_BOO_ONGOING", nb.ongoing);
		data.putBoolean("KEY_BOO_AUTO_CANCEL", nb.autoCancel);
		data.putBoolean("KEY_BOO_LOCAL_ONLY", nb.localOnly);
		data.putBoolean("KEY_BOO_ONLY_ALERT_ONCE", nb.onlyAlertOnce);
		//
		data.putString("KEY_STR_SMALL_ICON_RES_NAME", nb.iconName);
		data.putInt("KEY_INT_SMALL_ICON_LEVEL", nb.iconLevel);
		data.putInt("KEY_INT_COLOR_ACCENT", nb.color);
		//
		data.putString("KEY_STR_TICKER", nb.contentTitle);
		data.putString("KEY_STR_TITLE", nb.contentText);
		data.putString("KEY_STR_TEXT", nb.contentSubText);
		//
		data.putInt("KEY_INT_SOUND_TYPE", nb.soundType);
		data.putInt("KEY_INT_SOUND_STREAM_TYPE", nb.soundStreamType);
		data.putString("KEY_STR_SOUND_URIPATH", nb.soundUri);
		//
		data.putInt("KEY_INT_VIBE_TYPE", nb.vibrateMode);
		data.putInt("KEY_INT_LED_TYPE", nb.ledMode);
		data.putInt("KEY_INT_LED_COLOR", nb.ledColor);
		data.putInt("KEY_INT_LED_ON_MILLIS", nb.ledOnMs);
		data.putInt("KEY_INT_LED_OFF_MILLIS", nb.ledOffMs);

		data.putString("KEY_STR_RELAY_BCAST_MSG", nb.broadcastMessage);
		//
		data.putInt("KEY_INT_CONTENT_INTENT_TYPE", nb.contentIntentType);
		data.putInt("KEY_INT_CONTENT_INTENT_RCODE", nb.contentIntentRequestCode);
		data.putString("KEY_STR_CONTENT_INTENT_URI", nb.contentIntentUri);
		//
		data.putString("KEY_STR_ACT1_TEXT", nb.action1Title);
		data.putString("KEY_STR_ACT1_ICON_NAME", nb.action1Icon);
		data.putInt("KEY_INT_ACT1_INTENT_TYPE", nb.action1IntentType);
		data.putInt("KEY_INT_ACT1_INTENT_RCODE", nb.action1RequestCode);
		data.putString("KEY_STR_ACT1_INTENT_URI", nb.action1IntentUri);
		//
		data.putString("KEY_STR_ACT2_TEXT", nb.action2Title);
		data.putString("KEY_STR_ACT2_ICON_NAME", nb.action2Icon);
		data.putInt("KEY_INT_ACT2_INTENT_TYPE", nb.action2IntentType);
		data.putInt("KEY_INT_ACT2_INTENT_RCODE", nb.action2RequestCode);
		data.putString("KEY_STR_ACT2_INTENT_URI", nb.action2IntentUri);
		//
		data.putString("KEY_STR_ACT3_TEXT", nb.action3Title);
		data.putString("KEY_STR_ACT3_ICON_NAME", nb.action3Icon);
		data.putInt("KEY_INT_ACT3_INTENT_TYPE", nb.action3IntentType);
		data.putInt("KEY_INT_ACT3_INTENT_RCODE", nb.action3RequestCode);
		data.putString("KEY_STR_ACT3_INTENT_URI", nb.action3IntentUri);
		//
		data.putInt("KEY_INT_NOTIF_ID", notifID);

		WearDataMapSender helper = getNotificationHelper();
		helper.send("CREATE_NOTIFICATION", data);

		Logger2.outdent();
	}

	/**
	 * Stops the current session: records the pomodoro if asked, calls Tasker,
	 * resets the timer state, cancels the notifications and the alarm.
	 * 
	 * @param keepRecord
	 *            True to record the pomodoro; false shows the "session
	 *            stopped" notification afterwards.
	 */
	public final void stopTimer2(boolean keepRecord) {
		Logger2.debugIndented(1, "stopTimer()");

		preAlert = false;
		// false marks an automatic session end. It switches buildNotification to the "session
		// stopped" text and icon, and triggers the final notification below.
		sessionStopped = !keepRecord;

		manualStart = false;
		if (keepRecord) {
			recordPomodoro();
		}

		// Call Tasker if requested

		switch (AppData.currentType) {
		case POMODORO:
			callTasker(ProfilePrefs.StringPref.mTaskerPomodoroEnd.value, false);
			break;
		case BREAK:
			callTasker(ProfilePrefs.StringPref.mTaskerBreakEnd.value, false);
			break;
		case LONGBREAK:
			callTasker(ProfilePrefs.StringPref.mTaskerLongBreakEnd.value,
					false);
			break;
		}

		callTasker(ProfilePrefs.StringPref.mTaskerSessionEnd.value, false);

		// ----------------

		// Set the values to what is needed and cancel the tictac
		AppData.runningState = TimerState.STOPPED;
		AppData.extendedTimerCount = 0;
		AppData.streak = 0;

		// Tested before setCurrentType below, because the check needs the timer type that was
		// running.
		if (ProfilePrefs.IntPref.mTictacPercent.value > 0
				&& AppData.currentType == TimerPhase.POMODORO) {
			stopTicTac();
		}

		// After a stop, the current type is BREAK and the next is POMODORO, so the next start
		// begins a pomodoro. The streak restarts at 0.
		AppData.setCurrentType(TimerPhase.BREAK);
		AppData.nextType = TimerPhase.POMODORO;

		updateTimers();
		notifyListeners();

		// turn back airplane mode off (if it was off)
		if (ProfilePrefs.BoolPref.mAirplaneMode.value
				&& !AppData.wasInAirplaneMode) {
			setAirplaneMode(false);
		}

		AppData.saveEngineState2();

		Logger2.debugIndented(1, "cancelAlert");
		unregisterListeners();

		// Close the notifications

		NotificationBuilder nb = new NotificationBuilder(AppData.getAppContext());
		// All app notifications are cleared, and then the watch one is cancelled. The "session
		// stopped" notification is posted afterwards, so it survives.
		NotificationManagerCompat.from(nb.context).cancelAll();

		cancelNotification();

		// Close the alarm
		cancelAlarm2();

		TomatoWidget.sendUpdateBroadcast();

		Logger2.outdent();

		// Show the "session stopped" notification
		if (sessionStopped) {

			showNotification(false, false);
		}

		Logger2.outdent();
	}// stopTimer2

	/**
	 * Builds and posts the phone notification, and the watch notification
	 * unless the tictac runs during a pomodoro.
	 */
	public final void showNotification(boolean muteSound, boolean muteVibration) {
		Logger2.debugIndented(1, "showNotification (muteSnd:%b, muteVib:%b)",
				muteSound, muteVibration);
		lastNotifyMillis = System.currentTimeMillis();

		// Periodic notification updates are turned off first and turned back on only while a timer
		// runs.
		unregisterListeners();
		NotificationBuilder nb = buildNotification(muteSound, muteVibration);
		postNotification(nb);

		if (AppData.runningState != TimerState.STOPPED) {
			UpdateScheduler.setNotifsUpdateEnabled(AppData.getAppContext(),
					true);
		}

		boolean notifyWatch = true;
		// With the tictac on during a pomodoro, startTicTac2 has already posted the watch
		// notification.
		if (AppData.currentType == TimerPhase.POMODORO && ProfilePrefs.IntPref.mTictacPercent.value > 0) {
			notifyWatch = false;
		}

		//
		if (notifyWatch) {
			postWatchNotification(nb);
		}

		Logger2.outdent();
		return;
	}

	/**
	 * Sets the isOngoingCall flag. Stops the tictac during the call and
	 * restarts it when the call is over.
	 */
	public final void setOngoingCall(boolean isOnCall) {
		Logger2.debugIndented(1, "setOngoingCall " + isOnCall);

		AppData.isOngoingCall = isOnCall;

		if (isOnCall) {
			// We need to stop the tictac (if activated)
			if (AppData.currentType == TimerPhase.POMODORO && ProfilePrefs.IntPref.mTictacPercent.value > 0) {
				stopTicTac();
			}
		} else {
			// Turn the tictac on if needed (must be a pomodoro and the setting
			// must be above 0)
			if (AppData.currentType == TimerPhase.POMODORO && ProfilePrefs.IntPref.mTictacPercent.value > 0) {

				// Resuming after a call mutes sound and vibration, so the tictac restart does not
				// alert again.
				startTicTac2(true, true);
			}
		}

		AppData.saveEngineState2();
		Logger2.outdent();
	}

	// ---------------------------------------------------------------------------------
	// -- TicTac related methods
	// --

	/**
	 * Starts the tictac service (unless a call is ongoing), posts the watch
	 * notification and waits for the service to run.
	 */
	public final void startTicTac2(boolean muteSound, boolean muteVibration) {
		Logger2.debugIndented(1, "startTicTac()");

		Logger2.debug("(be sure not to start the service twice)");
		// Stops any running instance first so the service is never started twice.
		stopTicTac();

		// During a call, neither the service nor the watch notification is started and there is no
		// wait.
		if (!AppData.isOngoingCall) {
			
			Logger2.debug("startTicTac");

				Context context = AppData.getAppContext();
				Intent tictacServiceIntent = new Intent(context,
						PlayerService.class);
				
				if (ProfilePrefs.BoolPref.mAlternateSoundPlayer.value) {
					tictacServiceIntent.putExtra("EXTRA_SOUNDID",
							R.raw.tictac_mplayer);
				} else {
					tictacServiceIntent.putExtra("EXTRA_SOUNDID",
							R.raw.tictac_short);
				}
				// The percentage becomes a 0..1 volume; for example, 40 gives 0.4f.
				tictacServiceIntent.putExtra(
						"EXTRA_VOLUME",
						ProfilePrefs.IntPref.mTictacPercent.value / 100.f);
				tictacServiceIntent.putExtra(
						"EXTRA_LOOP", true);

				tictacServiceIntent.putExtra(
						"EXTRA_NOTIFMUTESOUND",
						muteSound);
				tictacServiceIntent.putExtra(
						"EXTRA_NOTIFMUTEVIBER",
						muteVibration);
				context.startService(tictacServiceIntent);
				
				NotificationBuilder nb = buildNotification(muteSound, muteVibration);
				postWatchNotification(nb);
				UpdateScheduler.setNotifsUpdateEnabled(
						AppData.getAppContext(), true);

			Logger2.debug("(wait for the service)");
			// Blocks the calling thread, polling every 100 ms for at most 20 tries (about 2 s).
			// Timing out only logs an error.
			int tries = 0;
			while (!ServiceChecker.isServiceRunning2(context,
					PlayerService.class.getName())
					&& tries < 20) {
				Logger2.debug("(waiting for TicTacService to be ready)");
				try {
					Thread.sleep(100);
					tries++;
				} catch (Exception e) {
					Logger2.error(e, "ERROR (Waiting for service to start)");
				}
			}
			if (tries >= 20) {
				Logger2.error("ERROR: Waited too long for Tictac service");
			}
		}

		Logger2.outdent();

		return;
	}

	/**
	 * Stops the tictac service if it's running
	 */
	public final void stopTicTac() {
		Logger2.debugIndented(1, "stopTicTac");

		// Stop the service
		Context context = AppData.getAppContext();

		if (ServiceChecker.isServiceRunning2(context, 
				PlayerService.class.getName())) {

			unregisterListeners();
			cancelNotification();

			Intent intent = new Intent(context, PlayerService.class);
			context.stopService(intent);
		}

		// The pre-decrement allows at most 19 polls of 100 ms, about 1.9 s, while the service is
		// still reported as running.
		int tries = 20;
		while (--tries > 0
				&& ServiceChecker.isServiceRunning2(context,
						PlayerService.class.getName())) {
			Logger2.debug("(waiting for TicTacService to stop)");
			try {
				Thread.sleep(100);
			} catch (Exception e) {
				Logger2.error(e, "ERROR (Waiting for service to stop)");
			}
		}

		Logger2.outdent();
		return;
	}

}
