/*
 * Adds an optional callback to the one-button confirm dialog: once the base has built its views,
 * the button gets a listener that dismisses first and then calls the callback.
 */
package com.velvara.bluetoothunlock.Widget;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

/**
 * One-button notice: shows the message; the button closes it and calls the callback.
 */
public class HintDialog extends BaseConfirmDialog {
    private KeyCountDialog.PermissionCallback callback;

    public HintDialog(Context context, String message) {
        super(context, message);
    }

    public void setPermissionCallback(KeyCountDialog.PermissionCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ensureTV is available only after super.onCreate. The callback is read at click time, so
        // it may be set before or after the dialog is shown.
        ensureTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (callback != null) {
                    callback.onConfirm();
                }
            }
        });
    }
}
