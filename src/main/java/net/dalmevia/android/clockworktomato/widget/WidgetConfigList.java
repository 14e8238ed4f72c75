package net.dalmevia.android.clockworktomato.widget;

import android.content.Context;

import java.util.ArrayList;

/** Container subclass to keep defaults or configuration data for separate instances */
public final class WidgetConfigList extends ArrayList<WidgetConfig> {
    private WidgetPrefs store;

    /**
     * Values are reset rather than removed. "Stored_" false makes configFor treat the id as new.
     */
    public static void clearStored(WidgetConfig config) {
		int id = config.appWidgetId;
		WidgetPrefs.prefs.edit()
                .putBoolean("Stored_" + id, false)
                .putInt("Width_" + id, 0)
                .putBoolean("IsLock_" + id, false)
                .commit();
	}

    /** Returns the configuration for the widget id, loading or creating it when missing */
    public final WidgetConfig configFor(Context context, int appWidgetId) {		
		// Creating the store also initialises the static prefs used below.
		if (store == null) {
			store = new WidgetPrefs(context);
		}
		WidgetConfig seen = null;
		// If ids repeat, the last match wins.
		for (WidgetConfig item : this) {
			if (item.appWidgetId == appWidgetId) {
				seen = item;
			}
		}
		if (seen == null) {
			// new instance or list been cleared, try loading from disk to check
			boolean wasStored = WidgetPrefs.prefs.getBoolean("Stored_" + appWidgetId, false);
			store.height = WidgetPrefs.prefs.getInt("Width_" + appWidgetId, 0);		// stored size
			store.locked = WidgetPrefs.prefs.getBoolean("IsLock_" + appWidgetId, false);
			// A stored entry is rebuilt from disk. Otherwise a default one is created and saved at
			// once. Either way the result is never null and is added to the list.
			if (wasStored) {
				seen = new WidgetConfig(appWidgetId, store.height, store.locked);
			} else {
				// stubs in memory and disk
				seen = new WidgetConfig(appWidgetId);
				WidgetPrefs.save(appWidgetId, seen.height, seen.locked);
			}
			// add to list
			add(seen);
		}
		return seen;
	}

    @Override
    public final boolean remove(Object object) {
        // Stored prefs are cleared before removal; only WidgetConfig objects may be passed, or the
        // cast throws.
        clearStored((WidgetConfig) object);
        WidgetConfig.reset();
        return super.remove(object);
    }
}
