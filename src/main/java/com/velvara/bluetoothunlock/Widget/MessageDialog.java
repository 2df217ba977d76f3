/*
 * Adds only setCallback, which delegates to setPermissionCallback, so the callback runs after the
 * button dismisses the notice.
 */
package com.velvara.bluetoothunlock.Widget;

import android.content.Context;

/**
 * One-button message, as HintDialog.
 */
public class MessageDialog extends HintDialog {

    public MessageDialog(Context context, String message) {
        super(context, message);
    }

    public void setCallback(KeyCountDialog.PermissionCallback callback) {
        setPermissionCallback(callback);
    }
}
