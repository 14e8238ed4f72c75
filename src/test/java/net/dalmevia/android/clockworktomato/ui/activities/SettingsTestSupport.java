package net.dalmevia.android.clockworktomato.ui.activities;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.preference.Preference;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.time.Duration;

import net.dalmevia.android.clockworktomato.AppData;
import net.dalmevia.android.clockworktomato.DeviceMedia;
import net.dalmevia.android.clockworktomato.db.AppDatabase;
import net.dalmevia.android.clockworktomato.profiles.GlobalSettings;
import net.dalmevia.android.clockworktomato.ui.fragments.PreferencesFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Shared steps of the settings and task list tests. */
public final class SettingsTestSupport {

    /**
     * What the app's start does before a settings screen opens: a fresh process state (the app keeps its
     * settings and engine in statics) with the active profile loaded.
     */
    public static Application appStarted() {
        Application app = RuntimeEnvironment.getApplication();
        // the device's media store and default notification sound, used where no sound is chosen
        DeviceMedia.install(app);
        ReflectionHelpers.setStaticField(AppData.class, "preferences", null);
        ReflectionHelpers.setStaticField(AppData.class, "mTimer", null);
        ReflectionHelpers.setStaticField(AppDatabase.class, "instance", null);
        AppData.configLoaded = false;
        AppData.loadConfiguration(app);
        GlobalSettings.saveLastRunVersion();
        return app;
    }

    static void idle() {
        for (int i = 0; i < 3; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    public static PreferencesFragment fragmentOf(PreferencesActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return (PreferencesFragment) activity.getSupportFragmentManager().findFragmentByTag("PREF_FRAGMENT");
    }

    /** Taps the row of the given preference in the fragment's list. */
    public static void clickRow(PreferencesFragment fragment, String key) {
        ListView list = fragment.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                list.performItemClick(null, i, 0);
                return;
            }
        }
        throw new AssertionError("no row " + key);
    }

    /** Opens the preferences screen and taps an entry; returns the intent it fires. */
    static Intent fromPreferences(String key) {
        PreferencesActivity prefs = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        idle();
        clickRow(fragmentOf(prefs), key);
        return shadowOf(prefs).getNextStartedActivity();
    }

    static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        return d;
    }

    /** The first view of the given class under root. */
    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }
}
