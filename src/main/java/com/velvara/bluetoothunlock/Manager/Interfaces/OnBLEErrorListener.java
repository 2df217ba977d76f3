/*
 * Receives Bluetooth LE errors either as a numeric code or as an Intent.
 */
package com.velvara.bluetoothunlock.Manager.Interfaces;

import android.content.Intent;

public interface OnBLEErrorListener {

    void onBLEError(int errorCode);

    void onBLEError(Intent intent);
}
