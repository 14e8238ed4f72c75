/*
 * Keeps every profile setting in memory as constants of three enums (integer, boolean and string),
 * each with a storage key, the preferences-file version that introduced it, a default and a
 * current value, and moves those values between memory, a SharedPreferences file and JSON. One
 * static reference file, set by setPrefs or openPrefs, is what loadAll, saveAll and setAndSave
 * read and write; loadAll also writes defaults for keys newer than the file's stored version and
 * then stamps the file as version 25. Export builds an object with profileName, profileVersion and
 * one array per enum, while import writes into an Editor supplied by the caller and leaves the
 * in-memory values alone. Changes reach disk only when an Editor is committed, which commit2 does.
 */
package net.dalmevia.android.clockworktomato.profiles;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.media.RingtoneManager;
import android.os.Build;

import net.dalmevia.android.clockworktomato.AppData;
import net.dalmevia.android.clockworktomato.R;
import net.dalmevia.android.libs.NumberUtils;
import net.dalmevia.android.libs.logging.Logger2;
import net.dalmevia.android.libs.resources2.ResourceNames;
import net.dalmevia.android.utils.MediaHelper;
import net.dalmevia.android.utils.AndroidCompat.CompatBase;
import net.dalmevia.android.utils.AndroidCompat.DefaultCompatBase;
import net.dalmevia.android.utils.AndroidCompat.GingerbreadCompatBase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Contains all profile preferences, plus methods to load, save, copy and
 * export/import them as JSON.
 */
public final class ProfilePrefs {
    
    /**
     * Reference file shared by the static load, save and setAndSave paths; it stays null until
     * setPrefs or openPrefs runs, and the load and save paths call AppData.loadUserPreferences2()
     * when they find it null.
     */
    private static SharedPreferences prefs = null;
    /**
     * Chosen once at class load from the SDK level: GingerbreadCompatBase on Gingerbread or later,
     * DefaultCompatBase below it.
     */
    private static CompatBase storage = 
            Build.VERSION.SDK_INT>=Build.VERSION_CODES.GINGERBREAD ? new GingerbreadCompatBase() : new DefaultCompatBase();
    
    // P R E F E R E N C E S ------------------------------------------------------------------
    
    static final class PrefType {
        /**
         * Storage encodings for an integer preference: INT is written with putInt, STRING as its
         * decimal text, RESOURCE as the name of a drawable resource that is turned back into an id
         * on load.
         */
        public final static int 
                INT     = 1, 
                STRING  = 2,
                RESOURCE= 3;
        private final static int values[] = { INT, STRING, RESOURCE }; 
        
        /**
         * Returns a clone so callers cannot change the shared array of types.
         */
        public final static int[] getValues() { return values.clone(); } 
    }

    /** Integer preferences. Each is stored as an int, as a string, or as a drawable resource
     * name, depending on its type. <br>
     * <br>
     * Values are clamped to [minValue, maxValue] unless both bounds are equal.
     */
    public static enum IntPref {
        
        // General
        mProfileIconResId   ("mProfileIconResId",   14, R.drawable.ic_pref_book, PrefType.RESOURCE, 0, 0),      // profile selection icon
        
        // Times
        mLengthPomodoro     ("mLengthPomodoro",     2,  1500,  PrefType.INT,    3, 359999), // 25 min
        /**
         * Like the other length entries, clamped to 3..359999 on every set, save, put and load, so
         * a stored 1 reads back as 3 and 400000 as 359999.
         */
        mLengthBreak        ("mLengthBreak",        2,   300,  PrefType.INT,    3, 359999), // 5 min
        mLengthLongBreak    ("mLengthLongBreak",    2,   900,  PrefType.INT,    3, 359999), // 15 min
        mLengthExtended     ("mLengthExtended",     2,   180,  PrefType.INT,    3, 359999), // 3 min
        /**
         * Stored as text, so the file holds "4" rather than an int; values outside 1..15 are
         * clamped, so an imported 20 is written as "15".
         */
        mFrequencyLongBreak ("mFrequencyLongBreak", 2,     4,  PrefType.STRING, 1, 15),
        /**
         * Minimum and maximum are both 0, so this value is never clamped and any int is kept as
         * given.
         */
        mTimerEndActionPomodoro ("mTimerEndActionPom", 20, 1, PrefType.INT,     0, 0),
        mTimerEndActionBreak    ("mTimerEndActionBreak", 20, 1, PrefType.INT,   0, 0),
        mTimerEndActionLBreak   ("mTimerEndActionLBreak", 20, 1, PrefType.INT,  0, 0),
        /**
         * Percent kept as text and clamped to 0..100, so 150 is saved as "100".
         */
        mTictacPercent      ("mTictacPercent",      3,   0,   PrefType.STRING,  0, 100),
        mPreEndAlertLength  ("mPreEndAlertLength",  5,  60,   PrefType.INT,     3, 359999),
        
        // Colors
        mColorWall      ("mColorWall",          15, 0xFF3D3D3D, PrefType.INT,   0, 0),
        mColorClockLeft ("mColorClockLeft",     2,  0xFFFF9202, PrefType.INT,   0, 0),
        mColorClockRight("mColorClockRight",    2,  0xFFFF9202, PrefType.INT,   0, 0),
        mColorPomodoro  ("mColorPomodoro",      2,  0xFFFFF9A7, PrefType.INT,   0, 0),
        mColorBreak     ("mColorBreak",         2,  0xFF42BFB2, PrefType.INT,   0, 0),
        mColorLongBreak ("mColorLongBreak",     2,  0xFF0F9A8B, PrefType.INT,   0, 0),
        
        mColorClockHandHour     ("mColorClockHandHour",     18, 0xFFFFFFFF, PrefType.INT,   0, 0),
        mColorClockHandMinute   ("mColorClockHandMinute",   18, 0xFFFFFFFF, PrefType.INT,   0, 0),
        mColorClockHandSecond   ("mColorClockHandSecond",   18, 0xFFFFFFFF, PrefType.INT,   0, 0),
        mColorClockDialMark     ("mColorClockDialMark",     18, 0xFFFFFFFF, PrefType.INT,   0, 0),
        
        mColorWidgetPomodoro    ("mColorWidgetPomodoro", 20, 0xFFAFFD55, PrefType.INT,   0, 0),
        mColorWidgetBreak       ("mColorWidgetBreak",    20, 0xFF007A6D, PrefType.INT,   0, 0),
        mColorWidgetLongBreak   ("mColorWidgetLongBreak",20, 0xFF007A6D, PrefType.INT,   0, 0),
        
        /**
         * Clamped to 1..999 with the top of the range as default, so 0 is raised to 1.
         */
        mPhoneRoundRatio        ("mPhoneRoundRatio",    25,  999, PrefType.INT,     1, 999),
        mWidgetRoundRatio       ("mWidgetRoundRatio",   25,  999, PrefType.INT,     1, 999),
        mWatchRoundRatio        ("mWatchRoundRatio",    25,  999, PrefType.INT,     1, 999),
        /**
         * Clamped to 0..12, so a stored 13 loads as 12.
         */
        mPhoneGradRotation      ("mPhoneGradRotation",  26,    0, PrefType.INT,     0, 12),
        mWidgetGradRotation     ("mWidgetGradRotation", 26,    0, PrefType.INT,     0, 12),
        mWatchGradRotation      ("mWatchGradRotation",  26,    0, PrefType.INT,     0, 12),
        
        // Appwidget: 
        mWidgetMargin           ("mWidgetMargin",       6,   0, PrefType.STRING,     0, 50),
        mWidgetColorLeft        ("mWidgetColorLeft",    6, 0xFFF44336, PrefType.INT, 0, 0),
        mWidgetColorRight       ("mWidgetColorRight",   6, 0xFFF44336, PrefType.INT, 0, 0),
        mWidgetColorHandHour    ("mWidgetColorHandHour",    18, 0xFFFFFFFF, PrefType.INT,   0, 0),
        mWidgetColorHandMinute  ("mWidgetColorHandMinute",  18, 0xFFFFFFFF, PrefType.INT,   0, 0),
        mWidgetColorDialMark    ("mWidgetColorDialMark",    18, 0xFFFFFFFF, PrefType.INT,   0, 0),
        
        // Watch
        mColorWatchLeft     ("mColorWatchLeft",     20, 0xFFFF9202, PrefType.INT,   0, 0),
        mColorWatchRight    ("mColorWatchRight",    20, 0xFFFF9202, PrefType.INT,   0, 0),
        mColorWatchPomodoro ("mColorWatchPomodoro", 20, 0xFFFFF9A7, PrefType.INT,   0, 0),
        mColorWatchBreak    ("mColorWatchBreak",    20, 0xFF42BFB2, PrefType.INT,   0, 0),
        mColorWatchLongBreak("mColorWatchLongBreak",20, 0xFF0F9A8B, PrefType.INT,   0, 0),
        
        
        // Usage 
        mFirstDayOfWeek     ("mFirstDayOfWeek",     9,   2, PrefType.STRING,    1, 7),
        /**
         * Kept as text, clamped to 1..4, default 1.
         */
        mFirstHourOfDay     ("mFirstHourOfDay",     10,  1, PrefType.STRING,    1, 4),
        mColorSimpleLogs    ("mColorSimpleLogs",    15, 0xFFA8D324, PrefType.INT,   0, 0);

        
        private final String key; // key in the xml file
        /**
         * Compared with the file's stored version in saveIfNewer; when this number is larger the
         * key is treated as missing from the file and its default is written.
         */
        private final int sinceVersion; 
        /**
         * Value restored by resetAll and written for keys newer than the file.
         */
        private int defaultValue;
        /**
         * Public, so a direct assignment skips clamping; setValue applies it, and save clamps
         * again before writing.
         */
        public int value;
        private final int type; // one of PrefType options
        private final int minValue, maxValue; // equal if the value is not clamped

        /**
         * The current value starts at the default, so the enum holds usable values before any
         * load.
         */
        private IntPref(String key, int sinceVersion, int defaultValue, int type, 
                int minValue, int maxValue) {
            this.key = key;
            this.sinceVersion = sinceVersion;
            this.defaultValue = defaultValue;
            this.value = defaultValue;
            this.type = type;
            this.minValue = minValue;
            this.maxValue = maxValue;
        }
        
        /**
         * Changes memory only; persisting needs save through saveAll or setAndSave. With
         * mLengthPomodoro, setValue(1) stores 3 because 3 != 359999 turns clamping on.
         */
        public final void setValue(int val) {
            if (minValue != maxValue) val = NumberUtils.clamp(minValue, val, maxValue);
            this.value = val;
        }
        
        /**
         * Linear search over all constants that returns the first matching key, or null for an
         * unknown one; the JSON import relies on that null to skip keys it does not know.
         */
        public static IntPref byKey(String k) {
            IntPref p = null;
            for (IntPref ip: IntPref.values()) if (ip.key.equals(k)) {
                p = ip;
                break;
            }
            return p;
        }
        
        /**
         * Maps a position in values() to its constant and returns null outside the range; the
         * loops in this enum only pass 0..length-1.
         */
        private static IntPref byIndex(int pIndex) {
            IntPref pref = null;
            if (pIndex>=0 && pIndex<IntPref.values().length) {
                pref = IntPref.values()[pIndex];
            }
            return pref;
        }
        
        /**
         * Restores defaults in memory only; nothing is written until a save.
         */
        public static void resetAll() {
            for (int pIndex=0; pIndex<IntPref.values().length; pIndex++) {
                IntPref pint = byIndex(pIndex);
                pint.value = pint.defaultValue;
            }
        }
        
        /**
         * Upgrade step: for a file at version 9, mFirstHourOfDay (since 10) is reset to its
         * default in both memory and the editor, while mFirstDayOfWeek (since 9) keeps what load
         * read. The caller must commit the editor.
         */
        public static void saveIfNewer(int fileVersion, SharedPreferences.Editor pedit) {
            for (int pIndex=0; pIndex<IntPref.values().length; pIndex++) {
                IntPref pint = byIndex(pIndex);
                if (pint.sinceVersion>fileVersion) {
                    pint.value = pint.defaultValue;
                    pint.save(pedit);
                }
            }
        }
        
        /**
         * Writes each constant through save, which also clamps the in-memory value before writing.
         */
        public static void saveAll(SharedPreferences.Editor pedit) {
            for (int pIndex=0; pIndex<IntPref.values().length; pIndex++) {
                byIndex(pIndex).save(pedit);
            }
        }
        
        /**
         * Imports an array of {key, value} objects into the editor without touching in-memory
         * values. A JSONException on one entry is logged and the loop moves to the next, so one
         * bad entry does not drop the rest. Values go through putValue, so they are clamped and
         * encoded by type.
         */
        public static void fromJSON(SharedPreferences.Editor pedit, JSONArray jprefs) {
            Context ctx = AppData.getAppContext();
            for (int i = 0, len = jprefs.length(); i < len; i++) {
                try {
                    JSONObject jpref = (JSONObject) jprefs.get(i);
                    String pKey = jpref.getString("key");
                    IntPref pref = byKey(pKey);
                    if (pref != null) {
                        // Resource prefs are exported as names, so the name is looked up as a
                        // drawable id in this package; if reading or looking it up throws, the
                        // default id is kept.
                        if (pref.type == PrefType.RESOURCE) {
                            int resId = pref.defaultValue;
                            try {
                                String value = (String) jpref.get("value");
                                resId = ctx.getResources().getIdentifier(
                                        value, "drawable", ctx.getPackageName());
                            } catch (Exception e) {
                                // leave default value as is
                            }
                            // putValue turns the id back into a name, so the editor ends up
                            // holding a resource name, not a number.
                            pref.putValue(pedit, resId);
                        } else {
                            pref.putValue(pedit, jpref.getInt("value"));
                        }
                    } else {
                        // Keys with no matching constant are logged and skipped, so a file with
                        // extra or retired keys still imports.
                        Logger2.warn("pInt.fromJSON(), skipping key %s", pKey);
                    }
                } catch (JSONException e) { Logger2.warn(e, "pInt.fromJSON()"); }
            }
        }
        
        /**
         * Replaces each in-memory value with what load reads from the given file, defaults
         * included for absent keys.
         */
        public static void loadAll(SharedPreferences pload) {
            for (int pIndex=0; pIndex<IntPref.values().length; pIndex++) {
                byIndex(pIndex).load(pload);
            }
        }
        
        /**
         * Goes through readValue and putValue, so values are clamped and resource names resolved
         * and re-encoded on the way, and the in-memory values stay as they were.
         */
        public static void copyAll(SharedPreferences psrc, SharedPreferences.Editor pdst) {
            for (IntPref pint: IntPref.values()) {
                pint.putValue(pdst, pint.readValue(psrc));
            }
        }
            
        /**
         * Exports the in-memory values, not the file; a resource is written as its name rather
         * than its numeric id, and fromJSON turns that name back into an id with getIdentifier.
         */
        public static JSONArray toJsonArray() throws JSONException {
            JSONArray jprefs = new JSONArray();
            for (int i = 0, len = values().length; i < len; i++) {
                IntPref pref = byIndex(i);
                JSONObject jpref = new JSONObject();
                jpref.put("key", pref.key);
                if (pref.type == PrefType.RESOURCE) {
                    String resname = ResourceNames.getResourceName(
                            AppData.getAppContext().getResources(), pref.value);
                    jpref.put("value", resname);
                } else {
                    jpref.put("value", pref.value);
                }
                jprefs.put(jpref);
            }
            return jprefs;
        }
        
        /**
         * Clamps and encodes a given value into the editor without changing this constant's
         * in-memory value; for mFrequencyLongBreak, putValue(pedit, 20) writes the string "15".
         */
        public final void putValue(SharedPreferences.Editor pedit, int val) {
            if (minValue!=maxValue) {
                val = NumberUtils.clamp(minValue, val, maxValue);
            }
            switch (type) {
            case PrefType.INT: 
                pedit.putInt(key, val);
                break;
            case PrefType.STRING:
                pedit.putString(key, String.valueOf(val));
                break;
            case PrefType.RESOURCE:
                Resources res = AppData.getAppContext().getResources();
                String resName = ResourceNames.getResourceName(res, val);
                pedit.putString(key, resName);
                break;
            }
        }
        
        /**
         * Same encoding as putValue, but the clamp is applied to the in-memory value itself first,
         * so memory and file agree after the write.
         */
        private void save(SharedPreferences.Editor pedit) {
            if (minValue!=maxValue) {
                value = NumberUtils.clamp(minValue, value, maxValue);
            }
            switch (type) {
            case PrefType.INT: 
                pedit.putInt(key, value);
                break;
            case PrefType.STRING:
                pedit.putString(key, String.valueOf(value));
                break;
            case PrefType.RESOURCE:
                Resources res = AppData.getAppContext().getResources();
                String resName = ResourceNames.getResourceName(res, value);
                pedit.putString(key, resName);
                break;
            }
        }
        
        /**
         * Reads by type with the default as fallback and stores the clamped result in value. A
         * STRING entry is parsed with parseIntSafe, so a stored "0" for mFrequencyLongBreak ends
         * as 1 after the clamp.
         */
        public final int load(SharedPreferences pload) {
            if (pload==null) AppData.loadUserPreferences2();
            switch (type) {
            case PrefType.INT: 
                value = pload.getInt(key, defaultValue);
                break;
            case PrefType.STRING:
                String sDefVal = String.valueOf(defaultValue);
                value = NumberUtils.parseIntSafe(pload.getString(key, sDefVal));
                break;
            // The default resource's name is the fallback when the key is absent, then the name is
            // resolved to an id in this package's drawables.
            case PrefType.RESOURCE:
                // if not found, keep value at default resource.
                Context ctx = AppData.getAppContext();
                String resName = ResourceNames.getResourceName(ctx.getResources(), defaultValue);
                resName = pload.getString(key, resName);
                // A stored name equal to this text is treated as no name, and the default
                // resource's name is used instead.
                String noName = "(resource not found)";
                if (resName.equals(noName)) {
                    resName = ResourceNames.getResourceName(ctx.getResources(), defaultValue);
                }
                value = ctx.getResources().getIdentifier(
                        resName, "drawable", ctx.getPackageName());
                    
                break;
            }
            // Clamping comes after decoding, so it covers values from every encoding.
            if (minValue!=maxValue) value = NumberUtils.clamp(minValue, value, maxValue);
            return value;
        }
        
        /**
         * Clamps into memory, then writes and commits only this key to the reference file at once;
         * the reference file must already be set, because getCurrentPrefs is used as is.
         */
        public final void setAndSave(int val) {
            setValue(val);
            SharedPreferences.Editor pedit = ProfilePrefs.getCurrentPrefs().edit();
            save(pedit);
            ProfilePrefs.commit2(pedit);
        }
        
        /**
         * Same decoding and clamping as load, but the result is returned and value stays as it
         * was, which lets copyAll move data between files without changing memory.
         */
        public final int readValue(SharedPreferences pload) {
            int val = 0;
            switch (type) {
            case PrefType.INT: 
                val = pload.getInt(key, defaultValue);
                break;
            case PrefType.STRING:
                String sDefVal = String.valueOf(defaultValue);
                val = NumberUtils.parseIntSafe(pload.getString(key, sDefVal));
                break;
            case PrefType.RESOURCE:
                // if not found, keep value at default resource.
                Context ctx = AppData.getAppContext();
                String resName = ResourceNames.getResourceName(ctx.getResources(), defaultValue);
                resName = pload.getString(key, resName);
                String noName = "(resource not found)";
                if (resName.equals(noName)) {
                    resName = ResourceNames.getResourceName(ctx.getResources(), defaultValue);
                }
                val = ctx.getResources().getIdentifier(
                        resName, "drawable", ctx.getPackageName());
                    
                break;
            }
            if (minValue!=maxValue) val = NumberUtils.clamp(minValue, val, maxValue);
            return val;
        }
    }
   
    
    /**
     * Boolean settings, stored with putBoolean under their key. Each constant holds the key, the
     * preferences version that introduced it, a default, and the current value in memory.
     */
    public static enum BoolPref {
        mRoundTimerEnd  ("mRoundTimerEnd", 2,           false),
        mMuteManualStartSound ("mMuteManualStartSound", 20, false),
        
        mFlashBefore    ("mFlashBefore", 4,             true),
        mFlashExtended  ("mFlashExtended", 4,           false),
        
        mShowBigClock   ("mShowBigClock", 2,            false),
        mShowSecondHand ("mShowSecondHand", 10,         false),
        
        mShowCountdown  ("mShowCountdown", 2,           true),
        mShowNextTimer  ("mShowNextTimer", 2,           true),
        
        // clock
        mClockShowFrame ("mClockShowFrame", 6,          true),
        mClockShowReflect("mClockShowReflect",6,        false),
        mClockShowShadows("mClockShowShadows",11,       true),
        mClockShow1mn   ("mClockShow1mn", 6,            false),
        mClockShow5mn   ("mClockShow5mn", 6,            false),
        mClockShow15mn  ("mClockShow15mn", 6,           false),
        mClockShowBuoys ("mClockShowBuoys", 9,          true),
        
        // widget
        mWidgetShowControls("mWidgetShowControls",7,    false),
        mWidgetShowFrame ("mWidgetShowFrame",6,         true),
        mWidgetShowReflect("mWidgetShowReflect",6,         false),
        mWidgetShowShadows("mWidgetShowShadows",11,     true),
        mWidgetShow1mn  ("mWidgetShow1mn", 6,           false),
        mWidgetShow5mn  ("mWidgetShow5mn", 6,           false),
        mWidgetShow15mn ("mWidgetShow15mn", 6,          false),
        mWidgetShowBuoys("mWidgetShowBuoys",9,          false),
        
        // watch face
        mWatchShowControls ("mWatchShowControls", 26,   false),
        mWatchShowFrame ("mWatchShowFrame", 26,         true),
        mWatchShowReflect("mWatchShowReflect", 26,      false),
        mWatchShowShadows("mWatchShowShadows", 26,      true),
        mWatchShow1mn   ("mWatchShow1mn", 26,           false),
        mWatchShow5mn   ("mWatchShow5mn", 26,           false),
        mWatchShow15mn  ("mWatchShow15mn", 26,          false),
        mWatchShowBuoys ("mWatchShowBuoys", 26,         false),
        mWatchShowSecondHand ("mWatchShowSecondHand", 26, false),
        mWatchShowCountdown("mWatchShowCountdown", 26,  true),
        mWatchShowNextTimer("mWatchShowNextTimer", 26,  true),
        
        
        // usage
        mRecordLogs     ("mRecordLogs", 10,             true),
        mRecordUnfinishedPomodoros("mRecordUnfinishedPomodoros", 9, true),
        
        // external tools
        mTaskerUse      ("mTaskerUse", 10,              false),
        
        // other
        mScreenWakelock ("mScreenWakelock", 2,          true),
        mScreenDimmer   ("mScreenDimmer", 2,            true),
        mWakeupLocked   ("mWakeupLocked", 6,            false),
        mBypassLockscreen("mBypassLockscreen", 25, false),
        
        mHideNotifications   ("mHideNotifications",9, true),
        mHideControls   ("mHideControls", 2,            true),
        mAlternateSoundPlayer("mAlternateSoundPlayer", 25, false),
        mMediaChannel("mMediaChannel", 9, false),
        
        mNoVibration  ("mNoVibration", 2,              true),
        mNoLed        ("mNoLed", 8,                    false),
        mPreEndVibrationPhone ("mPreEndVibrationPhone", 25, false),
        mEndVibrationPhone ("mEndVibrationPhone", 25,   true),
        mPreEndVibrationWatch("mPreEndVibrationWatch", 25, false),
        mEndVibrationWatch ("mEndVibrationWatch", 25,   true),
        mLed("mLed", 25, false),
        
        mWidgetTweakSize("mWidgetTweakSize", 6,         false),
        mWidgetTweakFile("mWidgetTweakFile", 6,         false),
        
        mForceEnglish("mForceEnglish",9,                false),
        mAirplaneMode("mAirplaneMode", 7,               false),
        
        mLongClicksVibrate("mLongClicksVibrate", 23, true),
        mColorizeNavigationBar("mColorizeNavigationBar", 21, true),
        mTasklistCRLF("mTasklistCRLF", 23, true),
        
        mTodoAddCompletionDate("mTodoAddCompletionDate", 20, false),
        mTodoAddCreationDate("mTodoAddCreationDate", 20, false);
        
        /**
         * Package-visible, unlike the key of the integer enum; the static copy and import methods
         * here match on it.
         */
        final String key; // key in the xml file
        
        private final int sinceVersion; // preferences version that introduced the key
        /**
         * Restored by resetAll and written by saveIfNewer for keys newer than the file.
         */
        boolean defaultValue;
        /**
         * Public and read directly by callers; load and resetAll overwrite it.
         */
        public boolean value;

        private BoolPref (String key, int sinceVersion, boolean defaultValue) {
            this.key = key;
            this.sinceVersion = sinceVersion;
            this.defaultValue = defaultValue;
            this.value = defaultValue;
        }
        
        /**
         * Linear search returning the first constant with this key, or null, which fromJSON takes
         * as a key to skip.
         */
        public static BoolPref byKey(String key) {
            BoolPref bpref = null;
            for (BoolPref pBool: BoolPref.values()) {
                if (pBool.key.equals(key)) {
                    bpref = pBool;
                    break;
                }
            }
            return bpref;
        }
        
        /**
         * Position in values() to constant, null outside the range.
         */
        private static BoolPref byIndex(int pIndex) {
            BoolPref pBool = null;
            if (pIndex>=0 && pIndex<BoolPref.values().length) {
                pBool = BoolPref.values()[pIndex];
            }
            return pBool;
        }
        
        /**
         * Imports {key, value} entries into the editor only; a JSONException on one entry is
         * logged and the loop continues, and unknown keys are logged and skipped.
         */
        public static void fromJSON(SharedPreferences.Editor pedit, JSONArray jprefs) {
            for (int i = 0, len = jprefs.length(); i < len; i++) {
                try {
                    JSONObject jpref = (JSONObject) jprefs.get(i);
                    String pKey = jpref.getString("key");
                    BoolPref pref = byKey(pKey);
                    if (pref != null) {
                        pref.putValue(pedit, jpref.getBoolean("value"));
                    } else {
                        Logger2.warn("pBool.fromJSON(), skipping key %s", pKey);
                    }
                } catch (JSONException e) { Logger2.warn(e, "pBool.fromJSON()"); }
            }
        }
        
        /**
         * Restores defaults in memory only; nothing is written.
         */
        public static void resetAll() {
            for (int pIndex=0; pIndex<BoolPref.values().length; pIndex++) {
                BoolPref pBool = byIndex(pIndex);
                pBool.value = pBool.defaultValue;
            }
        }
        
        /**
         * With a file at version 24, mBypassLockscreen (since 25) and every mWatch entry (since
         * 26) are reset to their defaults and written, and older keys keep the values load read.
         * The caller commits.
         */
        public static void saveIfNewer(int fileVersion, SharedPreferences.Editor pedit) {
            for (int pIndex=0; pIndex<BoolPref.values().length; pIndex++) {
                BoolPref pBool = byIndex(pIndex);
                if (pBool.sinceVersion>fileVersion) {
                    pBool.value = pBool.defaultValue;
                    pBool.save(pedit);
                }
            }
        }
        
        /**
         * Writes every in-memory boolean to the editor; the caller commits.
         */
        public static void saveAll(SharedPreferences.Editor pedit) {
            for (int pIndex=0; pIndex<BoolPref.values().length; pIndex++) {
                byIndex(pIndex).save(pedit);
            }
        }
        
        /**
         * Overwrites each in-memory value from the given file, using the default for absent keys.
         */
        public static void loadAll(SharedPreferences pload) {
            for (int pIndex=0; pIndex<BoolPref.values().length; pIndex++) {
                byIndex(pIndex).load(pload);
            }
        }
        
        /**
         * Copies raw stored booleans, using the default for keys absent in the source, and leaves
         * memory alone.
         */
        public static void copyAll(SharedPreferences psrc, SharedPreferences.Editor pdst) {
            for (int pIndex=0; pIndex<BoolPref.values().length; pIndex++) {
                BoolPref pBool = byIndex(pIndex);
                pBool.putValue(pdst, psrc.getBoolean(pBool.key, pBool.defaultValue));
            }
        }

        /**
         * Exports the in-memory values, one {key, value} object per constant in declaration order.
         */
        public static JSONArray toJsonArray() throws JSONException {
            JSONArray jprefs = new JSONArray();
            for (int i = 0, len = values().length; i < len; i++) {
                BoolPref pref = byIndex(i);
                JSONObject jpref = new JSONObject();
                jpref.put("key", pref.key);
                jpref.put("value", pref.value);
                jprefs.put(jpref);
            }
            return jprefs;
        }
        
        public final void putValue(SharedPreferences.Editor pedit, boolean val) {
            pedit.putBoolean(key, val);
        }
        
        /**
         * Writes the current in-memory value; nothing is committed here.
         */
        public final void save(SharedPreferences.Editor pedit) {
            putValue(pedit, value);
        }
        
        /**
         * The value read, or the default when absent, becomes the in-memory value and is also
         * returned.
         */
        public final boolean load(SharedPreferences pload) {
            if (pload==null) AppData.loadUserPreferences2();
            value = pload.getBoolean(key, defaultValue);
            return value;
        }

        /** Same as load, but the result is returned instead of stored in value. */
        public final boolean readValue(SharedPreferences pload) {
            return pload.getBoolean(key, defaultValue);
        }
    }
    

    /**
     * String settings. The type decides whether getResolvedPath swaps the "(noDefault)" marker for
     * a global or system sound, and the six sound keys are converted between file paths and titles
     * on JSON export and import.
     */
    public static enum StringPref {
        // sounds
        mSoundPomodoroPreEndPath("mSoundPomodoroPreEndPath", 19, "(noDefault)", 1, ""),
        mSoundPomodoroEndPath("mSoundPomodoroEndPath", 19,  "(noDefault)", 2, ""),
        mSoundBreakPreEndPath("mSoundBreakPreEndPath", 19,  "(noDefault)", 1, ""),
        mSoundBreakEndPath("mSoundBreakEndPath", 19,        "(noDefault)", 2, ""),
        mSoundLBreakPreEndPath("mSoundLBreakPreEndPath", 20,"(noDefault)", 1, ""),
        mSoundLBreakEndPath("mSoundLBreakEndPath", 20,      "(noDefault)", 2, ""),

        // Tasker tasks
        mTaskerPomodoroStart("mTaskerPomodoroStart", 10,    "", 0, ""),
        mTaskerPomodoroExtend("mTaskerPomodoroExtend", 12,  "", 0, ""),
        mTaskerPomodoroEnd("mTaskerPomodoroEnd", 12,        "", 0, ""),
        mTaskerBreakStart("mTaskerBreakStart", 10,          "", 0, ""),
        mTaskerBreakExtend("mTaskerBreakExtend", 12,        "", 0, ""),
        mTaskerBreakEnd("mTaskerBreakEnd", 12,              "", 0, ""),
        mTaskerLongBreakStart("mTaskerLongBreakStart", 10,  "", 0, ""),
        mTaskerLongBreakExtend("mTaskerLongBreakExtend", 12,"", 0, ""),
        mTaskerLongBreakEnd("mTaskerLongBreakEnd", 12,      "", 0, ""),
        mTaskerSessionStart("mTaskerSessionStart", 12,      "", 0, ""),
        mTaskerSessionEnd("mTaskerSessionEnd", 10,          "", 0, ""),
        
        // task list
        mTasklistFilename("mTasklistFilename", 23,   "todo.txt", 0, ""),
        
        mOfftimeProfileName("mOfftimeProfileName", 24,      "", 0, "");
        
        private final String key; // key in xml file.
        private final int sinceVersion;
        private String defaultValue;
        public String value;
        private int type; // 0: plain string, 1: pre-end sound, 2: end sound
        /**
         * Public and reset to "" by load.
         */
        public String extra;
                
        private StringPref (String key, int sinceVersion, String defaultValue, int type, String extra) {
            this.key = key;
            this.sinceVersion = sinceVersion;
            this.defaultValue = defaultValue;
            this.value = defaultValue;
            this.type = type;
            this.extra = extra;
        }
        
        /**
         * Position in values() to constant, null outside the range.
         */
        private static StringPref byIndex(int pIndex) {
            StringPref pStr = null;
            if (pIndex>=0 && pIndex<StringPref.values().length) {
                pStr = StringPref.values()[pIndex];
            }
            return pStr;
        }
        
        /**
         * Restores defaults in memory only.
         */
        public static void resetAllValues() {
            for (int pIndex=0; pIndex<StringPref.values().length; pIndex++) {
                StringPref pStr = byIndex(pIndex);
                pStr.value = pStr.defaultValue;
            }
        }
        
        /**
         * Same upgrade rule as the other enums: keys whose sinceVersion exceeds the file version
         * get their default in memory and in the editor, so a file at version 18 receives
         * "(noDefault)" for all six sound keys.
         */
        public static void saveIfNewer(int fileVersion, SharedPreferences.Editor pedit) {
            for (int pIndex=0; pIndex<StringPref.values().length; pIndex++) {
                StringPref pStr = byIndex(pIndex);
                if (pStr.sinceVersion > fileVersion) {
                    pStr.value = pStr.defaultValue;
                    pStr.save(pedit);
                }
            }
        }
        
        /**
         * Writes the text unchanged; the path-to-title change happens only in the JSON methods.
         */
        private void putValue(SharedPreferences.Editor pedit, String val) {
            pedit.putString(key, val);
        }
        
        /**
         * Writes every in-memory string to the editor; the caller commits.
         */
        public static void saveAll(SharedPreferences.Editor pedit) {
            for (int pIndex=0; pIndex<StringPref.values().length; pIndex++) {
                byIndex(pIndex).save(pedit);
            }
        }
        
        /**
         * Overwrites each in-memory value from the given file and clears extra.
         */
        public static void loadAll(SharedPreferences pload) {
            for (int pIndex=0; pIndex<StringPref.values().length; pIndex++) {
                byIndex(pIndex).load(pload);
            }
        }
        
        /**
         * Copies stored strings as they are, sound paths included, with the default for absent
         * keys; memory is left alone.
         */
        public static void copyAll(SharedPreferences psrc, SharedPreferences.Editor pdst) {
            for (int pIndex=0; pIndex<StringPref.values().length; pIndex++) {
                StringPref pStr = byIndex(pIndex);
                pStr.putValue(pdst, psrc.getString(pStr.key, pStr.defaultValue));
            }
        }

        /**
         * Keys whose values are file paths; they match the six constants of type 1 and 2, and only
         * these are converted to titles and back.
         */
        final static String[] soundPathKeys = {"mSoundPomodoroPreEndPath", "mSoundPomodoroEndPath", 
                "mSoundBreakPreEndPath", "mSoundBreakEndPath", "mSoundLBreakPreEndPath",
                "mSoundLBreakEndPath"};
        
        // replaces sound file paths by titles;
        private JSONObject toJSON(Context ctx, boolean readFriendlyNames) throws JSONException {
            // Looks this key up among the sound keys; a match exports the media title given by
            // MediaHelper in place of the path, and any other key exports its value unchanged.
            JSONObject jobj = new JSONObject();
            int pIndex = -1;
            for (int i = 0, len = soundPathKeys.length; i < len; i++) {
                if (key.equals(soundPathKeys[i])) {
                    pIndex = i;
                    break;
                }
            }
            String pathValue = (pIndex==-1) ? value : 
                    MediaHelper.getTitleFromMediaPath(ctx, value, readFriendlyNames);
            jobj.put("key", key);
            jobj.put("value", pathValue);
            return jobj;
        }
        
        // turns the titles of the sound files back into paths.
        public static void fromJSON(SharedPreferences.Editor pedit, JSONArray jprefs, 
                Context ctx, boolean readFriendlyNames) {
            // For each entry the constant is found by a linear search on key; unknown keys are
            // logged and skipped, and a JSONException on one entry is logged without stopping the
            // loop.
            for (int i = 0, len = jprefs.length(); i < len; i++) {
                try {
                    JSONObject jpref = (JSONObject) jprefs.get(i);
                    String pKey = jpref.getString("key");
                    StringPref spref = null;
                    for (StringPref pe: StringPref.values()) {
                        if (pe.key.equals(pKey)) {
                            spref = pe;
                            break;
                        }
                    }
                    if (spref != null) {
                        String pathValue = jpref.getString("value");
                        // An empty value is written as empty, with no title lookup, even for sound
                        // keys.
                        if (pathValue.length()>0) {
                            int idx = -1;
                            for (int i2 = 0, len2 = soundPathKeys.length; i2 < len2; i2++) {
                                if (pKey.equals(soundPathKeys[i2])) {
                                    idx = i2;
                                    break;
                                }
                            }
                            // A sound title is turned back into a path; when no path is found the
                            // result is empty and the "(noDefault)" marker is written instead, so
                            // getResolvedPath falls back to a default sound.
                            if (idx!=-1) {
                                pathValue = MediaHelper.getMediaPathFromTitle(
                                        ctx, pathValue, readFriendlyNames);
                                if (pathValue.length()==0) 
                                    pathValue = "(noDefault)";
                            }
                        }
                        spref.putValue(pedit, pathValue);
                    } else {
                        Logger2.warn("pString.fromJSON(), skipping key %s", pKey);
                    }
                } catch (JSONException e) { Logger2.warn(e, "pString.fromJSON()"); }
            }
        }
        
        /**
         * Exports the in-memory values in declaration order, with sound paths replaced by titles.
         */
        public static JSONArray toJsonArray(Context ctx, boolean readFriendlyNames) 
                throws JSONException {
            JSONArray jprefs = new JSONArray();
            for (int i = 0, len = values().length; i < len; i++) {
                JSONObject jpref = values()[i].toJSON(ctx, readFriendlyNames);
                jprefs.put(jpref);
            }
            return jprefs;
        }

        // replaces "(noDefault)" by a default sound. 
        public final String getResolvedPath(Context ctx) {
            // A type 0 entry, or any entry not holding the marker, returns its own value.
            // Otherwise a type 1 entry asks GlobalSettings for the pre-end sound and a type 2
            // entry for the end sound; if that is also "(noDefault)", the system's default
            // notification ringtone URI is used. For example, mSoundBreakEndPath holding the
            // marker ends at GlobalSettings.getEndSoundPath().
            String s = "";
            if (type == 0 || !value.equals("(noDefault)")) {
                s = value;
            } else {
                if (type==1) s = GlobalSettings.getPreEndSoundPath();
                else if (type==2) s = GlobalSettings.getEndSoundPath();
                if (s.equals("(noDefault)")) {
                    s = RingtoneManager.getActualDefaultRingtoneUri(ctx, 
                            RingtoneManager.TYPE_NOTIFICATION).toString();
                }
            }
            return s;
        }
        
        /**
         * The stored string, or the default when absent, becomes the value, and extra is reset to
         * "".
         */
        public final String load(SharedPreferences pload) {
            if (pload==null) AppData.loadUserPreferences2();
            this.value = pload.getString(key, defaultValue);
            extra = "";
            return value;
        }
        
        /**
         * Writes the current in-memory string to the editor.
         */
        public final void save(SharedPreferences.Editor pedit) {
            putValue(pedit, this.value);
        }
    }
    
    

    
    /*
     * Provides access to storage apparatus.
     */
    public static SharedPreferences getPrefs() {
        // Returns the same reference as getCurrentPrefs; it is null until setPrefs or openPrefs
        // runs.
        return prefs;
    }
    
    public static int getPreferencesVersion(SharedPreferences currentPrefs) {
        // -1 when the version key is absent, so a new file counts as older than every preference
        // and the upgrade in loadAll writes all defaults into it.
        return currentPrefs.getInt("PREFERENCES_VERSION", -1);
    }
    
    // sets the version # in the editor.
    public static void setPreferencesVersion(Editor pEditor, int buildValue) {
        // Only puts the value into the editor; it reaches the file when the editor is committed.
        pEditor.putInt("PREFERENCES_VERSION", buildValue);
    }
    
    public static void commit2(Editor pEditor) {
        Logger2.debug("commit()");
        // commit() writes synchronously, so the calling thread waits for the file write.
        pEditor.commit();
    }

    
    

    
    // to identify a profile when restoring a backup file.
    public static String getProfileName(JSONObject jprofile) throws JSONException {
        // Throws JSONException when the object has no profileName entry.
        return jprofile.getString("profileName");
    }
    
    
    
    /**
     * The version comes from the reference file while the values come from memory, so they
     * describe the same profile only after loadAll, saveAll or saveAllFrom has synced the two.
     */
    public static JSONObject toJSON(String profileName, Context ctx, 
            boolean readFriendlyNames) throws JSONException {
        // Each debugIndented call is paired with the outdent call before the return.
        Logger2.debugIndented(1, "P.toJSON() " + profileName);
        JSONObject jprofile = new JSONObject();
        jprofile.put("profileName", profileName);
        jprofile.put("profileVersion", getPreferencesVersion(prefs));
        // export booleans, ints and strings
        jprofile.put("booleanSet", BoolPref.toJsonArray());
        jprofile.put("intSet", IntPref.toJsonArray());
        jprofile.put("stringSet", StringPref.toJsonArray(ctx, readFriendlyNames));
        Logger2.outdent();
        return jprofile;
    }

    
    /*
     * Writes the settings of the profile defined by the JSON object into the given editor.
     */
    public static void fromJSON(Editor pedit, JSONObject jprofile, 
            Context ctx, boolean readFriendlyNames) {
        Logger2.debugIndented(1, "P.fromJSON()");
        
        try {
            // The imported version is written into the editor, so a later loadAll on that file
            // upgrades from the exported version rather than from the current one.
            int upgVersion = jprofile.getInt("profileVersion");
            Logger2.debug("Extracting profile version: " + upgVersion); 
            setPreferencesVersion(pedit, upgVersion);
        } catch (JSONException e1) {
            // With no version in the JSON, the editor's version key is left untouched.
            Logger2.warn("Error reading profile version from JSON"); 
        }
            
        JSONArray valueArray = null;
        // Each array is read in its own try, so a missing or malformed array is logged and the
        // other two are still imported; nothing is committed here, which is left to the caller.
        try {
            valueArray = jprofile.getJSONArray("booleanSet");
            BoolPref.fromJSON(pedit, valueArray);
        } catch (JSONException e) { Logger2.warn("Error reading pBool from JSON"); }
        try {
            valueArray = jprofile.getJSONArray("intSet");
            IntPref.fromJSON(pedit, valueArray);
        } catch (JSONException e) { Logger2.warn("Error reading pInt from JSON"); }
        try {
            valueArray = jprofile.getJSONArray("stringSet");
            StringPref.fromJSON(pedit, valueArray, ctx, readFriendlyNames);
        } catch (JSONException e) { Logger2.warn("Error reading pString from JSON"); }
        

        Logger2.outdent();
    }


    /*
     * Sets the reference SharedPreferences object.
     */
    public static void setPrefs(SharedPreferences pload) {
        // Only swaps the reference; in-memory values keep what they held until loadAll or
        // saveAllFrom runs.
        prefs = pload;
    }
    
    // assumes src and dst are valid prefs objects
    public static void copyAllPrefs(SharedPreferences src, SharedPreferences dst) {
        // Raw copy of every known key plus the source's version number, in one commit. Integer
        // values go through readValue, so out-of-range numbers are clamped during the copy, and
        // in-memory values are not changed.
        Logger2.debug("copy_and_save_all()");
        Editor pedit = dst.edit();
        BoolPref.copyAll(src, pedit);
        IntPref.copyAll(src, pedit);
        StringPref.copyAll(src, pedit);
        setPreferencesVersion(pedit, getPreferencesVersion(src));
        commit2(pedit);
    }


    /*
     * Opens the SharedPreferences of the named profile and makes it the reference.
     */
    public static void openPrefs(String profileName) {
        // Switches the reference to the named profile's file without reading it, so loadAll must
        // follow before the in-memory values match that profile.
        prefs = ProfileManager.getProfilePreferences(profileName);
    }
    
    
    /*
     * Loads all values into memory from the reference prefs object, then upgrades
     * the file if its version is older than 25.
     */
    public static void loadAll() {
        Logger2.debug("load_all()");
        if (prefs==null) AppData.loadUserPreferences2();
        // Loading happens before the upgrade, so saveIfNewer can overwrite just the keys that are
        // too new for the file and leave the values just read for the rest.
        BoolPref.loadAll(prefs);
        IntPref.loadAll(prefs);
        StringPref.loadAll(prefs);

        SharedPreferences src = prefs; 
        // A missing version key gives -1, so every key counts as new and is written with its
        // default.
        int actualVersion = getPreferencesVersion(src);
        // With a file at version 23, every preference introduced in 24, 25 or 26 is reset to its
        // default in memory and in the file, and the file is then stamped 25; at 25 or above
        // nothing is rewritten.
        if (actualVersion < 25) {
            Logger2.info("check_version(), file version (%d) not up to date (%d)",
                    actualVersion, 25);
            Editor pedit = src.edit();
            BoolPref.saveIfNewer(actualVersion, pedit);
            IntPref.saveIfNewer(actualVersion, pedit);
            StringPref.saveIfNewer(actualVersion, pedit);
            setPreferencesVersion(pedit, 25);
            commit2(pedit);
        }
    }
    
    // saves its own internal prefs variable to disk;
    public static void saveAll() {
        // Writes every in-memory value to the reference file and stamps it version 25 in one
        // commit.
        Logger2.debug("save_all()");
        SharedPreferences src = prefs;
        Logger2.debug("save_all (prefs)");
        // The null branch reads prefs again after loadUserPreferences2, so it uses whatever
        // reference that call leaves behind.
        if (src==null) {
            AppData.loadUserPreferences2(); 
            src = prefs;
        }
        Editor pedit = src.edit();
        BoolPref.saveAll(pedit);
        IntPref.saveAll(pedit);
        StringPref.saveAll(pedit);
        setPreferencesVersion(pedit, 25);
        commit2(pedit);
    }
    
    // loads all values from the given prefs, then saves them to the reference prefs.
    public static void saveAllFrom(SharedPreferences psrc) {
        // Unlike copyAllPrefs, this replaces the in-memory values with those of the source and
        // writes them to the reference file stamped 25, not with the source's version.
        Logger2.debug("copyAllSourcePrefs()");
        BoolPref.loadAll(psrc);
        IntPref.loadAll(psrc);
        StringPref.loadAll(psrc);
        saveAll();
    }
    
    
    
    /**
     * Restores defaults in memory for all three enums; saveAll is needed to make the change
     * persist.
     */
    public static void resetAll() {
        Logger2.debug("reset_all()");
        BoolPref.resetAll();
        IntPref.resetAll();
        StringPref.resetAllValues();
    }

    
    /**
     * Same reference as getPrefs; setAndSave reads it and uses the result as is.
     */
    public static SharedPreferences getCurrentPrefs() {
        return prefs;
    }


}
