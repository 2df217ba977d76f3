/*
 * Confirmation dialog that sends confirm and cancel taps to a ConfirmListener, both through
 * BaseDialog and through its own click methods. An unbind flag, set through setUnbindMode or its
 * alias setUnbindSelf, decides whether the local_ble_tip view shows.
 */
package com.velvara.bluetoothunlock.Widget;

import android.content.Context;

import com.velvara.bluetoothunlock.R;

public class ConfirmDialog extends BaseDialog implements BaseChoiceDialog.ConfirmDialogListener{

    private ConfirmListener confirmDialogListener;
    private boolean isLocalBLE;

    public ConfirmDialog(Context context, ConfirmListener confirmDialogListener) {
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


    /** Unbinding this phone's own key: the dialog adds the warning that the phone loses the lock. */
    public void setUnbindMode(boolean localBLE) {
        isLocalBLE = localBLE;
    }

    public void setUnbindSelf(boolean localBLE) {
        setUnbindMode(localBLE);
    }

    public boolean isUnbindMode() {
        return isLocalBLE;
    }

    /**
     * Visibility is applied only when the dialog starts, so the flag must be set before show();
     * changing it while the dialog is open takes effect only when it starts again.
     */
    @Override
    protected void onStart() {
        super.onStart();
        findViewById(R.id.local_ble_tip).setVisibility(isLocalBLE ? android.view.View.VISIBLE : android.view.View.GONE);
    }

    @Override
    protected int getLayoutResource() {
        return 0;
    }
}
