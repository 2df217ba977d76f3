package com.velvara.bluetoothunlock.Widget;

import android.content.Context;

import com.velvara.bluetoothunlock.R;

/**
 * Choice dialog on layout_upgrade_lock_dialog. Taps reach the constructor listener through the
 * base, not through these overrides.
 */
public class UpgradeLockDialog extends BaseChoiceDialog implements BaseChoiceDialog.ConfirmDialogListener{

    private ConfirmDialogListener confirmDialogListener;
    private boolean isLocalBLE;

    public UpgradeLockDialog(Context context,ConfirmDialogListener confirmDialogListener) {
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
        return R.layout.layout_upgrade_lock_dialog;
    }
}
