/*
 * Builds a two-button dialog on layout_key_count_dialog that runs in one of two modes. With a
 * caller's listener, taps are forwarded to it. With a count string, it becomes its own listener,
 * shows the count in its message view and closes on either tap. Its private listener field shadows
 * the base one. That field stays null in count mode, and that null is what selects the dismiss
 * path.
 */
package com.velvara.bluetoothunlock.Widget;

import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.velvara.bluetoothunlock.R;

public class KeyCountDialog extends BaseChoiceDialog implements BaseChoiceDialog.ConfirmDialogListener{

    private ConfirmDialogListener confirmDialogListener;
    private boolean isLocalBLE;
    private String count;

    public KeyCountDialog(Context context,ConfirmDialogListener confirmDialogListener) {
        super(context,confirmDialogListener);
        this.confirmDialogListener = confirmDialogListener;
    }

    /** Shows how many shared e-keys are left; either button closes it. */
    public KeyCountDialog(Context context, String count) {
        // The cast picks the listener constructor; the base listener is null until
        // setConfirmDialogListener(this) below makes the dialog handle its own taps.
        this(context, (ConfirmDialogListener) null);
        this.count = count;
        setConfirmDialogListener(this);
    }

    /** The button of a one-button notice. */
    public interface PermissionCallback {
        void onConfirm();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((TextView) findViewById(R.id.message)).setText(count);
    }

    @Override
    public void onConfirmClick() {
        // This field is null only for the count constructor or a null passed to the other one;
        // then the tap just closes the dialog.
        if (confirmDialogListener == null) {
            dismiss();
            return;
        }
        confirmDialogListener.onConfirmClick();

    }

    @Override
    public void onCancelClick() {
        if (confirmDialogListener == null) {
            dismiss();
            return;
        }
         confirmDialogListener.onCancelClick();
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.layout_key_count_dialog;
    }
}
