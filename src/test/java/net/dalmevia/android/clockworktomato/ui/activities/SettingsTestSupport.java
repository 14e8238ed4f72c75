package net.dalmevia.android.clockworktomato.ui.activities;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

import java.time.Duration;

import net.dalmevia.android.clockworktomato.AppData;
import net.dalmevia.android.clockworktomato.profiles.GlobalSettings;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Shared steps of the settings tests. */
final class SettingsTestSupport {

    /**
     * What the app's start does before a settings screen opens: a fresh process state (the app keeps its
     * settings and engine in statics) with the active profile loaded.
     */
    static Application appStarted() {
        Application app = RuntimeEnvironment.getApplication();
        // the device's default notification sound, used where no sound is chosen
        Settings.System.putString(app.getContentResolver(), Settings.System.NOTIFICATION_SOUND,
                "android.resource://" + app.getPackageName() + "/raw/chime");
        ReflectionHelpers.setStaticField(AppData.class, "preferences", null);
        ReflectionHelpers.setStaticField(AppData.class, "mTimer", null);
        AppData.configLoaded = false;
        AppData.loadConfiguration(app);
        GlobalSettings.saveLastRunVersion();
        return app;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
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
