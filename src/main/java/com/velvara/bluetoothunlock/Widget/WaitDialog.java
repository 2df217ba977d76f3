package com.velvara.bluetoothunlock.Widget;

import android.content.Context;

import com.velvara.bluetoothunlock.R;

/**
 * Notice that no more locks can be added: the app keeps at most five.
 */
public class WaitDialog extends BaseConfirmDialog {

    public WaitDialog(Context context) {
        super(context, context.getString(R.string.exception_lock_size));
    }
}
