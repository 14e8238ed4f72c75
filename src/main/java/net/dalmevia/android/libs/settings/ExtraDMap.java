/*
 * Extends a Wearable DataMap with per-type default values that subclasses register in
 * define_defaults(), keyed by setting name. The constructor registers the defaults and can then
 * write them into the map and overlay values stored in the subclass's SharedPreferences.
 * saveConfig() writes back only the keys that have defaults, and the getters ending in 2 fall back
 * to the registered default when a key is absent. JSON round-trips go through Gson, after which
 * correctGson() retypes int, long and float entries that came back as doubles.
 */
package net.dalmevia.android.libs.settings;

import android.content.SharedPreferences;

import com.google.android.gms.wearable.DataMap;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.HashMap;

import net.dalmevia.android.libs.slogger.Logger;

/** Bundles the management of configuration (key/value) with typed default values,
 * persisted in SharedPreferences.
 */
public abstract class ExtraDMap extends DataMap {
    // Default values per type; transient so they are not serialized

    protected final transient HashMap<String, String> mStringDefaults = new HashMap<>();
    /**
     * A key counts as configuration only if it appears in one of these maps. loadConfig,
     * saveConfig and correctGson iterate over these maps and ignore every other key in the
     * DataMap.
     */
    protected final transient HashMap<String, Boolean> mBoolDefaults = new HashMap<>();
    protected final transient HashMap<String, Integer> mIntDefaults = new HashMap<>();
    protected final transient HashMap<String, Long> mLongDefaults = new HashMap<>();
    protected final transient HashMap<String, Float> mFloatDefaults = new HashMap<>();

    // inits defaults and apply them
    public ExtraDMap() {
        this(true);
    }

    /**
     * define_defaults() runs inside this constructor, before subclass field initializers, so a
     * subclass implementation can rely only on state set up here; getSharedPreferences() is also
     * reached during construction. With apply_defaults false, the map stays empty and the defaults
     * serve only the getters.
     */
    public ExtraDMap(boolean apply_defaults) {
        super();
        define_defaults();
        if (apply_defaults) {
            apply_defaults(); // this will put default values when creating a new dmap
            // Stored preference values override the defaults just written; if
            // getSharedPreferences() returns null, only the defaults remain.
            loadConfig();
        }
    }

    /**
     * Defines the default values, set during ExtraDMap initialization.
     */
    public abstract void define_defaults();

    /**
     * Writes every registered default into the map, overwriting any value already stored under the
     * same key.
     */
    public void apply_defaults() {
        for (String key : mStringDefaults.keySet()) {
            putString(key, mStringDefaults.get(key));
        }
        for (String key : mBoolDefaults.keySet()) {
            putBoolean(key, mBoolDefaults.get(key));
        }
        for (String key : mIntDefaults.keySet()) {
            putInt(key, mIntDefaults.get(key));
        }
        for (String key : mLongDefaults.keySet()) {
            putLong(key, mLongDefaults.get(key));
        }
        for (String key : mFloatDefaults.keySet()) {
            putFloat(key, mFloatDefaults.get(key));
        }

    }

    // merges another DataMap into this one
    public void merge(DataMap other) {
        super.putAll(other);
    }

    /**
     * All five typed getters share this pattern: when a default is registered, a missing key
     * returns that default; otherwise the DataMap's one-argument getter decides the result.
     */
    public String getString2(String key) {
        if (mStringDefaults.containsKey(key))
            return super.getString(key, mStringDefaults.get(key));
        else
            return super.getString(key);

    }

    public boolean getBoolean2(String key) {
        if (mBoolDefaults.containsKey(key))
            return super.getBoolean(key, mBoolDefaults.get(key));
        else
            return super.getBoolean(key);

    }

    public int getInt2(String key) {
        if (mIntDefaults.containsKey(key)) {
            // For example, with mIntDefaults holding "count" mapped to 5 and no "count" in the
            // map, getInt2("count") returns 5.
            return super.getInt(key, mIntDefaults.get(key));
        } else
            return super.getInt(key);

    }

    public long getLong2(String key) {
        if (mLongDefaults.containsKey(key))
            return super.getLong(key, mLongDefaults.get(key));
        else
            return super.getLong(key);

    }

    public float getFloat2(String key) {
        if (mFloatDefaults.containsKey(key))
            return super.getFloat(key, mFloatDefaults.get(key));
        else
            return super.getFloat(key);

    }


    // new dmap holding only a value associated to the key specified

    public static DataMap spawnValue(String key, String value) {
        // Builds a plain DataMap, not an ExtraDMap, so it carries no defaults; it is suited to
        // being passed to merge().
        DataMap dm = new DataMap();
        dm.putString(key, value);
        return dm;
    }

    public static DataMap spawnValue(String key, boolean value) {
        DataMap dm = new DataMap();
        dm.putBoolean(key, value);
        return dm;
    }

    public static DataMap spawnValue(String key, int value) {
        DataMap dm = new DataMap();
        dm.putInt(key, value);
        return dm;
    }

    public static DataMap spawnValue(String key, long value) {
        DataMap dm = new DataMap();
        dm.putLong(key, value);
        return dm;
    }

    public static DataMap spawnValue(String key, float value) {
        DataMap dm = new DataMap();
        dm.putFloat(key, value);
        return dm;
    }


    // Serialization
    public String toJson() {
        // An empty string comes back when Gson throws. Gson skips transient fields, so the default
        // maps are never written out.
        String json = "";
        try {
            Gson gson = new Gson();
            json = gson.toJson(this);
        } catch (Exception e) {
            Logger.w(e, "Could not convert to json %s", toString());
        }
        return json;
    }

    public static ExtraDMap fromJson(String json) {
        ExtraDMap obj = null;
        try {
            Gson gson = new Gson();
            // Any runtime exception, including Gson being unable to instantiate this abstract
            // class, gives null. A null or empty json also makes Gson return null.
            obj = gson.fromJson(json, ExtraDMap.class);
        } catch (RuntimeException ex) {
            Logger.w(ex, "Could not create instance from json");
        }
        return obj;
    }

    public void loadConfig() {
        // getSharedPreferences() is supplied by the subclass and may return null, in which case
        // nothing is loaded.
        SharedPreferences prefs = getSharedPreferences();
        if (prefs == null) {
            return;
        }
        // read from preferences only those keys that are defined
        for (String key : mStringDefaults.keySet()) {
            putString(key, prefs.getString(key, mStringDefaults.get(key)));
        }
        for (String key : mBoolDefaults.keySet()) {
            putBoolean(key, prefs.getBoolean(key, mBoolDefaults.get(key)));
        }
        for (String key : mIntDefaults.keySet()) {
            putInt(key, prefs.getInt(key, mIntDefaults.get(key)));
        }
        for (String key : mLongDefaults.keySet()) {
            putLong(key, prefs.getLong(key, mLongDefaults.get(key)));
        }
        for (String key : mFloatDefaults.keySet()) {
            putFloat(key, prefs.getFloat(key, mFloatDefaults.get(key)));
        }

    }

    public void saveConfig() {
        SharedPreferences prefs = getSharedPreferences();
        if (prefs == null) {
            return;
        }
        // Each value is read through the typed getters, so a key missing from the map is saved as
        // its registered default.
        SharedPreferences.Editor ed = prefs.edit();

        for (String key : mStringDefaults.keySet()) {
            ed.putString(key, getString2(key));
        }
        for (String key : mBoolDefaults.keySet()) {
            ed.putBoolean(key, getBoolean2(key));
        }
        for (String key : mIntDefaults.keySet()) {
            ed.putInt(key, getInt2(key));
        }
        for (String key : mLongDefaults.keySet()) {
            ed.putLong(key, getLong2(key));
        }
        for (String key : mFloatDefaults.keySet()) {
            ed.putFloat(key, getFloat2(key));
        }
        // apply() writes to disk asynchronously, while the in-memory SharedPreferences reflect the
        // edit immediately.
        ed.apply();
    }

    public abstract SharedPreferences getSharedPreferences();

    // restores int/long/float values that were read back as doubles
    public void correctGson() {
        // Iterates over a copy of the key set. A value is narrowed by a cast, so a fractional
        // double is truncated toward zero; for example, 2.9 becomes int 2. Each present key is
        // removed and then put back with the narrowed type.
        for (String key : mIntDefaults.keySet().toArray(new String[mIntDefaults.keySet().size()])) {
            if (containsKey(key)) {
                int val = (int) getDouble(key);
                remove(key);
                putInt(key, val);
            }
        }
        for (String key : mLongDefaults.keySet().toArray(new String[mLongDefaults.keySet().size()])) {
            if (containsKey(key)) {
                long val = (long) getDouble(key);
                remove(key);
                putLong(key, val);
            }
        }
        for (String key : mFloatDefaults.keySet().toArray(new String[mFloatDefaults.keySet().size()])) {
            if (containsKey(key)) {
                float val = (float) getDouble(key);
                remove(key);
                putFloat(key, val);
            }
        }

    }
}
