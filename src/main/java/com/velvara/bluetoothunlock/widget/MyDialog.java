/*
 * Shows a centered, content-sized message dialog from common_dialog_layout with a single button
 * that dismisses it. setMessage returns the dialog, so the text can be set and show called in one
 * chain. showTag and dismissTag switch the tag view between visible and gone.
 */
package com.velvara.bluetoothunlock.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.velvara.bluetoothunlock.R;

public class MyDialog extends Dialog {
    private TextView mSure;
    private TextView mMassage;
    private TextView mTag;

    /**
     * The theme argument is ignored; the dialog always uses the myDialogActivity style.
     */
    public MyDialog(Context context, int theme) {
        this(context);
    }

    public MyDialog(Context context){
        super(context, R.style.myDialogActivity);
        init();
    }

    private void init() {
        View view = View.inflate(getContext(), R.layout.common_dialog_layout, null);
        setContentView(view);
        mMassage = (TextView) view.findViewById(R.id.num);
        mTag = (TextView) view.findViewById(R.id.tag);
        mSure = (TextView) view.findViewById(R.id.sure);
        mSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        getWindow().getAttributes().gravity = Gravity.CENTER;
        getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Both constructors run init, so the text view is already found by the time this is called;
     * the null check only skips the update if the layout lacks the num id.
     */
    public  MyDialog setMessage(String massage){
        if(mMassage != null){
            mMassage.setText(massage);
        }
        return this;
    }

    /**
     * This hides only the tag view with GONE; the dialog itself stays shown.
     */
    public void dismissTag(){
        mTag.setVisibility(View.GONE);
    }

    public void showTag(){
        mTag.setVisibility(View.VISIBLE);
    }

}
