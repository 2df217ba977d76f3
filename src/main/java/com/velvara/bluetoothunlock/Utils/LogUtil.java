/*
 * Passes debug and info lines to android.util.Log only while Ble4thApplication.DEBUG is true;
 * otherwise each call does nothing.
 */
package com.velvara.bluetoothunlock.Utils;

import android.util.Log;

import com.velvara.bluetoothunlock.Ble4thApplication;

public class LogUtil {

	public static void d(String tag, String info) {
		if (Ble4thApplication.DEBUG) {
			Log.d(tag, info);
		}
	}

	public static void i(String tag, String info) {
		if (Ble4thApplication.DEBUG) {
			Log.i(tag, info);
		}
	}
}
