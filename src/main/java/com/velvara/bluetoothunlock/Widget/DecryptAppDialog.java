package com.velvara.bluetoothunlock.Widget;

import android.content.Context;

import com.velvara.bluetoothunlock.R;

/**
 * Choice dialog on layout_decrypt_app_dialog. The base calls the constructor listener directly, so
 * these overrides run only when this dialog is set as the listener.
 */
public class DecryptAppDialog extends  BaseChoiceDialog implements BaseChoiceDialog.ConfirmDialogListener{

    private ConfirmDialogListener confirmDialogListener;
    private boolean isLocalBLE;

    public DecryptAppDialog(Context context,ConfirmDialogListener confirmDialogListener) {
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


    /**
     * Plain flag carried with the dialog for callers to read back.
     */
    public void setLocalBle(boolean localBLE) {
        isLocalBLE = localBLE;
    }

    public boolean isLocalBLE() {
        return isLocalBLE;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.layout_decrypt_app_dialog;
    }
}
