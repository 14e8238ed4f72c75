/*
 * Reads a stored sync date as a long from the private localtasklistsync preferences, returning 0
 * when absent.
 */
package net.dalmevia.android.clockworktomato.upgrade;

import android.content.Context;
import android.content.SharedPreferences;

public final class TaskListSyncPrefs {

    public static long getSyncDate(Context c, String key) {
        SharedPreferences remoteSP = c.getSharedPreferences("localtasklistsync",
                Context.MODE_PRIVATE);
        return remoteSP.getLong(key, 0L);
    }

}
