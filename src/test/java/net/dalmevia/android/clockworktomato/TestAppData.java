package net.dalmevia.android.clockworktomato;

import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric runs this in place of AppData (its Test&lt;Application&gt; naming rule), for every test: each test's
 * Application starts, as a new process does, with nothing cached for an earlier test's Application.
 */
public class TestAppData extends AppData {

    @Override
    public void onCreate() {
        ReflectionHelpers.setStaticField(AppData.class, "preferences", null);
        AppData.configLoaded = false;
        super.onCreate();
    }
}
