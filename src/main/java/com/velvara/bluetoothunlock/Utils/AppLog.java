/*
 * Forwards debug and info messages to Android's Log only while the application-wide isAppVisible
 * flag is set, and drops them otherwise.
 */
package com.velvara.bluetoothunlock.Utils;

import android.util.Log;

import com.velvara.bluetoothunlock.Ble4thApplication;

public class AppLog {

    public static void debug(String tag, String msg) {
        if(Ble4thApplication.isAppVisible){
            Log.d(tag,msg);
        }
    }

    public static void info(String tag, String msg) {
        if (Ble4thApplication.isAppVisible) {
            Log.i(tag, msg);
        }
    }

}
