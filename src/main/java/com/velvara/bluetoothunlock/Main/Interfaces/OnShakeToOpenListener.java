package com.velvara.bluetoothunlock.Main.Interfaces;

/**
 * Callback to trigger shake-to-open, plus a check whether opening is permitted.
 */
public interface OnShakeToOpenListener {
    void onShakeToOpen();

    boolean isCanOpen();
}
