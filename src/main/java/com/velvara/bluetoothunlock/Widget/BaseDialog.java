package com.velvara.bluetoothunlock.Widget;

import android.content.Context;

/**
 * Two-button dialog whose taps go to a ConfirmListener. The listener dismisses the dialog itself.
 */
public abstract class BaseDialog extends BaseChoiceDialog {

    public interface ConfirmListener {
        void onConfirm();

        void onCancel();
    }

    public BaseDialog(Context context, final ConfirmListener listener) {
        super(context, new ConfirmDialogListener() {
            @Override
            public void onConfirmClick() {
                listener.onConfirm();
            }

            @Override
            public void onCancelClick() {
                listener.onCancel();
            }
        });
    }
}
