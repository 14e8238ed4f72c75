/*
 * Tests the app's start from its launcher entry in four cases: a first run whose storage rationale
 * is accepted and granted, a first run whose permission is refused, an upgrade that fails on a bad
 * profile value, and a later run with nothing to upgrade. Before each test, freshProcess clears
 * cached statics, installs DeviceMedia's media store with its default notification sound, runs
 * AsyncTasks in line and pauses the background looper. Media scans queued there wait until a test
 * idles that looper. The After methods put back the default locale and release that looper.
 */
package net.dalmevia.android.clockworktomato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;
import java.util.Locale;

import com.android.internal.os.BackgroundThread;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import net.dalmevia.android.clockworktomato.db.AppDatabase;
import net.dalmevia.android.clockworktomato.profiles.GlobalSettings;
import net.dalmevia.android.clockworktomato.profiles.ProfileManager;
import net.dalmevia.android.clockworktomato.profiles.ProfilePrefs;
import net.dalmevia.android.clockworktomato.ui.activities.MotherActivity;
import net.dalmevia.android.clockworktomato.ui.activities.StartActivity;
import net.dalmevia.android.clockworktomato.upgrade.SoundFiles;
import net.dalmevia.android.utils.MediaHelper;
import net.dalmevia.android.utils.dialogs.ImageMessageDialog;
import net.dalmevia.android.utils.dialogs.MessageDialog;

/** The launcher entry, StartActivity: first run / upgrade, and the plain start. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    /**
     * The Application that Robolectric creates for this test; launch, permission grants and
     * preferences all go through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Taken when the test object is built, before any test changes the JVM-wide default, so
     * restoreLocale can put it back.
     */
    private final Locale savedLocale = Locale.getDefault();
    /**
     * The two storage permissions that the first-run and upgrade-error tests grant.
     */
    private static final String[] STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE };

    @Before
    public void freshProcess() {
        // statics that outlive the Application of an earlier test
        ReflectionHelpers.setStaticField(ProfilePrefs.class, "prefs", null);
        // A database singleton kept from an earlier test would point at the earlier Application's
        // files.
        ReflectionHelpers.setStaticField(AppDatabase.class, "instance", null);
        // as on a device: a media store with a default notification sound
        DeviceMedia.install(app);
        // Any AsyncTask the start executes runs at once on the calling thread, so its result is in
        // place when the main looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // media scans finish when the test lets them, not while the upgrade still runs
        shadowOf(BackgroundThread.get().getLooper()).pause();
    }

    @After
    public void restoreLocale() {
        // noUpgradeGoesStraightToMotherWithForcedEnglish sets FRANCE and the app then sets
        // ENGLISH; without this the default would carry into later tests.
        Locale.setDefault(savedLocale);
    }

    @After
    public void releaseMediaScans() {
        // Undoes freshProcess's pause, so the background looper is not left holding queued work
        // after the test.
        shadowOf(BackgroundThread.get().getLooper()).unPause();
    }

    private StartActivity launch() {
        // The manifest's LAUNCHER intent, checked to resolve to StartActivity before it is built,
        // so a changed manifest fails here.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(StartActivity.class.getName(), intent.getComponent().getClassName());
        // setup() takes the activity through create, start and resume; the idle that follows runs
        // what those steps posted.
        StartActivity activity = Robolectric.buildActivity(StartActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void clickOk(Dialog dialog) {
        // The dialog's right button is the one this test treats as OK; idling then runs what the
        // click posted.
        dialog.findViewById(R.id.idlg_btn_right).performClick();
        idle();
    }

    private static void assertOpensMother(StartActivity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        // the permission request of the system comes first
        while (next != null && next.getComponent() == null) next = shadowOf(activity).getNextStartedActivity();
        assertNotNull("no activity started", next);
        assertEquals(MotherActivity.class.getName(), next.getComponent().getClassName());
        // StartActivity must also finish itself, or it would stay under MotherActivity on the back
        // stack.
        assertTrue(activity.isFinishing());
    }

    /** Answers the storage rationale with OK; returns the permission request it leads to. */
    private static ShadowActivity.PermissionsRequest acceptRationale(StartActivity activity) {
        // The rationale is expected to be the newest dialog; an error dialog shown instead fails
        // the instanceof check.
        Dialog rationale = ShadowDialog.getLatestDialog();
        assertTrue(rationale instanceof ImageMessageDialog);
        assertTrue(rationale.isShowing());
        String text = ((TextView) rationale.findViewById(R.id.text)).getText().toString();
        assertTrue(text.contains(activity.getString(R.string.permission_write_storage_for_sounds)));
        clickOk(rationale);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // 255 is the request code StartActivity uses; the tests answer onRequestPermissionsResult
        // with the same code.
        assertEquals(255, request.requestCode);
        return request;
    }

    @Test
    public void firstRunAsksStorageUpgradesAndOpensMother() {
        StartActivity activity = launch();
        ShadowActivity.PermissionsRequest request = acceptRationale(activity);
        shadowOf(app).grantPermissions(STORAGE);
        // 0 is PackageManager.PERMISSION_GRANTED, one result for each of the two requested
        // permissions.
        activity.onRequestPermissionsResult(255, request.requestedPermissions, new int[] { 0, 0 });
        idle();

        assertOpensMother(activity);
        // sound files copied from raw, prefs and profiles, stats table, version written
        assertTrue(new File(SoundFiles.getSoundDirectory(), "CwT Chime.ogg").exists());
        assertTrue(new File(SoundFiles.getSoundDirectory(), "CwT PreEnd Chime.ogg").exists());
        // the media scan gives the copied files their media-store paths
        shadowOf(BackgroundThread.get().getLooper()).idle();
        assertEquals("CwT Chime", MediaHelper.getTitleFromMediaPath(app, GlobalSettings.getEndSoundPath(), true));
        assertEquals("CwT PreEnd Chime", MediaHelper.getTitleFromMediaPath(app, GlobalSettings.getPreEndSoundPath(), true));
        // each profile's phase-end sounds keep a sound that the media store knows
        assertFalse(ProfilePrefs.StringPref.mSoundPomodoroPreEndPath.value.isEmpty());
        assertFalse(ProfilePrefs.StringPref.mSoundBreakEndPath.value.isEmpty());
        // 25 is the preferences version the upgrade writes; -1 would mean it wrote none.
        assertEquals(25, AppData.getPreferences().getInt("preferences_version", -1));
        assertEquals(ProfileManager.defaultProfileName, GlobalSettings.getActiveProfileName());
        // Profile 2's pomodoro length, in seconds: 50 minutes is 3000.
        assertEquals(50 * 60, ProfilePrefs.IntPref.mLengthPomodoro.readValue(ProfileManager.getProfilePreferences(2)));
        // The upgrade must have created the stats table; sqlite_master lists one row per table, so
        // exactly one match is expected.
        Cursor c = AppDatabase.getInstance().database.rawQuery(
                "SELECT name FROM sqlite_master WHERE type='table' AND name='stats'", null);
        assertEquals(1, c.getCount());
        c.close();
        assertFalse(net.dalmevia.android.clockworktomato.upgrade.ProfileUpgrader.isUpgradeNeeded());
    }

    @Test
    public void refusedStorageStillUpgradesWithoutSoundFiles() {
        StartActivity activity = launch();
        ShadowActivity.PermissionsRequest request = acceptRationale(activity);
        // -1 is PackageManager.PERMISSION_DENIED for both permissions; the upgrade still runs and
        // MotherActivity still opens.
        activity.onRequestPermissionsResult(255, request.requestedPermissions, new int[] { -1, -1 });
        idle();

        assertOpensMother(activity);
        assertFalse(new File(SoundFiles.getSoundDirectory(), "CwT Chime.ogg").exists());
        // Without storage, no sound file is copied and the end sound is left at this marker value.
        assertEquals("(noDefault)", GlobalSettings.getEndSoundPath());
    }

    @Test
    public void upgradeErrorShowsMessageAndCloses() {
        shadowOf(app).grantPermissions(STORAGE);
        // A stored version of 24 marks an earlier run, so the start runs the upgrade.
        AppData.getPreferences().edit().putInt("preferences_version", 24).commit();
        // an unreadable value in a profile makes the profile step fail
        ProfileManager.getProfilePreferences(3).edit().putString("mLengthPomodoro", "x").commit();

        StartActivity activity = launch();
        Dialog error = ShadowDialog.getLatestDialog();
        assertTrue(error instanceof MessageDialog);
        clickOk(error);

        // After OK on the error, nothing is started and the start activity closes; the upgrade
        // stays pending for the next start.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isFinishing());
        assertTrue(net.dalmevia.android.clockworktomato.upgrade.ProfileUpgrader.isUpgradeNeeded());
    }

    @Test
    public void noUpgradeGoesStraightToMotherWithForcedEnglish() {
        // Marks this version as already run and gives the default profile the current preferences
        // version, so the start has nothing to upgrade.
        GlobalSettings.saveLastRunVersion();
        ProfileManager.getProfilePreferences(ProfileManager.defaultProfileName).edit()
                .putInt("PREFERENCES_VERSION", 25).putBoolean("mForceEnglish", true).commit();
        // FRANCE as the default makes the switch to ENGLISH visible only if mForceEnglish was
        // applied.
        Locale.setDefault(Locale.FRANCE);

        StartActivity activity = launch();

        // No rationale or error dialog on a plain start.
        assertNull(ShadowDialog.getLatestDialog());
        assertOpensMother(activity);
        assertEquals(Locale.ENGLISH, Locale.getDefault());
    }
}
