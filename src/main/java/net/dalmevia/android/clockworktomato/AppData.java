/*
 * Keeps the timer's process-wide state in static fields shared by the app's components, and moves
 * it to and from the default shared preferences. loadConfiguration is the entry point: it keeps
 * the application context, restores the saved engine state, loads the active profile's preferences
 * and checks for the wearable companion app, at most once per process. The saved phase and its
 * per-phase end action decide the colours and end time of what comes next. onCreate sets the
 * context, adds a buffered log to the logger and installs the crash handler.
 */
package net.dalmevia.android.clockworktomato;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import net.dalmevia.android.clockworktomato.profiles.DisplaySettingsCopier;
import net.dalmevia.android.clockworktomato.profiles.GlobalSettings;
import net.dalmevia.android.clockworktomato.profiles.ProfileManager;
import net.dalmevia.android.clockworktomato.profiles.ProfilePrefs;
import net.dalmevia.android.libs.logging.BufferedLog;
import net.dalmevia.android.libs.logging.CrashReporter;
import net.dalmevia.android.libs.logging.Logger2;

public class AppData extends Application {
    // shared state
    public static TomatoTimer.TimerState runningState = TomatoTimer.TimerState.STOPPED;
    public static int streak = 0;
    public static int extendedTimerCount = 0;
    public static TomatoTimer.TimerPhase currentType = TomatoTimer.TimerPhase.BREAK;

    public static long currentStartTime = 0;
    public static long currentEndTime = 0;
    public static TomatoTimer.TimerPhase nextType = TomatoTimer.TimerPhase.POMODORO;

    public static long nextStartTime = 0;
    public static long nextEndTime = 0;
    public static boolean wasInAirplaneMode = false;
    public static boolean isOngoingCall = false;

    public static Context appContext = null;
    private static SharedPreferences preferences = null;

    /**
     * Volatile so the double-checked locking in getEngine publishes a fully built engine to other
     * threads.
     */
    private static volatile TomatoTimer mTimer = null;

    /**
     * Set by loadConfiguration so that later calls from other components don't reload state over
     * live values.
     */
    public static boolean configLoaded = false;

    // activity management:
    //
    public static boolean inForeground = false;

    public static long statsChangedSeconds = 0;

    // support for wearables:
    //
    public static boolean hasWearable = false;


    public static int getColorForCurrentType(int displayType) {
        return DisplaySettingsCopier.getButtonValue(currentType, displayType);
    }

    /**
     * An end action of 1 moves on to nextType; any other value keeps the current phase. For
     * example, with currentType BREAK and mTimerEndActionBreak 1, the colour comes from nextType.
     */
    public static int getColorForUpcomingType(int displayType) {
        TomatoTimer.TimerPhase upcomingType = (getTimerEndAction() == 1) ? nextType : currentType;
        return DisplaySettingsCopier.getButtonValue(upcomingType, displayType);
    }

    /**
     * Lazily creates the single engine. The second null check inside the lock stops two threads
     * that both saw null from each creating one.
     */
    public static TomatoTimer getEngine() {
        if (mTimer == null) {
            synchronized (TomatoTimer.class) {
                if (mTimer == null) {
                    mTimer = new TomatoTimer();
                }
            }
        }
        return mTimer;
    }

    public static void setCurrentType(TomatoTimer.TimerPhase type) {
        currentType = type;
    }

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * Only the first non-null context is kept, and its application context is stored, so an
     * activity passed in isn't held for the life of the process.
     */
    public static void setAppContext(Context context) {
        if (appContext == null) {
            if (context != null) {
                appContext = context.getApplicationContext();
            }
        }
    }

    /**
     * Cached after the first call. appContext has to be set first, by onCreate or setAppContext.
     */
    public static SharedPreferences getPreferences() {
        if (preferences == null) {
            preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
        }
        return preferences;
    }

    /**
     * POMODORO and any other phase without its own case use the pomodoro end action.
     */
    public static int getTimerEndAction() {
        switch (currentType) {
            case BREAK:
                return ProfilePrefs.IntPref.mTimerEndActionBreak.value;
            case LONGBREAK:
                return ProfilePrefs.IntPref.mTimerEndActionLBreak.value;
            default:
                return ProfilePrefs.IntPref.mTimerEndActionPomodoro.value;
        }
    }

    public static long getNextStartTime() {
        return nextStartTime;
    }

    /**
     * With an end action other than 1, the end is derived from the next start plus the extended
     * length. For example, nextStartTime 1000 and mLengthExtended 300 give 1300.
     */
    public static long getNextEndTime() {
        int action = getTimerEndAction();
        if (action == 1) {
            return nextEndTime;
        } else {
            return nextStartTime + ProfilePrefs.IntPref.mLengthExtended.value;
        }
    }

    // Application's common state
    //
    public static void loadEngineState2() {
        Logger2.debug("loadEngineState()");
        SharedPreferences preferences = getPreferences();

        // Keys that were never saved fall back to the defaults: STOPPED, BREAK, POMODORO, zero and
        // false.
        runningState = TomatoTimer.TimerState.fromCode(preferences.getInt("mRunningState", TomatoTimer.TimerState.STOPPED.value));

        streak = preferences.getInt("mStreak", 0);
        extendedTimerCount = preferences.getInt("mExtendedTimerCount", 0);
        currentType = TomatoTimer.TimerPhase.fromCode(preferences.getInt("mCurrType", TomatoTimer.TimerPhase.BREAK.value));
        currentStartTime = preferences.getLong("mCurrStartTime", 0);
        currentEndTime = preferences.getLong("mCurrEndTime", 0);
        nextType = TomatoTimer.TimerPhase.fromCode(preferences.getInt("mNextType", TomatoTimer.TimerPhase.POMODORO.value));
        nextStartTime = preferences.getLong("mNextStartTime", 0);
        nextEndTime = preferences.getLong("mNextEndTime", 0);
        wasInAirplaneMode = preferences.getBoolean("mWasInAirplaneMode", false);
        isOngoingCall = preferences.getBoolean("mIsOngoingCall", false);
    }

    public static void saveEngineState2() {
        Logger2.debug("saveEngineState()");
        SharedPreferences.Editor ed = getPreferences().edit();

        // A version marker is written with each save, next to the state keys.
        ed.putInt("preferences_version", 25);

        // -- saving application state,
        ed.putInt("mRunningState", runningState.value);
        ed.putInt("mStreak", streak);
        ed.putInt("mExtendedTimerCount", extendedTimerCount);
        ed.putInt("mCurrType", currentType.value);
        ed.putLong("mCurrStartTime", currentStartTime);
        ed.putLong("mCurrEndTime", currentEndTime);
        ed.putInt("mNextType", nextType.value);
        ed.putLong("mNextStartTime", nextStartTime);
        ed.putLong("mNextEndTime", nextEndTime);
        ed.putBoolean("mWasInAirplaneMode", wasInAirplaneMode);
        ed.putBoolean("mIsOngoingCall", isOngoingCall);

        ProfilePrefs.commit2(ed);
    }

    public static void loadUserPreferences2() {
        Logger2.debugIndented(1, "loadUserPreferences()");

        // The active profile's preferences are set before loadAll, which reads from them.
        String activeProfile = GlobalSettings.getActiveProfileName();
        ProfilePrefs.setPrefs(ProfileManager.getProfilePreferences(activeProfile));

        ProfilePrefs.loadAll();

        Logger2.outdent();
    }

    public static void loadConfiguration(Context context) {
        Logger2.infoIndented(1, "loadApplicationConfiguration()");
        setAppContext(context);
        // The flag is set before the loads, so a nested or repeated call returns at once.
        if (configLoaded) {
            Logger2.infoIndented(-1, "Config already loaded");
        } else {
            configLoaded = true;
            loadEngineState2();
            loadUserPreferences2();

            // The wearable companion app is detected by looking up its package.
            // NameNotFoundException means it isn't installed.
            PackageManager pm = appContext.getPackageManager();
            try {
                pm.getPackageInfo("com.google.android.wearable.app", PackageManager.GET_META_DATA);
                hasWearable = true;
            } catch (PackageManager.NameNotFoundException e) {
                hasWearable = false;
            }

            Logger2.outdent();
        }
    }

    // Logging:
    //

    public BufferedLog reporter;

    @Override
    public void onCreate() {
        Logger2.debugIndented(1, "onCreate()");
        super.onCreate();
        // Set directly here, so later setAppContext calls keep this context.
        appContext = getApplicationContext();

        // The same buffered log feeds the logger and is handed to the crash handler.
        reporter = new BufferedLog();
        reporter.clearVerbose();
        Logger2.addLogger(reporter);
        // register the uncaught handler, for this context
        // The instanceof check avoids wrapping the handler a second time. The previous default
        // handler is passed to the new one.
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashReporter.CrashHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new CrashReporter.CrashHandler(appContext, reporter, Thread.getDefaultUncaughtExceptionHandler()));
        }
        Logger2.outdent();
    }

}
