/*
 * Callback interface through which a single string result is handed back.
 */
package com.velvara.bluetoothunlock.Utils;

public interface ResultCallback {
    void onResult(String str);
}
