/*
 * Shows a centered progress dialog whose content is inflated in the constructor. Because of that,
 * setMessage and the visibility methods work before show is called. setMessage returns the dialog
 * so it can be chained.
 */
package com.velvara.bluetoothunlock.Widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velvara.bluetoothunlock.R;

import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public class MyProgressDialog extends Dialog {

    private ProgressBar mProgressBar;
    private TextView mMassage;

    public MyProgressDialog(Context context) {
        super(context, R.style.myDialogActivity);
        init();
    }

    public MyProgressDialog(Context context, int theme) {
        // The theme argument is not used; every instance gets the myDialogActivity style.
        this(context);
    }

    private void init() {
        View view = View.inflate(getContext(), R.layout.common_progress_dialog_layout, null);
        setContentView(view);
        mProgressBar = view.findViewById(R.id.progress);
        mMassage = view.findViewById(R.id.dialog_massage);
        getWindow().getAttributes().gravity = Gravity.CENTER;
        getWindow().setLayout(WRAP_CONTENT, WRAP_CONTENT);
    }

    public MyProgressDialog setMessage(String message) {
       // If the layout has no dialog_massage view, setting a message does nothing.
       if(mMassage==null){
           return this;
       }
        mMassage.setText(message);
        return this;
    }

    public void dismissProgressBar(){
        // GONE takes the bar out of the layout, so the content-sized window can shrink around the
        // remaining views.
        mProgressBar.setVisibility(View.GONE);
    }

    public void showProgressBar(){
        mProgressBar.setVisibility(View.VISIBLE);
    }

    public void dismissMessage(){
        mMassage.setVisibility(View.GONE);
    }

}
