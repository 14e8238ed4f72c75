/*
 * Robolectric tests of the profile feature. They check that profiles stay hidden until premium is
 * bought, and that choosing a profile on the main screen switches both the active profile and the
 * timer length. They also check that the profile settings screen stores an icon, copies another
 * profile and resets. Each test runs on app state rebuilt by the @Before step, and each test turns
 * premium on itself.
 */
package net.dalmevia.android.clockworktomato.ui.activities;

import static net.dalmevia.android.clockworktomato.ui.activities.SettingsTestSupport.dialog;
import static net.dalmevia.android.clockworktomato.ui.activities.SettingsTestSupport.find;
import static net.dalmevia.android.clockworktomato.ui.activities.SettingsTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.Spinner;

import net.dalmevia.android.clockworktomato.AppData;
import net.dalmevia.android.clockworktomato.R;
import net.dalmevia.android.clockworktomato.profiles.GlobalSettings;
import net.dalmevia.android.clockworktomato.profiles.ProfileManager;
import net.dalmevia.android.clockworktomato.profiles.ProfilePrefs;
import net.dalmevia.android.clockworktomato.profiles.ProfilePrefs.IntPref;
import net.dalmevia.android.utils.dialogs.ProfileListDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Choosing a profile from the main screen, and the profile settings screen; both need premium. */
@RunWith(RobolectricTestRunner.class)
public class SettingsProfilesTest {

    @Before
    public void firstRun() {
        // Clears the app's static settings, engine and database, then loads the configuration
        // again, so no state leaks in from an earlier test.
        SettingsTestSupport.appStarted();
        // Creates the predefined profiles that the profile list and the copy spinner read from.
        ProfileManager.initNewProfiles();   // as the first run's upgrade does
    }

    @After
    public void unpaid() {
        // Premium is set through GlobalSettings, so it is switched off after each test; both tests
        // start by setting it on.
        GlobalSettings.setExpPackPurchased(false);
    }

    /** The main screen, after a swipe to the logs and back to the clock, where the profile button lives. */
    private static MotherActivity mainScreen() {
        // setup() runs the activity through create, start and resume; idle() then lets the posted
        // work finish before the pager is read.
        MotherActivity mother = Robolectric.buildActivity(MotherActivity.class).setup().get();
        idle();
        ViewPager pager = (ViewPager) mother.findViewById(R.id.pager);
        // The clock is the pager's last page. With three pages, for example, clock is 2: the pager
        // goes to page 1, then back to 2, and the looper is idled after each move so the
        // page-change handling runs.
        int clock = pager.getAdapter().getCount() - 1;
        pager.setCurrentItem(clock - 1, false);
        idle();
        pager.setCurrentItem(clock, false);
        idle();
        return mother;
    }

    private static int keepScreenOn(MotherActivity mother) {
        // Masks the window flags down to the keep-screen-on bit, so the result is 0 when the flag
        // is clear and non-zero when it is set.
        return mother.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
    }

    @Test
    public void profileButtonOnlyWithPremiumThenTheChosenProfileDrivesTheTimer() {
        View button = mainScreen().findViewById(R.id.btn_profile);
        // Without premium the button is either hidden or gone, so the check is only that it is not
        // VISIBLE.
        assertNotEquals(View.VISIBLE, button.getVisibility());

        GlobalSettings.setExpPackPurchased(true);
        // A second main screen is built after the purchase, so the button's visibility is read
        // from a newly created screen.
        MotherActivity mother = mainScreen();
        button = mother.findViewById(R.id.btn_profile);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        idle();
        assertTrue(dialog() instanceof ProfileListDialog);
        assertEquals(0, keepScreenOn(mother));   // the clock lets the screen sleep behind the dialog
        RecyclerView list = find(dialog().getWindow().getDecorView(), RecyclerView.class);
        // The dialog lists five profiles; the RecyclerView is found by a depth-first search of the
        // dialog's window views.
        assertEquals(5, list.getAdapter().getItemCount());
        // A tap on the row's background view chooses the profile. Adapter position 2 is expected
        // to activate the name at index 3 of profileNames.
        list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.idlg_profile_table_bg).performClick();
        idle();
        assertNotEquals(0, keepScreenOn(mother));   // and keeps it on again once the dialog is gone

        assertEquals(ProfileManager.profileNames[3], GlobalSettings.getActiveProfileName());
        // The chosen profile's pomodoro lasts 10 * 60 = 600 seconds.
        assertEquals(10 * 60, IntPref.mLengthPomodoro.value);
        AppData.getEngine().startTimer2(true);
        // The engine's times are in seconds, so a newly started pomodoro spans exactly the 600
        // from the profile.
        assertEquals(10 * 60, AppData.currentEndTime - AppData.currentStartTime);
    }

    @Test
    public void profileSettingsSetTheIconCopyAnotherProfileAndReset() {
        GlobalSettings.setExpPackPurchased(true);
        Intent intent = SettingsTestSupport.fromPreferences("group_profilesettings");
        // The intent comes from the preferences screen's row, so the entry that opens the screen
        // is tested as well.
        PrefsProfileSettingsActivity activity = Robolectric.buildActivity(PrefsProfileSettingsActivity.class, intent).setup().get();
        idle();

        GridView grid = (GridView) activity.findViewById(R.id.idlg_prof_grid);
        grid.performItemClick(grid.getChildAt(3), 3, 3);
        assertEquals(R.drawable.ic_pref_calc, IntPref.mProfileIconResId.readValue(ProfilePrefs.getPrefs()));

        // copy profile 2 (spinner row 1) onto the active profile 1: the icon stays
        ((Spinner) activity.findViewById(R.id.spn_profile_copy)).setSelection(1);
        // The copy asks for confirmation; its right-hand button confirms it.
        activity.findViewById(R.id.btn_profile_copy).performClick();
        dialog().findViewById(R.id.idlg_btn_right).performClick();
        // The copied profile's pomodoro length is 50 * 60 = 3000 seconds, while the icon field
        // keeps the value picked above.
        assertEquals(50 * 60, ProfilePrefs.getPrefs().getInt("mLengthPomodoro", 0));
        assertEquals(R.drawable.ic_pref_calc, IntPref.mProfileIconResId.value);

        // reset: back to profile 1's predefined values
        activity.findViewById(R.id.btn_profile_reset).performClick();
        // Reset also waits for the dialog's confirmation. Afterwards the length is profile 1's 25
        // * 60 = 1500 seconds, and the active profile is unchanged.
        dialog().findViewById(R.id.idlg_btn_right).performClick();
        assertEquals(25 * 60, ProfilePrefs.getPrefs().getInt("mLengthPomodoro", 0));
        assertEquals(ProfileManager.profileNames[1], GlobalSettings.getActiveProfileName());
    }
}
