/*
 * Wraps one named SharedPreferences file in a process-wide singleton that reads ints and strings
 * with defaults and writes booleans, ints and strings through one shared editor. The first
 * getInstance call fixes the context and file name; later calls return that same store and ignore
 * their arguments.
 */
package com.velvara.bluetoothunlock.Setting.preferences;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceStore {

    public static volatile PreferenceStore instance = null;

    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    private PreferenceStore(Context context, String prefsName) {
        prefs = context.getSharedPreferences(prefsName, 0);
        editor = prefs.edit();
        editor.apply();
    }

    public static PreferenceStore getInstance(Context context, String prefsName) {
        synchronized (PreferenceStore.class) {
            if (instance == null) {
                synchronized (PreferenceStore.class) {
                    if (instance == null) {
                        instance = new PreferenceStore(context, prefsName);
                    }
                }
            }
            return instance;
        }

    }

    /**
     * Returns -1 when the key is absent, so callers cannot tell a missing key from a stored -1.
     */
    public int getInt(String key) {
        return getInt(key, -1);
    }

    public int getInt(String key, int defaultValue) {
        return prefs.getInt(key, defaultValue);
    }

    public String getString(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    /**
     * Booleans are written asynchronously with apply, while setInt and setString use commit, which
     * writes to disk synchronously.
     */
    public void setBoolean(String key, boolean value) {
        editor.putBoolean(key, value).apply();
    }

    public String getString(String key) {
        return getString(key, null);
    }

    public void setInt(String key, int value) {
        editor.putInt(key, value).commit();
    }

    public void setString(String key, String value) {
        editor.putString(key, value).commit();
    }

}
