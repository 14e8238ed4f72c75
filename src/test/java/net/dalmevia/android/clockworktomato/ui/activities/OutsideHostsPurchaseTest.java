/*
 * Exercises PrefsPurchaseActivity. The unlock button must end with a toast reporting the store
 * communication error and must start no purchase. The trial button must open premium features for
 * its period, hide itself once used, and refuse a second start after eight days pass. setUp marks
 * the app as started and keeps the Application for string lookups. The trial test instruments the
 * profiles package so that ShadowSystemClock.advanceBy moves the clock that GlobalSettings reads.
 */
package net.dalmevia.android.clockworktomato.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static net.dalmevia.android.clockworktomato.ui.activities.SettingsTestSupport.clickRow;
import static net.dalmevia.android.clockworktomato.ui.activities.SettingsTestSupport.fragmentOf;
import static net.dalmevia.android.clockworktomato.ui.activities.SettingsTestSupport.appStarted;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.time.Duration;

import net.dalmevia.android.clockworktomato.R;
import net.dalmevia.android.clockworktomato.profiles.GlobalSettings;
import net.dalmevia.android.clockworktomato.ui.fragments.PreferencesFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

/** The purchase screen (PrefsPurchaseActivity): unlock through the billing stand-in, and the trial. */
@RunWith(RobolectricTestRunner.class)
public class OutsideHostsPurchaseTest {

    private Application app;

    @Before
    public void setUp() {
        app = appStarted();
    }

    private PrefsPurchaseActivity open() {
        return Robolectric.buildActivity(PrefsPurchaseActivity.class).setup().get();
    }

    @Test
    public void unlockEndsInThePlayStoreErrorAndLeavesPremiumClosed() {
        PrefsPurchaseActivity activity = open();
        activity.findViewById(R.id.bt_expansionpack_unlock).performClick();
        // The toast is checked only after the main looper has run the posted callbacks that show
        // it.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(app.getString(R.string.bad_playstore_communication), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());   // no purchase flow
        assertFalse(activity.isFinishing());
        // The failed unlock leaves premium unavailable as well as leaving the screen open.
        assertFalse(GlobalSettings.isPremiumAvailable());
    }

    @Test
    @Config(instrumentedPackages = "net.dalmevia.android.clockworktomato.profiles")   // its clock is Robolectric's
    public void trialFromThePreferencesOpensPremiumForItsTimeThenIsRefused() {
        ActivityController<PreferencesActivity> prefs = Robolectric.buildActivity(PreferencesActivity.class).setup();
        clickRow(fragmentOf(prefs.get()), "group_exp_pack");   // the expansion-pack entry
        // The purchase screen is started for a result, so its intent comes from the for-result
        // queue and not from getNextStartedActivity.
        ShadowActivity.IntentForResult opened = shadowOf(prefs.get()).getNextStartedActivityForResult();
        assertEquals(PrefsPurchaseActivity.class.getName(), opened.intent.getComponent().getClassName());

        // Building the screen from the captured intent keeps any extras the preferences screen put
        // on it.
        PrefsPurchaseActivity activity = Robolectric.buildActivity(PrefsPurchaseActivity.class, opened.intent).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bt_expansionpack_trial).getVisibility());
        activity.findViewById(R.id.bt_expansionpack_trial).performClick();
        // One trial click both finishes the screen and makes premium available right away.
        assertTrue(activity.isFinishing());
        assertTrue(GlobalSettings.isPremiumAvailable());
        // The purchase screen's result code goes back to the preferences screen, which then starts
        // itself again, and the screen built from that restart intent shows the premium group.
        shadowOf(prefs.get()).receiveResult(opened.intent, shadowOf(activity).getResultCode(), null);
        Intent restart = shadowOf(prefs.get()).getNextStartedActivity();
        PreferencesFragment premium = fragmentOf(Robolectric.buildActivity(PreferencesActivity.class, restart).setup().get());
        assertNotNull(premium.findPreference("group_profilesettings"));   // a premium feature, open

        PrefsPurchaseActivity again = open();   // used: the trial is no longer offered
        assertEquals(View.GONE, again.findViewById(R.id.bt_expansionpack_trial).getVisibility());
        assertEquals(View.GONE, again.findViewById(R.id.tv_expansionpack_trial).getVisibility());

        // Eight days pass, so the trial period is over.
        ShadowSystemClock.advanceBy(Duration.ofDays(8));
        assertFalse(GlobalSettings.isPremiumAvailable());   // over
        assertNull(fragmentOf(Robolectric.buildActivity(PreferencesActivity.class).setup().get()).findPreference("group_profilesettings"));
        GlobalSettings.writeBackupTimestamp();               // a second start is refused
        assertFalse(GlobalSettings.isPremiumAvailable());
        // After the refused start, the trial button is still hidden.
        assertEquals(View.GONE, open().findViewById(R.id.bt_expansionpack_trial).getVisibility());
    }
}
