/*
 * Robolectric tests of the timer settings screen, opened through the preferences screen's
 * "open_timers" entry. They pick a pomodoro length, a long-break frequency, a tick volume, an end
 * action and an end sound, and check that each lands in the active profile's values. After the
 * screen is paused, the test checks that the length has been stored and that the engine uses it at
 * its next start. A second test checks how out-of-range lengths are clamped.
 */
package net.dalmevia.android.clockworktomato.ui.activities;

import static net.dalmevia.android.clockworktomato.ui.activities.SettingsTestSupport.dialog;
import static net.dalmevia.android.clockworktomato.ui.activities.SettingsTestSupport.find;
import static net.dalmevia.android.clockworktomato.ui.activities.SettingsTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import net.dalmevia.android.clockworktomato.AppData;
import net.dalmevia.android.clockworktomato.R;
import net.dalmevia.android.clockworktomato.profiles.GlobalSettings;
import net.dalmevia.android.clockworktomato.profiles.ProfileManager;
import net.dalmevia.android.clockworktomato.profiles.ProfilePrefs.IntPref;
import net.dalmevia.android.clockworktomato.profiles.ProfilePrefs.StringPref;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The timer settings screen, opened from the preferences screen's entry. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTimersTest {

    /**
     * The application is kept so the tests can read the value arrays from its resources.
     */
    Application app;
    /**
     * The controller is kept so a test can pause the screen and then read what was stored.
     */
    ActivityController<PrefsTimersActivity> controller;
    PrefsTimersActivity activity;

    @Before
    public void open() {
        app = SettingsTestSupport.appStarted();
        // Grants the storage and phone-state permissions before the screen opens, so it comes up
        // without asking for them.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        Intent intent = SettingsTestSupport.fromPreferences("open_timers");
        controller = Robolectric.buildActivity(PrefsTimersActivity.class, intent).setup();
        activity = controller.get();
        idle();
    }

    /** Opens the pomodoro length picker, types the fields and presses OK. */
    private void pickPomodoroLength(String h, String m, String s) {
        // The second duration text opens the hours, minutes and seconds picker; its right-hand
        // button acts as OK.
        activity.findViewById(R.id.prefsTimerTxtPomDuration2).performClick();
        Dialog d = dialog();
        ((EditText) d.findViewById(R.id.etHour)).setText(h);
        ((EditText) d.findViewById(R.id.etMin)).setText(m);
        ((EditText) d.findViewById(R.id.etSec)).setText(s);
        d.findViewById(R.id.idlg_btn_right).performClick();
        idle();
    }

    /**
     * Opens the list dialog behind a setting and taps a row by position. The dialog's ListView is
     * found by searching its window's view tree.
     */
    private void pickListRow(int viewId, int row) {
        activity.findViewById(viewId).performClick();
        ListView list = find(dialog().getWindow().getDecorView(), ListView.class);
        list.performItemClick(null, row, 0);
        idle();
    }

    @Test
    public void changesAreSavedInTheProfileAndUsedByTheNextStart() {
        pickPomodoroLength("00", "30", "00");
        assertEquals(1800, IntPref.mLengthPomodoro.value);
        // The shown length may start with an hours part. The regex drops leading zeros plus one
        // colon, so "00:30:00" becomes "30:00"; text that does not start with 0 is left as it is.
        assertEquals("30:00", ((TextView) activity.findViewById(R.id.prefsTimerTxtPomDuration1)).getText().toString().replaceFirst("^0+:?", ""));

        String[] freqValues = app.getResources().getStringArray(R.array.mFrequencyLongBreakValue);
        pickListRow(R.id.prefsTimerTxtLongBreakFrequency, 1);
        // The list rows map to the array's values, so row 1 must store freqValues[1] as a number.
        assertEquals(Integer.parseInt(freqValues[1]), IntPref.mFrequencyLongBreak.value);

        String[] volumes = app.getResources().getStringArray(R.array.arrTictacPercentValue);
        // Picks the last row, the highest volume in the array.
        pickListRow(R.id.prefsTimerTxtTicTacVolume, volumes.length - 1);
        assertEquals(Integer.parseInt(volumes[volumes.length - 1]), IntPref.mTictacPercent.value);

        ((RadioButton) activity.findViewById(R.id.prefsTimerEndActionExtend1)).setChecked(true);
        // Checking this radio button sets the pomodoro end action to the code 2.
        assertEquals(2, IntPref.mTimerEndActionPomodoro.value);

        // end sound: the ringtone picker's answer becomes the pomodoro end sound
        activity.findViewById(R.id.prefsTimerTxtPomEndAlert).performClick();
        // The end-sound row starts the system ringtone picker for a result, and the test then
        // feeds back its answer.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        Uri chosen = Uri.parse("content://media/internal/audio/media/7");
        // RESULT_OK together with the picked URI extra is what the screen stores, as the URI's
        // string form.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, chosen));
        assertEquals(chosen.toString(), StringPref.mSoundPomodoroEndPath.value);

        // Only after the pause is the stored profile value checked; before it, the tests check
        // only the in-memory values.
        controller.pause();
        assertEquals(1800, ProfileManager.getProfilePreferences(GlobalSettings.getActiveProfileName())
                .getInt("mLengthPomodoro", 0));

        // the engine reads the new length at its next start
        AppData.getEngine().startTimer2(true);
        // 1800 seconds is the 30 minutes picked above.
        assertEquals(1800, AppData.currentEndTime - AppData.currentStartTime);
    }

    /**
     * Lengths are clamped to the range 3 to 359999 seconds.
     */
    @Test
    public void lengthsOutsideThreeSecondsTo99HoursAreClamped() {
        pickPomodoroLength("00", "00", "01");
        // 00:00:01 is 1 second, below the floor, so it becomes 3.
        assertEquals(3, IntPref.mLengthPomodoro.value);
        // 99:59:60 adds up to 356400 + 3540 + 60 = 360000 seconds, one past the ceiling, so it is
        // stored as 359999.
        pickPomodoroLength("99", "59", "60");
        assertEquals(359999, IntPref.mLengthPomodoro.value);
    }
}
