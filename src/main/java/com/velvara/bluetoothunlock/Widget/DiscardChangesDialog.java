/*
 * Dialog on the modify_confirm layout that sends its confirm and cancel taps to a ConfirmListener,
 * both through BaseDialog's wrapper and through its own ConfirmDialogListener methods. It also
 * holds a local-BLE flag for callers to set and read.
 */
package com.velvara.bluetoothunlock.Widget;

import android.content.Context;

import com.velvara.bluetoothunlock.R;

public class DiscardChangesDialog extends BaseDialog implements BaseChoiceDialog.ConfirmDialogListener{
    private ConfirmListener confirmDialogListener;
    private boolean isLocalBLE;

    /**
     * The listener is kept as well as handed to BaseDialog so the overridden click methods can
     * reach it.
     */
    public DiscardChangesDialog(Context context, ConfirmListener confirmDialogListener) {
        super(context,confirmDialogListener);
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


    public void setLocalBle(boolean localBLE) {
        isLocalBLE = localBLE;
    }

    public boolean isLocalBLE() {
        return isLocalBLE;
    }


    @Override
    protected int getLayoutResource() {
        return R.layout.modify_confirm;
    }
}
