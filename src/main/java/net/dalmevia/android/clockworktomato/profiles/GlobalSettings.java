/*
 * Reads and writes app-wide values in the application preferences; each getter supplies a default
 * when its key is absent, and each setter writes through commit(). The expansion pack trial start
 * lives in a separate "expPack" file. getBackupState compares that start with the current clock,
 * and isPremiumAvailable, along with its two same-result aliases, combines the state with the
 * purchase flag. The other groups hold the active profile, backup bookkeeping, task list choices,
 * one-time hints, default sounds, update switches and the version last run.
 */
package net.dalmevia.android.clockworktomato.profiles;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;

import net.dalmevia.android.clockworktomato.AppData;
import net.dalmevia.android.clockworktomato.model.TaskSort;
import net.dalmevia.android.libs.logging.Logger2;

/**
 * App-wide settings, shared by all profiles, kept in the application preferences
 * (AppData.getPreferences()).
 */
public final class GlobalSettings {

    /** Length of the expansion pack trial: 7 days. */
    private static final long TRIAL_LENGTH_MS = 7L * 24 * 60 * 60 * 1000;

    /**
     * Looked up on each call rather than kept in a field, so every accessor goes through
     * AppData.getPreferences().
     */
    private static SharedPreferences prefs() {
        return AppData.getPreferences();
    }

    /** The trial start has its own file, which the upgrade's purge of old preferences leaves alone. */
    private static SharedPreferences trialPrefs() {
        // Reopened on each call; both trial methods read and write the single "gBackupTimestamp"
        // key in it.
        return AppData.getAppContext().getSharedPreferences("expPack", Context.MODE_PRIVATE);
    }

    // profiles

    public static String getActiveProfileName() {
        return prefs().getString("gActiveProfileName", ProfileManager.defaultProfileName);
    }

    public static void setActiveProfileName(String name) {
        // commit() writes synchronously and returns a success flag, which this setter and the
        // others below drop.
        prefs().edit().putString("gActiveProfileName", name).commit();
    }

    // expansion pack: purchase and trial

    public static void setExpPackPurchased(boolean purchased) {
        prefs().edit().putBoolean("gExpPackPurchased", purchased).commit();
    }

    /** Starts the trial, once: a trial start already stored is kept. */
    public static void writeBackupTimestamp() {
        // -1 marks a trial never started, so only the first call stores the current time; later
        // calls leave the start, and so the trial end, unchanged.
        if (trialPrefs().getLong("gBackupTimestamp", -1) == -1) {
            trialPrefs().edit().putLong("gBackupTimestamp", System.currentTimeMillis()).commit();
        }
    }

    /**
     * 0: trial not yet used, 1: trial running, 2: trial over. A clock set before the trial start
     * counts as over.
     */
    public static int getBackupState() {
        long start = trialPrefs().getLong("gBackupTimestamp", -1);
        if (start == -1) return 0;
        long now = System.currentTimeMillis();
        // TRIAL_LENGTH_MS is 604800000 ms, and the end bound is exclusive: with a start at T, T
        // plus 3 days gives 1, T plus exactly 7 days gives 2, and a clock moved back before T also
        // gives 2.
        return (now >= start && now < start + TRIAL_LENGTH_MS) ? 1 : 2;
    }

    /** Purchased, or within the trial. */
    public static boolean isPremiumAvailable() {
        // The trial file is read only when the purchase flag is false.
        return prefs().getBoolean("gExpPackPurchased", false) || getBackupState() == 1;
    }

    public static boolean isPremiumVersion() {
        // Same result as isPremiumAvailable.
        return isPremiumAvailable();
    }

    public static boolean isRegistered() {
        // Same result as isPremiumAvailable.
        return isPremiumAvailable();
    }

    // backup

    /** Date of the last backup event, -1 when none was recorded. */
    public static long getLastDataBackupDate() {
        return prefs().getLong("gLastDataBackupDate", -1);
    }

    public static void setLastDataBackupDate(long date) {
        prefs().edit().putLong("gLastDataBackupDate", date).commit();
    }

    public static String getOldBackupChunkNames() {
        // Empty string when no chunk names were ever stored.
        return prefs().getString("gOldBackupChunkNames", "");
    }

    public static void setOldBackupChunkNames(String names) {
        prefs().edit().putString("gOldBackupChunkNames", names).commit();
    }

    /** Root of the application's files on the external storage. */
    public static String getStorageRoot(Context context) {
        // Built from the external storage directory and the package name; the path is not checked
        // for existence or created here.
        return Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/Android/data/" + context.getPackageName();
    }

    // tasks

    public static String getCurrentTask() {
        return prefs().getString("gCurrentTask", "");
    }

    public static void setCurrentTask(String task) {
        prefs().edit().putString("gCurrentTask", task).commit();
    }

    /** The current task, as the label of a log record. */
    public static synchronized String getActiveTaskSync() {
        // The lock is the GlobalSettings class and is taken only by this method, so callers of
        // getCurrentTask are not serialized with it.
        return getCurrentTask();
    }

    public static String getActiveTodoFilename() {
        return prefs().getString("gActiveTodoFilename", "");
    }

    public static void setActiveTodoFilename(String name) {
        prefs().edit().putString("gActiveTodoFilename", name).commit();
    }

    public static String getTasklistFilename() {
        // Read from the profile loaded in ProfilePrefs, not from these app-wide preferences, so it
        // follows whichever profile is in memory.
        return ProfilePrefs.StringPref.mTasklistFilename.value;
    }

    public static boolean getShowCompletedTasks() {
        return prefs().getBoolean("gShowCompletedTasks", true);
    }

    public static void setShowCompletedTasks(boolean show) {
        prefs().edit().putBoolean("gShowCompletedTasks", show).commit();
    }

    public static TaskSort.SortMode getTaskGroupingMode() {
        int i = prefs().getInt("gTaskGroupingMode", 0);
        TaskSort.SortMode[] modes = TaskSort.SortMode.values();
        // Stored as an ordinal; a stored value outside the enum falls back to the first mode. For
        // example, 7 stored with four modes gives modes[0].
        return modes[(i >= 0 && i < modes.length) ? i : 0];
    }

    public static void setTaskGroupingMode(TaskSort.SortMode mode) {
        prefs().edit().putInt("gTaskGroupingMode", mode.ordinal()).commit();
    }

    public static boolean isSampleListCreated() {
        return prefs().getBoolean("gSampleListCreated", false);
    }

    public static void setSampleListCreated() {
        // Only ever set to true; nothing here clears it.
        prefs().edit().putBoolean("gSampleListCreated", true).commit();
    }

    // hints

    public static boolean showSwipeToLogs() {
        return prefs().getBoolean("gShowSwipeToLogs", true);
    }

    public static void hideSwipeToLogsImage() {
        // One-way: no method here sets the hint back to true.
        prefs().edit().putBoolean("gShowSwipeToLogs", false).commit();
    }

    public static boolean getShowTaskrecapFooter() {
        return prefs().getBoolean("gShowTaskrecapFooter", true);
    }

    public static void hideTaskrecapFooter() {
        // One-way like the swipe hint: no method here shows the footer again.
        prefs().edit().putBoolean("gShowTaskrecapFooter", false).commit();
    }

    // default sounds, "(noDefault)" when unset

    public static String getPreEndSoundPath() {
        // "(noDefault)" marks no default sound stored.
        return prefs().getString("gPreEndSoundPath", "(noDefault)");
    }

    public static void setPreEndSoundPath(String path) {
        prefs().edit().putString("gPreEndSoundPath", path).commit();
    }

    public static String getEndSoundPath() {
        return prefs().getString("gEndSoundPath", "(noDefault)");
    }

    public static void setEndSoundPath(String path) {
        prefs().edit().putString("gEndSoundPath", path).commit();
    }

    // screen-on updates

    public static boolean getUpdateNotifs() {
        return prefs().getBoolean("gUpdateNotifs", false);
    }

    public static void setUpdateNotifs(boolean enable) {
        prefs().edit().putBoolean("gUpdateNotifs", enable).commit();
    }

    public static boolean getUpdateWidget() {
        return prefs().getBoolean("gUpdateWidget", false);
    }

    public static void setUpdateWidget(boolean enable) {
        prefs().edit().putBoolean("gUpdateWidget", enable).commit();
    }

    // versions

    public static int getAppVersionCode() {
        Context ctx = AppData.getAppContext();
        try {
            // The versionCode of the installed package, read with no extra flags.
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Logger2.warn(e, "getAppVersionCode()");
            // Falls back to -1 after logging when the package lookup fails.
            return -1;
        }
    }

    public static int getLastRunVersion() {
        // -1 when no version was ever saved.
        return prefs().getInt("gLastRunVersion", -1);
    }

    public static void saveLastRunVersion() {
        // Stores the current version code, or -1 if the lookup failed.
        prefs().edit().putInt("gLastRunVersion", getAppVersionCode()).commit();
    }
}
