// Stand-in for Tencent MMKV (com.tencent:mmkv): its native library cannot load on the JVM.
// Keeps each store (by mmapID) in memory, shared by every caller in the process, and, once
// initialize(context) has run, persists it in Android's SharedPreferences ("mmkv_<mmapID>").
package com.tencent.mmkv;

import android.content.Context;
import android.content.SharedPreferences;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class MMKV implements SharedPreferences, SharedPreferences.Editor {
    public static final int SINGLE_PROCESS_MODE = 1;
    public static final int MULTI_PROCESS_MODE = 2;
    private static final Map<String, MMKV> STORES = new ConcurrentHashMap<>();
    private static volatile Context sContext;
    private final Map<String, Object> values = new ConcurrentHashMap<>();
    private final SharedPreferences prefs;

    private MMKV(String mmapID) {
        Context context = sContext;
        prefs = context == null ? null : context.getSharedPreferences("mmkv_" + mmapID, Context.MODE_PRIVATE);
        if (prefs != null) values.putAll(prefs.getAll());
    }

    public static String initialize(Context context) {
        sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        return context.getFilesDir().getAbsolutePath() + "/mmkv";
    }

    public static MMKV mmkvWithID(String mmapID, int mode) {
        return STORES.computeIfAbsent(mmapID, MMKV::new);
    }

    public static MMKV defaultMMKV() {
        return mmkvWithID("mmkv.default", SINGLE_PROCESS_MODE);
    }

    @SuppressWarnings("unchecked")
    private <T> T read(String key, T def) {
        Object v = values.get(key);
        return v == null ? def : (T) v;
    }

    @SuppressWarnings("unchecked")
    private MMKV write(String key, Object value) {
        if (value == null) values.remove(key); else values.put(key, value);
        if (prefs == null) return this;
        SharedPreferences.Editor e = prefs.edit();
        if (value == null) e.remove(key);
        else if (value instanceof Boolean) e.putBoolean(key, (Boolean) value);
        else if (value instanceof Integer) e.putInt(key, (Integer) value);
        else if (value instanceof Long) e.putLong(key, (Long) value);
        else if (value instanceof Float) e.putFloat(key, (Float) value);
        else if (value instanceof Double) e.putLong(key, Double.doubleToRawLongBits((Double) value));
        else if (value instanceof Set) e.putStringSet(key, (Set<String>) value);
        else e.putString(key, String.valueOf(value));
        e.apply();
        return this;
    }

    public boolean encode(String key, boolean value) { write(key, value); return true; }
    public boolean encode(String key, int value) { write(key, value); return true; }
    public boolean encode(String key, long value) { write(key, value); return true; }
    public boolean encode(String key, float value) { write(key, value); return true; }
    public boolean encode(String key, double value) { write(key, value); return true; }
    public boolean encode(String key, String value) { write(key, value); return true; }

    public boolean decodeBool(String key, boolean def) { return read(key, def); }
    public int decodeInt(String key, int def) { return read(key, def); }
    public long decodeLong(String key, long def) { return read(key, def); }
    public double decodeDouble(String key, double def) {
        Object v = values.get(key);
        return v instanceof Long ? Double.longBitsToDouble((Long) v) : read(key, def);
    }
    public String decodeString(String key, String def) { return read(key, def); }
    public String decodeString(String key) { return read(key, null); }

    public void removeValueForKey(String key) { write(key, null); }
    public boolean containsKey(String key) { return values.containsKey(key); }
    public String[] allKeys() { return values.keySet().toArray(new String[0]); }
    public void clearAll() { values.clear(); if (prefs != null) prefs.edit().clear().apply(); }

    @Override public Map<String, ?> getAll() { return new HashMap<>(values); }
    @Override public String getString(String key, String def) { return read(key, def); }
    @SuppressWarnings("unchecked")
    @Override public Set<String> getStringSet(String key, Set<String> def) { return read(key, def); }
    @Override public int getInt(String key, int def) { return read(key, def); }
    @Override public long getLong(String key, long def) { return read(key, def); }
    @Override public float getFloat(String key, float def) { return read(key, def); }
    @Override public boolean getBoolean(String key, boolean def) { return read(key, def); }
    @Override public boolean contains(String key) { return values.containsKey(key); }
    @Override public Editor edit() { return this; }
    @Override public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener l) { }
    @Override public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener l) { }

    @Override public Editor putString(String key, String value) { return write(key, value); }
    @Override public Editor putStringSet(String key, Set<String> value) { return write(key, value); }
    @Override public Editor putInt(String key, int value) { return write(key, value); }
    @Override public Editor putLong(String key, long value) { return write(key, value); }
    @Override public Editor putFloat(String key, float value) { return write(key, value); }
    @Override public Editor putBoolean(String key, boolean value) { return write(key, value); }
    @Override public Editor remove(String key) { return write(key, null); }
    @Override public Editor clear() { clearAll(); return this; }
    @Override public boolean commit() { return true; }
    @Override public void apply() { }
}
