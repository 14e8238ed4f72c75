/*
 * Stores each widget's height and keyguard flag in the CTWPreferences file, keyed by widget id.
 * The constructor assigns the static prefs, so it must run before save or any static read.
 */
package net.dalmevia.android.clockworktomato.widget;

import android.content.Context;
import android.content.SharedPreferences;

/** Subsystem for the widget */
public final class WidgetPrefs {
	private final Context context;
	
	static SharedPreferences prefs;
	public int height;
	public boolean locked;
	
	public WidgetPrefs(Context context) {
		this.context = context;
		WidgetPrefs.prefs = this.context.getSharedPreferences("CTWPreferences",Context.MODE_PRIVATE);
	}
	public static void save(int widgetId, int widgetHeight, boolean atKeyguard) {
		SharedPreferences.Editor ed = WidgetPrefs.prefs.edit();
		// Stored_ marks the id as saved; configFor checks it before trusting the other two keys.
		ed.putBoolean("Stored_" + widgetId, true);
		ed.putInt("Width_" + widgetId, widgetHeight);
		ed.putBoolean("IsLock_" + widgetId, atKeyguard);
		ed.commit();
	}
}
