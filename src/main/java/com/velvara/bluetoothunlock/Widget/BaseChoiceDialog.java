/*
 * Provides the base for a centered, untitled two-button dialog. A subclass names its layout
 * through getLayoutResource, and 0 falls back to delete_confirm. onCreate attaches this dialog as
 * click handler to whichever of the cancel and delete views the layout has. A tap that passes the
 * rapid-click check goes to the stored ConfirmDialogListener: cancel to onCancelClick, delete to
 * onConfirmClick. The listener comes from the constructor or from setConfirmDialogListener and
 * must be set before a button is tapped.
 */
package com.velvara.bluetoothunlock.Widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.velvara.bluetoothunlock.R;
import com.velvara.bluetoothunlock.Utils.BleUtils;

import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public abstract class BaseChoiceDialog extends Dialog implements View.OnClickListener {

    protected TextView rightView;
    protected TextView leftView;
    protected ConfirmDialogListener confirmDialogListener;

    public BaseChoiceDialog(Context context,ConfirmDialogListener confirmDialogListener) {
        this(context, R.style.trade_dialog,confirmDialogListener);
    }

    public BaseChoiceDialog(Context context, int theme,ConfirmDialogListener confirmDialogListener) {
        super(context, theme);
        this.confirmDialogListener = confirmDialogListener;
    }


    public interface ConfirmDialogListener {
        void onConfirmClick();

        void onCancelClick();
    }

    public void setConfirmDialogListener(ConfirmDialogListener confirmDialogListener) {
        this.confirmDialogListener = confirmDialogListener;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before content is set, so this has to
        // come before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (getLayoutResource() == 0) {
            setContentView(R.layout.delete_confirm);
        } else {
            setContentView(getLayoutResource());
        }
        // These ids are looked up in whichever layout was set; if a layout lacks one, that field
        // stays null and its button simply gets no handler.
        rightView = findViewById(R.id.delete);
        leftView = findViewById(R.id.cancel);
        if (leftView != null) {
            leftView.setOnClickListener(this);
        }
        if (rightView != null) {
            rightView.setOnClickListener(this);
        }
        // The window is centered and sized to its content after the content view exists.
        getWindow().getAttributes().gravity = Gravity.CENTER;
        getWindow().setLayout(WRAP_CONTENT, WRAP_CONTENT);
    }

    protected abstract int getLayoutResource();

    @Override
    public void onClick(View v) {
        // A tap that BleUtils.isRapidClick reports as rapid is dropped without reaching the
        // listener.
        if (BleUtils.isRapidClick()) {
            return;
        }
        // Views with other ids are ignored, and nothing here dismisses the dialog; closing is left
        // to the listener.
        if (v.getId() == R.id.cancel) {
            confirmDialogListener.onCancelClick();
        } else if (v.getId() == R.id.delete) {
            confirmDialogListener.onConfirmClick();
        }
    }


    public void show() {
        super.show();
    }

    public void dismiss() {
        super.dismiss();
    }


}
