/*
 * Runs the one-time upgrade after a version change as a background task. doInBackground calls
 * runUpgrade, which creates the needed folders, registers the default notification sounds with the
 * media scanner, purges old preferences, migrates profiles according to the stored
 * preferences_version, and opens the database. Only when all of that succeeds does it record
 * version 25 and the last-run version. Progress strings travel through publishProgress to
 * onProgressUpdate, and the Boolean result reaches the listener in onPostExecute. The steps share
 * the static ProfilePrefs state, which is switched between profiles and reopened on the active
 * profile at the end.
 */
package net.dalmevia.android.clockworktomato.upgrade;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;

import net.dalmevia.android.clockworktomato.AppData;
import net.dalmevia.android.clockworktomato.R;
import net.dalmevia.android.clockworktomato.backupagent.NwBackupMan;
import net.dalmevia.android.clockworktomato.db.AppDatabase;
import net.dalmevia.android.clockworktomato.backup.CsvLogs;
import net.dalmevia.android.clockworktomato.backup.FileUtils;
import net.dalmevia.android.clockworktomato.profiles.GlobalSettings;
import net.dalmevia.android.clockworktomato.profiles.ProfileManager;
import net.dalmevia.android.clockworktomato.profiles.ProfilePrefs;
import net.dalmevia.android.clockworktomato.profiles.ProfilePrefs.IntPref;
import net.dalmevia.android.clockworktomato.profiles.ProfilePrefs.StringPref;
import net.dalmevia.android.clockworktomato.sync.LocalSyncState;
import net.dalmevia.android.clockworktomato.ui.activities.MotherActivity;
import net.dalmevia.android.libs.logging.Logger2;
import net.dalmevia.android.utils.MediaHelper.ScanChain;
import net.dalmevia.android.utils.permissions.PermissionManager;

public final class ProfileUpgrader extends AsyncTask {

    /**
     * Both callbacks are reached from onProgressUpdate and onPostExecute, so listener must be set
     * before the task executes; neither call checks it for null.
     */
    public interface UpgradeListener {
        void onComplete();
        void onProgress(String status);
        void onError(String errorMessage);
    }

    /**
     * Consulted only in checkSoundfilesStorage, where isGranted(1) decides whether sound files may
     * be written to external storage.
     */
    private PermissionManager storageChecker;
    /**
     * Holds the version saved by the previous successful upgrade, or -1 when none was stored, in
     * which case every "less than" branch below runs.
     */
    private int prefsVersion;
    public UpgradeListener listener;
    /**
     * Handed to SoundFiles.refreshSoundPath as its canWriteExtern argument for every profile.
     */
    public boolean forceSoundCheck = false;

    public ProfileUpgrader(PermissionManager storageChecker) {
        this.storageChecker = storageChecker;
    }

    /**
     * True for any mismatch, downgrades included; it turns false once a successful runUpgrade
     * calls saveLastRunVersion.
     */
    public static boolean isUpgradeNeeded() {
        return GlobalSettings.getAppVersionCode() != GlobalSettings.getLastRunVersion();
    }

    @Override
    protected final void onPostExecute(Object o) {
        // The task is a raw AsyncTask, so the Boolean returned by runUpgrade arrives as Object and
        // is cast back.
        Boolean result = (Boolean) o;
        super.onPostExecute(result);
        Logger2.debug("onPostExecute() " + result);
        if (result.booleanValue()) listener.onComplete();
        else listener.onError(
                "Something went wrong during the update process, the application will stop.");
    }

    @Override
    protected final void onProgressUpdate(Object[] values) {
        // Every publishProgress call in runUpgrade passes a one-element String array, so this cast
        // and index 0 hold.
        String [] strings = (String[]) values;
        super.onProgressUpdate(strings);
        listener.onProgress(strings[0]);
    }

    /**
     * Takes one of two migration paths by prefsVersion, either rebuilding profiles below 20 or
     * running chained per-version steps otherwise. It then always refreshes the sound paths of
     * profiles 1 to 5.
     */
    private void updateProfiles(Context context) {
        Logger2.debugIndented(1, "updateProfiles ()");

        // first check 2.0 upgrade with migration to profiles
        if (prefsVersion < 20) {
            // profile 0 keeps timer settings, and default name
            GlobalSettings.setActiveProfileName(ProfileManager.defaultProfileName);
            ProfilePrefs.openPrefs(ProfileManager.defaultProfileName);

            // Inside the branch for versions below 20 this test always holds, so the profile is
            // always reset and given the predefined defaults here.
            if (prefsVersion < 22) {
                // we start with no settings
                ProfilePrefs.resetAll();

                // set default documentation preferences for this profile
                ProfileManager.Defaults.applyPredefinedDefaults(1);

                ProfilePrefs.saveAll();
            }

            // clear the other predefined profiles
            for (int i = 2; i <= 5; i++) {
                String profileName = ProfileManager.profileNames[i];
                SharedPreferences sp = ProfileManager.getProfilePreferences(profileName);
                SharedPreferences.Editor edit = sp.edit();
                edit.clear().commit();
            }

            ProfileManager.initNewProfiles();


        } else {
            // upgrade profiles one by one

            // open default profile
            ProfilePrefs.openPrefs(GlobalSettings.getActiveProfileName());

            // now apply the upgrade list
            switch (prefsVersion) {
                // Cases fall through, so a stored 22 migrates the sync dates and then remaps
                // colours, a stored 23 only remaps colours, and 24, 25 or any other value runs no
                // step.
                case 22:
                    // migration of stored sync dates
                    Context ctx = AppData.getAppContext();
                    // Copies each old date from the localtasklistsync preferences into
                    // LocalSyncState; a missing key carries over as 0.
                    LocalSyncState.setLastSyncDate(ctx,
                            "RemoteFile",
                            TaskListSyncPrefs.getSyncDate(ctx, "RemoteFileDate"));
                    LocalSyncState.setLastSyncDate(ctx,
                            "LocalFile",
                            TaskListSyncPrefs.getSyncDate(ctx, "LocalFileDate"));
                    // no break, chaining
                case 23:
                    // Remaps the colours of profiles 1 to 5, bounds included.
                    findBestMatchingNewColors(context, 1, 5);
                    // no break, chaining
                default:
                    break;
            }
        }

        // this piece applies always
        for (int index = 0; index < 5; index++) {
            ProfilePrefs.openPrefs(ProfileManager.profileNames[index + 1]);
            ProfilePrefs.loadAll();
            checkNotificationSounds(context, forceSoundCheck);
            ProfilePrefs.saveAll();
        }
        Logger2.outdent();
        // ok upgrade of profiles is done, or at least tried
    }

    /**
     * Snapshots the active SharedPreferences, then for each profile from first to last loads it
     * and snaps every listed colour to the closest entry of clock_color_set. It saves each profile
     * before moving on. Because the IntPref values are shared static state, the active preferences
     * must be set back and reloaded afterwards, or later code would see the last profile's
     * colours.
     */
    private static  void findBestMatchingNewColors(
            Context context, final int first, final int last) {
        Logger2.debugIndented(1, "findBestMatchingNewColors ()");
        SharedPreferences activeSP = ProfilePrefs.getPrefs();

        Resources resources = context.getResources();
        int[] colorset = resources.getIntArray(R.array.clock_color_set);

        for (int index = first; index <= last; index++) {
            String profileName = ProfileManager.profileNames[index];
            ProfilePrefs.setPrefs(ProfileManager.getProfilePreferences(profileName));
            ProfilePrefs.loadAll();
            IntPref.mColorWall.setValue(MotherActivity.nearestColor(colorset,
                    IntPref.mColorWall.value));
            IntPref.mColorClockLeft.setValue(MotherActivity.nearestColor(colorset,
                    IntPref.mColorClockLeft.value));
            IntPref.mColorClockRight.setValue(MotherActivity.nearestColor(colorset,
                    IntPref.mColorClockRight.value));
            IntPref.mWidgetColorLeft.setValue(MotherActivity.nearestColor(colorset,
                    IntPref.mWidgetColorLeft.value));
            IntPref.mWidgetColorRight.setValue(MotherActivity.nearestColor(colorset,
                    IntPref.mWidgetColorRight.value));

            IntPref.mColorBreak.setValue(MotherActivity.nearestColor(colorset,
                    IntPref.mColorBreak.value));
            IntPref.mColorLongBreak.setValue(MotherActivity.nearestColor(colorset,
                    IntPref.mColorLongBreak.value));
            IntPref.mColorPomodoro.setValue(MotherActivity.nearestColor(colorset,
                    IntPref.mColorPomodoro.value));
            IntPref.mColorWidgetBreak.setValue(MotherActivity.nearestColor(colorset,
                    IntPref.mColorWidgetBreak.value));
            IntPref.mColorWidgetLongBreak.setValue(MotherActivity.nearestColor(colorset,
                    IntPref.mColorWidgetLongBreak.value));
            IntPref.mColorWidgetPomodoro.setValue(MotherActivity.nearestColor(colorset,
                    IntPref.mColorWidgetPomodoro.value));

            IntPref.mColorSimpleLogs.setValue(MotherActivity.nearestColor(colorset,
                    IntPref.mColorSimpleLogs.value));

            IntPref.mColorClockDialMark.setValue(MotherActivity.nearestColor(colorset,
                    IntPref.mColorClockDialMark.value));
            IntPref.mColorClockHandHour.setValue(MotherActivity.nearestColor(colorset,
                    IntPref.mColorClockHandHour.value));
            IntPref.mColorClockHandMinute.setValue(MotherActivity.nearestColor(colorset,
                    IntPref.mColorClockHandMinute.value));
            IntPref.mColorClockHandSecond.setValue(MotherActivity.nearestColor(colorset,
                    IntPref.mColorClockHandSecond.value));

            IntPref.mWidgetColorDialMark.setValue(MotherActivity.nearestColor(colorset,
                    IntPref.mWidgetColorDialMark.value));
            IntPref.mWidgetColorHandHour.setValue(MotherActivity.nearestColor(colorset,
                    IntPref.mWidgetColorHandHour.value));
            IntPref.mWidgetColorHandMinute.setValue(MotherActivity.nearestColor(colorset,
                    IntPref.mWidgetColorHandMinute.value));

            // Writes to whichever SharedPreferences setPrefs installed for this profile, so it
            // must come before the next iteration switches profiles.
            ProfilePrefs.saveAll();
        }

        // restore active profile
        ProfilePrefs.setPrefs(activeSP);
        // Reloading, not just setPrefs, is what puts the static pref values back to the active
        // profile's.
        ProfilePrefs.loadAll();
        Logger2.debugIndented(-1, "~findBestMatchingNewColors ()");
    }

    /**
     * Acts on whatever profile ProfilePrefs currently has open. refreshSoundPath empties a path
     * whose media title cannot be found, and saves each of the six sound preferences straight
     * away.
     */
    private static void checkNotificationSounds(Context context, boolean forceSoundCheck) {
        Logger2.debugIndented(1, "checkNotificationSounds()");

        SoundFiles.refreshSoundPath(context, StringPref.mSoundPomodoroPreEndPath, forceSoundCheck);
        SoundFiles.refreshSoundPath(context, StringPref.mSoundBreakPreEndPath, forceSoundCheck);
        SoundFiles.refreshSoundPath(context, StringPref.mSoundLBreakPreEndPath, forceSoundCheck);
        SoundFiles.refreshSoundPath(context, StringPref.mSoundPomodoroEndPath, forceSoundCheck);
        SoundFiles.refreshSoundPath(context, StringPref.mSoundBreakEndPath, forceSoundCheck);
        SoundFiles.refreshSoundPath(context, StringPref.mSoundLBreakEndPath, forceSoundCheck);
        Logger2.outdent();
    }

    /**
     * Any exception skips the remaining steps, including storing preferences_version and the
     * last-run version. isUpgradeNeeded then stays true and the whole upgrade runs again on a
     * later launch.
     */
    private Boolean runUpgrade() {

        Context context = AppData.getAppContext();

        String currentActiveProfile = GlobalSettings.getActiveProfileName();

        // this is fetched from previous runs, so we can tweak what is done this update
        prefsVersion = AppData.getPreferences().getInt(
                "preferences_version", -1);

        boolean result = true;
        Logger2.debugIndented(1, "Upgrader:doInBackground ()");

        try {
            ProfilePrefs.openPrefs(currentActiveProfile);

            // 1. check necessary dirs are there:
            publishProgress(new String[] { "Directory tree" });

            FileUtils.ensureFolder(CsvLogs.getImportDir(context));

            FileUtils.ensureFolder(CsvLogs.getExportDir(context));

            FileUtils.ensureFolder(NwBackupMan.getStorageRoot(context));

            // notification sounds folder
            FileUtils.ensureFolder(SoundFiles.getSoundDirectory());

            FileUtils.ensureFolder(LocalSyncState.getTodoDir(context));

            FileUtils.ensureFolder(LocalSyncState.getExternalTodoDir(context));

            // 2. check default sound files and media library are there and rebuild data if needed:
            publishProgress(new String[] { "Sound file storage" });
            checkSoundfilesStorage(context);

            // 3. check current preferences
            publishProgress(new String[] { "Current preferences" });
            updateApplicationPreferences(context);

            // 4. check profiles
            publishProgress(new String[] { "Profiles" });
            updateProfiles(context);

            // 5. check database tables for version, by opening it
            publishProgress(new String[] { "Database version" });
            checkDatabaseVersion(context);

            // 6. clean up
            publishProgress(new String[] { "Cleaning" });

            // 7. done
            AppData.getPreferences().edit().putInt(
                    "preferences_version",
                    25).commit();
            GlobalSettings.saveLastRunVersion();
        }
        catch (Exception e) {
            Logger2.error(e, "ERROR:");
            Logger2.outdent();
            result = false;
        }

        // Runs on both success and failure, so the shared pref state always ends on the profile
        // that was active at the start.
        ProfilePrefs.openPrefs(currentActiveProfile);
        ProfilePrefs.loadAll();

        Logger2.debugIndented(-1, "Upgrader:doInBackground:end");
        return result;
    }

    private static  void checkDatabaseVersion(Context context) {
        Logger2.debugIndented(1, "checkDatabaseVersion ()");

        // A null instance skips the open, and with it the version check.
        AppDatabase db = AppDatabase.getInstance();
        if (db != null) db.open();

        Logger2.outdent();
    }

    private boolean updateApplicationPreferences(Context context) {
        Logger2.debugIndented(1, "updateApplicationPreferences ()");
        boolean result = true;

        Logger2.debug("updateApplicationPreferences() version=" + prefsVersion);

        // here we purge old obsolete preferences
        if (prefsVersion < 18) {
            AppData.getPreferences().edit().clear().apply();
            AppData.saveEngineState2();
        }

        Logger2.outdent();
        return result;
    }

    private void checkSoundfilesStorage(Context context) {
        Logger2.debugIndented(1, "checkSoundfilesStorage ()");

        // Both paths first get a marker value. checkNewSoundFileAndMedia overwrites one when its
        // media entry already exists, and the scan listener does so when a newly queued file is
        // scanned.
        GlobalSettings.setPreEndSoundPath("(noDefault)");
        GlobalSettings.setEndSoundPath("(noDefault)");

        boolean canWriteExtern = storageChecker.isGranted(1);

        // The listener tells the two chimes apart by the title passed as mediaPath and stores the
        // media URI string as the sound path.
        ScanChain sc = new ScanChain(context, new ScanChain.ScanListener() {

            @Override
            public void onFileScanned(String mediaPath, String filePath, Uri uri) {
                Logger2.debug(
                        "(MSCR)::onScanComplete() path:%s uriPath:%s uriString:%s param:%s ",
                        filePath,// filePath is the full path
                        uri.getPath(),
                        uri.toString(),
                        mediaPath
                );
                // check our sound titles and keep path in storage

                // at this point an entry has been created in android's media db as well
                if (mediaPath.equals("CwT PreEnd Chime")) {
                    Logger2.debug("saving preEnd sound path %s ", uri.toString());
                    GlobalSettings.setPreEndSoundPath(uri.toString());
                }
                if (mediaPath.equals("CwT Chime")) {
                    Logger2.debug("saving end sound path %s ", uri.toString());
                    GlobalSettings.setEndSoundPath(uri.toString());
                }
            }

            @Override
            public void onChainFinished() {
                Logger2.debug("(MSCR)::onScanFinished()");
                // Also reached directly below when nothing was queued, so SoundFiles.scanning is
                // cleared in both cases.
                SoundFiles.scanning = false;
            }
        });

        SoundFiles.checkNewSoundFileAndMedia(
                context, sc, "CwT PreEnd Chime", canWriteExtern);
        SoundFiles.checkNewSoundFileAndMedia(
                context, sc, "CwT Chime", canWriteExtern);

        // start scanning the queued files, or finish right away if none
        Logger2.debug("MSCR::startScan()");
        // Each queued file adds three entries (path, mime type, title), so a non-empty list means
        // at least one file. index is reset so the chain starts from the first entry.
        if (sc.paths.size() > 0) {
            sc.index = 0;
            sc.connection.connect();
        } else {
            Logger2.debug("(skipped: empty list, nothing to scan)");
            if (sc.listener != null) {
                sc.listener.onChainFinished();
            }
        }

        Logger2.outdent();
    }

    /**
     * The parameters are ignored; all work happens in runUpgrade.
     */
    @Override
    protected final Object doInBackground(Object[] params) {
        return runUpgrade();
    }

}
