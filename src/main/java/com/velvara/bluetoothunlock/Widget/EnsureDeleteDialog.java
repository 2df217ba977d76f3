package com.velvara.bluetoothunlock.Widget;

import android.content.Context;

/**
 * The base calls the constructor listener directly, so these forwarding overrides run only when
 * this dialog is itself set as the listener.
 */
public class EnsureDeleteDialog extends  BaseChoiceDialog implements BaseChoiceDialog.ConfirmDialogListener{

    private ConfirmDialogListener confirmDialogListener;
    private boolean isLocalBLE;

    public EnsureDeleteDialog(Context context,ConfirmDialogListener confirmDialogListener) {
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


    public void setLocalBle(boolean localBLE) {
        isLocalBLE = localBLE;
    }

    public boolean isLocalBLE() {
        return isLocalBLE;
    }

    /**
     * Returning 0 makes the base fall back to the delete_confirm layout.
     */
    @Override
    protected int getLayoutResource() {
        return 0;
    }
}
