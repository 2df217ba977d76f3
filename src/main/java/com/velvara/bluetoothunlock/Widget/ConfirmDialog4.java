/*
 * Gives the init-app layout to the two-button dialog base. The constructor hands the listener to
 * BaseDialog, which wraps it for the base, and also keeps it here so the ConfirmDialogListener
 * overrides can forward to it.
 */
package com.velvara.bluetoothunlock.Widget;

import android.content.Context;

import com.velvara.bluetoothunlock.R;

/**
 * Choice dialog on layout_init_app_dialog. Taps reach the constructor listener through the base,
 * not through these overrides.
 */
public class ConfirmDialog4 extends BaseDialog implements BaseChoiceDialog.ConfirmDialogListener{

    private ConfirmListener confirmDialogListener;

    public ConfirmDialog4(Context context, ConfirmListener confirmDialogListener) {
        super(context,confirmDialogListener);
        // Kept only for the overrides below; the base gets its own wrapper of the listener.
        this.confirmDialogListener = confirmDialogListener;
    }

    @Override
    public void onConfirmClick() {
        confirmDialogListener.onConfirm();

    }

    @Override
    public void onCancelClick() {
         confirmDialogListener.onCancel();
    }


    @Override
    protected int getLayoutResource() {
        return R.layout.layout_init_app_dialog;
    }
}
