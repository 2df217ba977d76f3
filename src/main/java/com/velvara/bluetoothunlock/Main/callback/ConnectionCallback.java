/*
 * Callback contract with a connection notification and a readiness query.
 */
package com.velvara.bluetoothunlock.Main.callback;

public interface ConnectionCallback {
    void onConnected();

    boolean isReady();
}
