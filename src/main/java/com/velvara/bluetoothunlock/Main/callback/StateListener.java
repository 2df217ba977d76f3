/*
 * Listener contract reporting a boolean state change and validating a message string.
 */
package com.velvara.bluetoothunlock.Main.callback;

public interface StateListener {
    void onStateChanged(boolean can);

    boolean onValidate(String message);
}
