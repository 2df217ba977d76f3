package com.velvara.bluetoothunlock.Widget;

import android.content.Context;

import com.velvara.bluetoothunlock.R;

/**
 * Choice dialog on dialog_location_permission. Taps reach the constructor listener through the
 * base, not through these overrides.
 */
public class PermissionDialog extends BaseChoiceDialog implements BaseChoiceDialog.ConfirmDialogListener {

    private ConfirmDialogListener confirmDialogListener;

    public PermissionDialog(Context context, ConfirmDialogListener confirmDialogListener) {
        super(context,confirmDialogListener);
        this.confirmDialogListener = confirmDialogListener;
    }

    @Override
    public void onConfirmClick() {
        confirmDialogListener.onConfirmClick();

    }

    @Override
    public void onCancelClick() {
        confirmDialogListener.onCancelClick();
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.dialog_location_permission;
    }
}
