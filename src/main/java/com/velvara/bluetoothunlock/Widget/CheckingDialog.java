package com.velvara.bluetoothunlock.Widget;

import android.content.Context;

import com.velvara.bluetoothunlock.R;

/**
 * Notice that the upgrade check needs a network connection; its button closes it.
 */
public class CheckingDialog extends BaseConfirmDialog {

    public CheckingDialog(Context context) {
        super(context, context.getString(R.string.network_error));
    }
}
