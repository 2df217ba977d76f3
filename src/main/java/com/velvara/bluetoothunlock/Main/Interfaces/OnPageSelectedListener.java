/*
 * Callback for page selection, with a shake flag and message gating.
 */
package com.velvara.bluetoothunlock.Main.Interfaces;

public interface OnPageSelectedListener {
    boolean canShowMessage(String msg);
    void onPageSelected(boolean isCanShake);

}
