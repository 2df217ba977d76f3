/*
 * Full-screen, title-less dialog that shows a lock upgrade's progress as text and offers a cancel
 * icon; the caller sets the cancel listener, shows the dialog, then feeds percentages through
 * updateProgress.
 */
package com.velvara.bluetoothunlock.Widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvara.bluetoothunlock.R;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

public class UpgradeProgressDialog extends Dialog {

    private Context mContext;
    private ImageView mCancelIV;
    private View.OnClickListener onClickListener;
    protected TextView mProgressTV;

    public UpgradeProgressDialog(Context context) {
        this(context, R.style.trade_dialog);
    }

    public UpgradeProgressDialog(Context context, int theme) {
        super(context, theme);
        mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_upgrade_lock);
        mProgressTV = findViewById(R.id.update_progress_tv);
        getWindow().getAttributes().gravity = Gravity.CENTER;
        getWindow().setLayout(MATCH_PARENT, MATCH_PARENT);
        mCancelIV = findViewById(R.id.cancel);
        // The listener is read only here, when the dialog is first created, so
        // setCancelOnclickListener must come before the first show.
        mCancelIV.setOnClickListener(onClickListener);

    }

    public void setCancelOnclickListener(View.OnClickListener listener){
        onClickListener = listener;
    }

    public void updateProgress(long progress) {
        // Needs onCreate to have run, or mProgressTV is still null; for 42 the formatted
        // upgrade_progress string gets "%..." appended.
        mProgressTV.setText(mContext.getResources().getString(R.string.upgrade_progress,progress)+"%...");
    }

    public void show() {
        super.show();
    }

    public void dismiss() {
        super.dismiss();
    }
}
