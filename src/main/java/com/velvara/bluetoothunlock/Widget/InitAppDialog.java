package com.velvara.bluetoothunlock.Widget;

import android.content.Context;

import com.velvara.bluetoothunlock.R;

/**
 * Choice dialog on layout_init_app_dialog. Taps reach the constructor listener through the base,
 * not through these overrides.
 */
public class InitAppDialog extends  BaseChoiceDialog implements BaseChoiceDialog.ConfirmDialogListener{

    private ConfirmDialogListener confirmDialogListener;

    public InitAppDialog(Context context,ConfirmDialogListener confirmDialogListener) {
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
        return R.layout.layout_init_app_dialog;
    }
}
