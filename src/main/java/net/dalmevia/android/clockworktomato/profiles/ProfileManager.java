package net.dalmevia.android.clockworktomato.profiles;

import android.content.Context;
import android.content.SharedPreferences;

import net.dalmevia.android.clockworktomato.AppData;
import net.dalmevia.android.clockworktomato.R;
import net.dalmevia.android.clockworktomato.profiles.ProfilePrefs.IntPref;
import net.dalmevia.android.clockworktomato.profiles.ProfilePrefs.StringPref;
import net.dalmevia.android.libs.logging.Logger2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The profiles: each one is a SharedPreferences file named after the profile. Index 0 is not a
 * selectable profile; 1 to 5 are the predefined ones, 1 being the default profile.
 */
public final class ProfileManager {

    public static final String[] profileNames = {
            "CwtProfile0", "CwtProfile1", "CwtProfile2", "CwtProfile3", "CwtProfile4", "CwtProfile5"
    };

    public static final String defaultProfileName = profileNames[1];

    public static SharedPreferences getProfilePreferences(String profileName) {
        return AppData.getAppContext().getSharedPreferences(profileName, Context.MODE_PRIVATE);
    }

    public static SharedPreferences getProfilePreferences(int index) {
        return getProfilePreferences(profileNames[index]);
    }

    /**
     * Gives predefined defaults to the profiles 1 to 5 whose preferences are still empty. The
     * profile loaded in ProfilePrefs is kept.
     */
    public static void initNewProfiles() {
        Logger2.debugIndented(1, "initNewProfiles()");
        SharedPreferences keep = ProfilePrefs.getPrefs();
        for (int i = 1; i < profileNames.length; i++) {
            SharedPreferences sp = getProfilePreferences(i);
            if (sp.getAll().isEmpty()) {
                Logger2.debug("init profile %s", profileNames[i]);
                ProfilePrefs.setPrefs(sp);
                ProfilePrefs.resetAll();
                Defaults.applyPredefinedDefaults(i);
                ProfilePrefs.saveAll();
            }
        }
        ProfilePrefs.setPrefs(keep);
        if (keep != null) ProfilePrefs.loadAll();
        Logger2.outdent();
    }

    /** The profiles 1 to 5 as JSON objects, sound paths given by title when readFriendlyNames. */
    public static JSONArray exportProfilesToJson(Context context, boolean readFriendlyNames)
            throws JSONException {
        Logger2.debugIndented(1, "exportProfilesToJson()");
        SharedPreferences keep = ProfilePrefs.getPrefs();
        JSONArray jprofiles = new JSONArray();
        try {
            for (int i = 1; i < profileNames.length; i++) {
                ProfilePrefs.setPrefs(getProfilePreferences(i));
                ProfilePrefs.loadAll();
                jprofiles.put(ProfilePrefs.toJSON(profileNames[i], context, readFriendlyNames));
            }
        } finally {
            ProfilePrefs.setPrefs(keep);
            if (keep != null) ProfilePrefs.loadAll();
            Logger2.outdent();
        }
        return jprofiles;
    }

    /** Writes each profile of the array into the preferences of the profile of that name. */
    public static void importProfilesFromJson(JSONArray jprofiles, Context context,
            boolean readFriendlyNames) throws JSONException {
        Logger2.debugIndented(1, "importProfilesFromJson()");
        try {
            for (int i = 0; i < jprofiles.length(); i++) {
                JSONObject jprofile = jprofiles.getJSONObject(i);
                SharedPreferences.Editor pedit =
                        getProfilePreferences(ProfilePrefs.getProfileName(jprofile)).edit();
                ProfilePrefs.fromJSON(pedit, jprofile, context, readFriendlyNames);
                ProfilePrefs.commit2(pedit);
            }
        } finally {
            Logger2.outdent();
        }
        // the active profile may have changed
        if (ProfilePrefs.getPrefs() != null) ProfilePrefs.loadAll();
    }

    /** A snapshot of every profile, in the order of profileNames. */
    public static ProfileConfig[] buildProfileConfigs() {
        ProfileConfig[] configs = new ProfileConfig[profileNames.length];
        for (int i = 0; i < profileNames.length; i++) {
            configs[i] = new ProfileConfig(profileNames[i], getProfilePreferences(i));
        }
        // loading the sounds of each profile replaced those of the active one
        if (ProfilePrefs.getPrefs() != null) StringPref.loadAll(ProfilePrefs.getPrefs());
        return configs;
    }

    /** Read-only view of one profile's settings, as shown by the profile list. */
    public static final class ProfileConfig {
        public final String profileName;
        public final int iconResId, colorWall, colorClockLeft, colorClockRight;
        public final int lengthPomodoro, lengthBreak, lengthLongBreak, tictacPercent;
        public final int endActionPomodoro, endActionBreak, endActionLongBreak;
        public final boolean hasPreEndSoundPomodoro, hasPreEndSoundBreak, hasPreEndSoundLongBreak;
        public final boolean hasEndSoundPomodoro, hasEndSoundBreak, hasEndSoundLongBreak;

        ProfileConfig(String profileName, SharedPreferences sp) {
            this.profileName = profileName;
            iconResId = IntPref.mProfileIconResId.readValue(sp);
            colorWall = IntPref.mColorWall.readValue(sp);
            colorClockLeft = IntPref.mColorClockLeft.readValue(sp);
            colorClockRight = IntPref.mColorClockRight.readValue(sp);
            lengthPomodoro = IntPref.mLengthPomodoro.readValue(sp);
            lengthBreak = IntPref.mLengthBreak.readValue(sp);
            lengthLongBreak = IntPref.mLengthLongBreak.readValue(sp);
            tictacPercent = IntPref.mTictacPercent.readValue(sp);
            endActionPomodoro = IntPref.mTimerEndActionPomodoro.readValue(sp);
            endActionBreak = IntPref.mTimerEndActionBreak.readValue(sp);
            endActionLongBreak = IntPref.mTimerEndActionLBreak.readValue(sp);
            // an empty path is the silent choice of the ringtone picker
            hasPreEndSoundPomodoro = StringPref.mSoundPomodoroPreEndPath.load(sp).length() > 0;
            hasPreEndSoundBreak = StringPref.mSoundBreakPreEndPath.load(sp).length() > 0;
            hasPreEndSoundLongBreak = StringPref.mSoundLBreakPreEndPath.load(sp).length() > 0;
            hasEndSoundPomodoro = StringPref.mSoundPomodoroEndPath.load(sp).length() > 0;
            hasEndSoundBreak = StringPref.mSoundBreakEndPath.load(sp).length() > 0;
            hasEndSoundLongBreak = StringPref.mSoundLBreakEndPath.load(sp).length() > 0;
        }
    }

    /** The settings that make the predefined profiles differ from the plain defaults. */
    public static final class Defaults {

        /** Sets, in memory, the predefined values of profile profileIndex (1 to 5). */
        public static void applyPredefinedDefaults(int profileIndex) {
            Logger2.debug("applyPredefinedDefaults(%d)", profileIndex);
            switch (profileIndex) {
                case 1: // classic pomodoro: the plain defaults
                    IntPref.mProfileIconResId.setValue(R.drawable.ic_pref_book);
                    break;
                case 2: // long focus
                    IntPref.mProfileIconResId.setValue(R.drawable.ic_pref_write);
                    IntPref.mLengthPomodoro.setValue(50 * 60);
                    IntPref.mLengthBreak.setValue(10 * 60);
                    IntPref.mLengthLongBreak.setValue(30 * 60);
                    IntPref.mColorWall.setValue(0xFF1A237E);
                    break;
                case 3: // sport
                    IntPref.mProfileIconResId.setValue(R.drawable.ic_pref_running);
                    IntPref.mLengthPomodoro.setValue(10 * 60);
                    IntPref.mLengthBreak.setValue(2 * 60);
                    IntPref.mLengthLongBreak.setValue(5 * 60);
                    IntPref.mColorWall.setValue(0xFF1B5E20);
                    break;
                case 4: // home
                    IntPref.mProfileIconResId.setValue(R.drawable.ic_pref_home);
                    IntPref.mLengthPomodoro.setValue(15 * 60);
                    IntPref.mLengthBreak.setValue(5 * 60);
                    IntPref.mColorWall.setValue(0xFF4E342E);
                    break;
                case 5: // short tasks, stopping at the end of each timer
                    IntPref.mProfileIconResId.setValue(R.drawable.ic_pref_lightbulb);
                    IntPref.mLengthPomodoro.setValue(5 * 60);
                    IntPref.mTimerEndActionPomodoro.setValue(0);
                    IntPref.mTimerEndActionBreak.setValue(0);
                    IntPref.mTimerEndActionLBreak.setValue(0);
                    IntPref.mColorWall.setValue(0xFF880E4F);
                    break;
                default:
                    break;
            }
        }
    }
}
