/*
 * Wraps one SharedPreferences file in a process-wide singleton with typed getters and setters,
 * removal, clearing and a dump of all entries. Every write goes through one shared editor.
 * putString and putInt commit synchronously, and the other writes apply in the background. Getters
 * without a default return null, -1, -1L, -1f or false for an absent key.
 */
package com.velvara.bluetoothunlock.Setting.Security.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * SP工具类
 *
 */

public class SPUtils {
    public static volatile SPUtils spUtils;

    /**
     * Only the first call's context and spName are used; every later call returns that same
     * instance, so a different spName never opens a second file.
     */
    public static synchronized SPUtils getInstance(Context context, String spName) {
        if (spUtils == null) {
            synchronized (SPUtils.class) {
                if (spUtils == null) {
                    spUtils = new SPUtils(context, spName);
                }
            }
        }
        return spUtils;
    }

    private SharedPreferences sp;
    private SharedPreferences.Editor editor;

    private SPUtils(Context context, String spName) {
        sp = context.getSharedPreferences(spName, Context.MODE_PRIVATE);
        // One editor serves every write; applying it here writes nothing, since it holds no
        // changes yet.
        editor = sp.edit();
        editor.apply();
    }

    public void putString(String key, String value) {
        // commit blocks until the value reaches disk and returns a success flag, which is dropped
        // here.
        editor.putString(key, value).commit();
    }

    public String getString(String key) {
        return getString(key, null);
    }

    public String getString(String key, String defaultValue) {
        return sp.getString(key, defaultValue);
    }

    public void putInt(String key, int value) {
        editor.putInt(key, value).commit();
    }

    public int getInt(String key) {
        return getInt(key, -1);
    }

    public int getInt(String key, int defaultValue) {
        return sp.getInt(key, defaultValue);
    }

    public void putLong(String key, long value) {
        // apply updates memory at once and writes to disk later, so the value can be lost if the
        // process dies first.
        editor.putLong(key, value).apply();
    }

    public long getLong(String key) {
        return getLong(key, -1L);
    }

    public long getLong(String key, long defaultValue) {
        return sp.getLong(key, defaultValue);
    }

    public void putFloat(String key, float value) {
        editor.putFloat(key, value).apply();
    }

    public float getFloat(String key) {
        return getFloat(key, -1f);
    }

    public float getFloat(String key, float defaultValue) {
        return sp.getFloat(key, defaultValue);
    }

    public void putBoolean(String key, boolean value) {
        editor.putBoolean(key, value).apply();
    }

    public boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return sp.getBoolean(key, defaultValue);
    }

    public Map<String, ?> getAll() {
        return sp.getAll();
    }

    public void remove(String key) {
        editor.remove(key).apply();
    }

    public boolean contains(String key) {
        return sp.contains(key);
    }

    public void clear() {
        // Removes every key in the whole file.
        editor.clear().apply();
    }
}
