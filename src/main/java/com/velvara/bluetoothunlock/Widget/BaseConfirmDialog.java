/*
 * Shows a centered, untitled notice with one dismiss button, using the dialog_key_num layout. The
 * string given at construction is kept and only written into the message view in onCreate. It
 * therefore appears when the dialog is first shown. The message_sure view, if the layout has one,
 * closes the dialog.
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

import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public class BaseConfirmDialog extends Dialog {

    protected TextView ensureTV;
    protected TextView tvMessage;
    private String mNum;


    public BaseConfirmDialog(Context context, String num) {
        this(context, R.style.trade_dialog, num);
    }

    public BaseConfirmDialog(Context context, int theme, String num) {
        super(context, theme);
        this.mNum = num;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_key_num);
        ensureTV = findViewById(R.id.message_sure);
        // The dismiss view is optional; without it the dialog can only be closed by other means.
        if (ensureTV != null) {
            ensureTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
        tvMessage = findViewById(R.id.message);
        // TextView treats a null text as empty, so a null num shows a blank message.
        tvMessage.setText(mNum);
        getWindow().getAttributes().gravity = Gravity.CENTER;
        getWindow().setLayout(WRAP_CONTENT, WRAP_CONTENT);
    }

    public void show() {
        super.show();
    }

    public void dismiss() {
        super.dismiss();
    }

}
