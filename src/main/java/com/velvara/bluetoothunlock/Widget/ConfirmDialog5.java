package com.velvara.bluetoothunlock.Widget;

import android.content.Context;

import com.velvara.bluetoothunlock.R;

/**
 * Asks before an e-key of the lock is shared.
 */
public class ConfirmDialog5 extends BaseDialog {

    public ConfirmDialog5(Context context, ConfirmListener listener) {
        super(context, listener);
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.dialog_share_key;
    }
}
