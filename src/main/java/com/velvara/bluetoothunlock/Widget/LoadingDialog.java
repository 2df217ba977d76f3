package com.velvara.bluetoothunlock.Widget;

import android.content.Context;

/**
 * Modal spinner while the app waits for the lock.
 */
public class LoadingDialog extends MyProgressDialog {

    public LoadingDialog(Context context) {
        super(context);
        setCanceledOnTouchOutside(false);
    }

    public void startLoading() {
        showProgressBar();
        show();
    }
}
