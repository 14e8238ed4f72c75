/*
 * Checks PreferencesActivity. The main screen's settings button must open it, and a changed list
 * value must land in the active profile's file. After a pause, that value must also reach the
 * static ProfilePrefs, along with a widget update broadcast. Turning on forced English must
 * restart the screen, and entries must start the expected sub-screens and outside intents.
 * settingsIntent launches MotherActivity and captures the intent its button fires without
 * following it. Because GlobalSettings is static, unpaid takes the purchase back after each test
 * so that one test buying premium does not change what the next one sees.
 */
package net.dalmevia.android.clockworktomato.ui.activities;

import static net.dalmevia.android.clockworktomato.ui.activities.SettingsTestSupport.clickRow;
import static net.dalmevia.android.clockworktomato.ui.activities.SettingsTestSupport.fragmentOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;

import net.dalmevia.android.clockworktomato.R;
import net.dalmevia.android.clockworktomato.profiles.GlobalSettings;
import net.dalmevia.android.clockworktomato.profiles.ProfileManager;
import net.dalmevia.android.clockworktomato.profiles.ProfilePrefs;
import net.dalmevia.android.clockworktomato.ui.fragments.PreferencesFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The preferences screen, opened from the main screen's settings button. */
@RunWith(RobolectricTestRunner.class)
public class SettingsPreferencesTest {

    /** Launches the main screen and clicks its settings button; returns the intent it fires. */
    static Intent settingsIntent() {
        SettingsTestSupport.appStarted();
        MotherActivity mother = Robolectric.buildActivity(MotherActivity.class).setup().get();
        // Lets MotherActivity's queued start-up work finish before its button is clicked.
        SettingsTestSupport.idle();
        mother.findViewById(R.id.btn_config).performClick();
        // Robolectric records started activities instead of launching them, so the caller builds
        // the screen from this intent.
        return shadowOf(mother).getNextStartedActivity();
    }

    /** The app's settings are static and outlive a test: the purchase is taken back after each. */
    @After
    public void unpaid() {
        GlobalSettings.setExpPackPurchased(false);
    }

    @Test
    public void settingsButtonOpensScreenAndChangeGoesToActiveProfile() {
        Intent intent = settingsIntent();
        assertEquals(PreferencesActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<PreferencesActivity> c = Robolectric.buildActivity(PreferencesActivity.class, intent).setup();
        SettingsTestSupport.idle();
        PreferencesFragment fragment = fragmentOf(c.get());
        // More than ten rows shows that the preference list was inflated.
        assertTrue(fragment.getListView().getAdapter().getCount() > 10);
        // without premium the profile groups are gone and the purchase entry stays
        assertNull(fragment.findPreference("group_profilesettings"));
        assertNotNull(fragment.findPreference("group_exp_pack"));

        ListPreference frequency = (ListPreference) fragment.findPreference("mFrequencyLongBreak");
        // setValue alone must write the active profile's file, with no pause needed for that part.
        frequency.setValue("6");
        assertEquals("6", ProfileManager.getProfilePreferences(GlobalSettings.getActiveProfileName())
                .getString("mFrequencyLongBreak", null));
        // a ticking volume's entry becomes the row's summary, which ListPreference formats with the entry
        ListPreference ticking = (ListPreference) fragment.findPreference("mTictacPercent");
        ticking.setValue("25");
        assertEquals(ticking.getEntry(), ticking.getSummary().toString());

        Application app = RuntimeEnvironment.getApplication();
        // Clearing first ensures that any broadcast matched below came from the pause.
        shadowOf(app).clearBroadcastIntents();
        c.pause();
        // the pause reloads the profile for the engine and tells the widget
        assertEquals(6, ProfilePrefs.IntPref.mFrequencyLongBreak.value);
        boolean widgetTold = false;
        for (Intent i : shadowOf(app).getBroadcastIntents())
            widgetTold |= "CLOCKWORK_WIDGET_UPDATE".equals(i.getAction());
        assertTrue(widgetTold);

        c.resume();   // back on the screen, a change still updates its row
        ticking.setValue("60");
        assertEquals(ticking.getEntry(), ticking.getSummary().toString());
    }

    /**
     * Runs with French resources, so turning on forced English is a real change of language.
     */
    @Test
    @Config(qualifiers = "fr")
    public void forcedEnglishRestartsTheScreen() {
        SettingsTestSupport.appStarted();
        ActivityController<PreferencesActivity> c = Robolectric.buildActivity(PreferencesActivity.class).setup();
        SettingsTestSupport.idle();
        PreferencesFragment fragment = fragmentOf(c.get());
        clickRow(fragment, "mForceEnglish");
        assertTrue(((CheckBoxPreference) fragment.findPreference("mForceEnglish")).isChecked());
        // Ticking the box finishes this screen and starts a new PreferencesActivity, and the
        // configuration's language is now English.
        assertTrue(c.get().isFinishing());
        Intent restart = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(PreferencesActivity.class.getName(), restart.getComponent().getClassName());
        assertEquals("en", c.get().getResources().getConfiguration().locale.getLanguage());
    }

    @Test
    public void entriesOpenSubScreensAndOutsideApps() {
        SettingsTestSupport.appStarted();
        // Premium is bought, so the purchase entry is gone and the profile settings row is there
        // to click.
        GlobalSettings.setExpPackPurchased(true);
        ActivityController<PreferencesActivity> c = Robolectric.buildActivity(PreferencesActivity.class).setup();
        SettingsTestSupport.idle();
        PreferencesActivity activity = c.get();
        PreferencesFragment fragment = fragmentOf(activity);
        assertNull(fragment.findPreference("group_exp_pack"));
        // Each row key is paired with the activity class its click must start.
        String[][] rows = {
            { "open_timers", PrefsTimersActivity.class.getName() },
            { "open_clockdesign", PrefsClockDesignActivity.class.getName() },
            { "group_profilesettings", PrefsProfileSettingsActivity.class.getName() },
            { "open_watch", PrefsWatchStarterActivity.class.getName() },
            { "open_contributors", ExternalContributorsActivity.class.getName() },
        };
        for (String[] row : rows) {
            clickRow(fragment, row[0]);
            // getNextStartedActivity removes the intent it returns, so each click is checked
            // against its own intent.
            assertEquals(row[1], shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }

        clickRow(fragment, "send_mail");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The mail is wrapped in a chooser, and the SEND intent is carried in its EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("developer@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The attachment's uri must end with the debug CSV path.
        assertTrue(mail.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("/debug/debug.csv"));

        clickRow(fragment, "rate_app");
        Intent rate = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        // Rating opens a VIEW intent on the store's search page for the publisher.
        assertEquals("https://play.google.com/store/search?q=pub:example-dev", rate.getDataString());

        clickRow(fragment, "link_to_translation");
        // The translation row likewise opens its project page through a VIEW intent's data.
        assertEquals("http://crowdin.net/project/clockwork-tomato", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
