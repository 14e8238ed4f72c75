package net.dalmevia.android.clockworktomato.backup;

import android.content.Context;

import java.util.ArrayList;

import net.dalmevia.android.clockworktomato.AppData;
import net.dalmevia.android.clockworktomato.db.StatsTable;
import net.dalmevia.android.clockworktomato.db.TimerRecord;
import net.dalmevia.android.clockworktomato.profiles.ProfileManager;
import net.dalmevia.android.libs.logging.Logger2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JsonBackup {

    /**
     * Returns -1 when the key is missing or is not an int.
     */
    public static int getPreferencesVersion(JSONObject json) {
        int value = -1;
        try {
            value = json.getInt("preferences_version");
        } catch (JSONException e) {
            Logger2.error(e, "ERROR getting preferences_version from JSON object");
        }
        return value;
    }

    /**
     * @param outputJson
     * @param startDateInclusive timestamp
     * @param endDateExclusive timestamp
     * @return the number of logs that were put, or -1 if something went wrong
     */
    public static int putLogItems(JSONObject outputJson, long startDateInclusive, long endDateExclusive) {
        int size;
        try {
            JSONArray arr = StatsTable.toJson(startDateInclusive, endDateExclusive);
            size = arr.length();
            outputJson.put("logItems", arr);
        } catch (JSONException e) {
            Logger2.error(e, "ERROR putting Stats array into JSON object");
            size = -1;
        }
        return size;
    }

    /**
     *
     * @param outputJson the destination object
     * @param context Context
     * @return true if profiles were added to the JSON object
     */
    public static boolean putProfiles(JSONObject outputJson, Context context, boolean readFriendlyNames) {
        boolean res;
        try {
            //put the profiles
            outputJson.put("profileItems", ProfileManager.exportProfilesToJson(context, readFriendlyNames));
            // The result is ignored, so true is returned even if the version could not be put.
            putPreferencesVersion(outputJson);
            res = true;
        } catch (JSONException e) {
            Logger2.error(e, "ERROR putting profiles into JSON object");
            res = false;
        }
        return res;
    }

    /**
     * Reads the Stats items
     */
    public static ArrayList<TimerRecord> parseLogItems(JSONObject json) {
        ArrayList<TimerRecord> arr;
        try {
            arr = StatsTable.fromJson(json.getJSONArray("logItems"));
        } catch (JSONException e) {
            // Returns null rather than an empty list when "logItems" is missing or unreadable, so
            // callers must check for null.
            Logger2.warn(e, "Error:");
            arr = null;
        }
        return arr;
    }


    /**
     * Restores the profiles and the preferences version from the given JSON object.
     *
     * @param json the source JSON object
     * @return true if successful
     */
    public static boolean restoreFromJson(JSONObject json, Context context, boolean readFriendlyNames) {
        boolean res = false;
        try {
            // Profiles are imported before the version is read. A missing "profileItems" stores
            // nothing and returns false.
            ProfileManager.importProfilesFromJson(json.getJSONArray("profileItems"), context, readFriendlyNames);
            // A missing version gives -1, and that -1 is still stored.
            int pref_version = getPreferencesVersion(json);
            // commit() writes synchronously, so the version is saved before true is returned.
            AppData.getPreferences().edit().putInt("preferences_version", pref_version).commit();
            res = true;

        } catch (JSONException e) {
            // do nuthin'
        }
        return res;
    }

    //----------------------------------------------------------------------------------------------
    // PRIVATE UTILS

    /*
     * Puts the current version of Preferences into the given JSON object
     */
    private static boolean putPreferencesVersion(JSONObject outputJson) {
        boolean res;
        try {
            // restoreFromJson stores whatever number is written here as "preferences_version".
            outputJson.put("preferences_version", 25);
            res = true;
        } catch (JSONException e) {
            Logger2.error(e, "ERROR putting Preferences VERSION into JSON object");
            res = false;
        }
        return res;
    }
}
