// Stand-in for Google Play services' com.google.android.gms.wearable.DataMap (not available here):
// typed key/value pairs held in ONE HashMap field (the app turns a DataMap into JSON with Gson, so this
// field is what the JSON shows). toByteArray/fromByteArray serialize that map.
package com.google.android.gms.wearable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Set;

public class DataMap {
    private final HashMap<String, Object> map = new HashMap<>();

    public DataMap() {
    }

    public void putString(String key, String value) { map.put(key, value); }
    public void putInt(String key, int value) { map.put(key, value); }
    public void putLong(String key, long value) { map.put(key, value); }
    public void putBoolean(String key, boolean value) { map.put(key, value); }
    public void putFloat(String key, float value) { map.put(key, value); }

    public void putAll(DataMap other) {
        map.putAll(other.map);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String key) {
        return (T) map.get(key);
    }

    private <T> T typed(String key, Class<T> type, T defaultValue) {
        Object value = map.get(key);
        return type.isInstance(value) ? type.cast(value) : defaultValue;
    }

    public String getString(String key) { return typed(key, String.class, null); }
    public String getString(String key, String defaultValue) { return typed(key, String.class, defaultValue); }
    public int getInt(String key) { return typed(key, Integer.class, 0); }
    public int getInt(String key, int defaultValue) { return typed(key, Integer.class, defaultValue); }
    public long getLong(String key) { return typed(key, Long.class, 0L); }
    public long getLong(String key, long defaultValue) { return typed(key, Long.class, defaultValue); }
    public boolean getBoolean(String key) { return typed(key, Boolean.class, false); }
    public boolean getBoolean(String key, boolean defaultValue) { return typed(key, Boolean.class, defaultValue); }
    public float getFloat(String key) { return typed(key, Float.class, 0f); }
    public float getFloat(String key, float defaultValue) { return typed(key, Float.class, defaultValue); }
    public double getDouble(String key) { return typed(key, Double.class, 0d); }

    public Set<String> keySet() {
        return map.keySet();
    }

    public boolean containsKey(String key) {
        return map.containsKey(key);
    }

    public Object remove(String key) {
        return map.remove(key);
    }

    /**
     * Writes the map with Java object serialization rather than the real DataMap's wire format, so
     * only this stub's fromByteArray can read the bytes back. A value that is not Serializable
     * throws IllegalStateException.
     */
    public byte[] toByteArray() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(map);
            out.close();
            return bytes.toByteArray();
        } catch (java.io.IOException e) {
            throw new IllegalStateException("DataMap values must be serializable", e);
        }
    }

    @SuppressWarnings("unchecked")
    public static DataMap fromByteArray(byte[] bytes) {
        DataMap dataMap = new DataMap();
        try {
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes));
            dataMap.map.putAll((HashMap<String, Object>) in.readObject());
            in.close();
        } catch (Exception e) {
            throw new IllegalArgumentException("Unable to parse datamap from byte array", e);
        }
        return dataMap;
    }

    @Override
    public String toString() {
        return map.toString();
    }
}
