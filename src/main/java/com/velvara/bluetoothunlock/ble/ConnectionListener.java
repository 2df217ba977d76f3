/*
 * Callback through which a connection reports status codes and hands on received intents.
 */
package com.velvara.bluetoothunlock.ble;

import android.content.Intent;

public interface ConnectionListener {
    void onStatusChanged(int status);

    void onIntentReceived(Intent intent);
}
