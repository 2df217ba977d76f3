/*
 * Removes every key from the named SharedPreferences file and writes the change synchronously with
 * commit.
 */
package com.velvara.bluetoothunlock.Utils;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceUtils {
    public static void clearPreferences(Context context, String preferencesName) {
        // Mode 0 is Context.MODE_PRIVATE.
        SharedPreferences preferences = context.getSharedPreferences(preferencesName, 0);
        SharedPreferences.Editor preferencesEditor = preferences.edit();
        preferencesEditor.clear();
        preferencesEditor.commit();
    }
}
