/*
 * Shows a centered, content-sized confirmation dialog. The dialog is built either from the
 * delete_confirm layout or from a view the caller supplies. With the layout, the cancel view
 * dismisses the dialog and the delete view calls the listener registered through
 * setOnDeleteConfirmListener. The listener is read at click time, so it can be set any time before
 * the click. Confirming does not close the dialog, so the listener decides whether to dismiss it.
 */
package com.velvara.bluetoothunlock.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.velvara.bluetoothunlock.R;

public class AddConfirmDialog extends Dialog {
    private TextView mCancel;
    private TextView mDelete;
    private TextView mSure;

    private OnDeleteConfirmListener listener;



    /**
     * The theme argument is ignored; every instance gets the myDialogActivity style through the
     * context-only constructor.
     */
    public AddConfirmDialog(Context context, int theme) {
        this(context);
    }

    public AddConfirmDialog(Context context){
        super(context, R.style.myDialogActivity);
        init();
    }
    /**
     * This path skips init, so no click listeners are wired and this class never calls the
     * registered listener.
     */
    public AddConfirmDialog(Context context, View view) {
        super(context, R.style.myDialogActivity);
        setContentView(view);
        getWindow().getAttributes().gravity = Gravity.CENTER;
        getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
    }

    private void init() {
        View view = View.inflate(getContext(), R.layout.delete_confirm, null);
        setContentView(view);
        mCancel = (TextView) view.findViewById(R.id.cancel);
        mDelete = (TextView) view.findViewById(R.id.delete);
        mCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        mDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null){
                    listener.onDeleteConfirm();
                }
            }
        });
        // Gravity and size are set after setContentView so the window wraps the inflated content
        // and sits at screen center.
        getWindow().getAttributes().gravity = Gravity.CENTER;
        getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
    }


    public void setOnDeleteConfirmListener(OnDeleteConfirmListener listener){
        this.listener = listener;
    }

    public interface OnDeleteConfirmListener{
        void onDeleteConfirm();
    }
}
