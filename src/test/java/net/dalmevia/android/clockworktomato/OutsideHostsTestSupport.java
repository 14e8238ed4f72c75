package net.dalmevia.android.clockworktomato;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.Preference;
import android.widget.ListView;

import net.dalmevia.android.clockworktomato.ui.activities.PreferencesActivity;
import net.dalmevia.android.clockworktomato.ui.fragments.PreferencesFragment;

/** Shared steps of the outside-host tests. */
public final class OutsideHostsTestSupport {

    /** The preferences fragment of an open preferences screen, once it has settled. */
    public static PreferencesFragment preferencesOf(PreferencesActivity activity) {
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
}
