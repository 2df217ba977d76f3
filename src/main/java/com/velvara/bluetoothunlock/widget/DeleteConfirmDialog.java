/*
 * Builds a centered, content-sized confirmation dialog from the delete_confirm layout and reports
 * a confirm click to a caller-supplied listener. The cancel view dismisses the dialog, while the
 * delete view only calls onDeleteConfirm and leaves dismissal to the listener. setLocalBle toggles
 * an extra tip view. Because init runs in the constructor, that view already exists and can be
 * toggled right after construction, before or after show.
 */
package com.velvara.bluetoothunlock.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.velvara.bluetoothunlock.R;

public class DeleteConfirmDialog extends Dialog {
    private TextView mCancel;
    private TextView mDelete;
    private TextView mSure;
    private TextView mLocalBLETip;

    private OnDeleteConfirmListener listener;



    /**
     * The theme argument is ignored; the style always comes from the context-only constructor.
     */
    public DeleteConfirmDialog(Context context, int theme) {
        this(context);
    }

    public DeleteConfirmDialog(Context context){
        super(context, R.style.myDialogActivity);
        init();
    }

    private void init() {
        View view = View.inflate(getContext(), R.layout.delete_confirm, null);
        setContentView(view);
        mCancel = (TextView) view.findViewById(R.id.cancel);
        mDelete = (TextView) view.findViewById(R.id.delete);
        // The tip view is looked up once here so setLocalBle can change its visibility later
        // without searching the layout again.
        mLocalBLETip = (TextView) view.findViewById(R.id.local_ble_tip);
        mCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        mDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener registered, a confirm click does nothing and the dialog stays
                // open.
                if(listener != null){
                    listener.onDeleteConfirm();
                }
            }
        });
        getWindow().getAttributes().gravity = Gravity.CENTER;
        getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
    }
    /**
     * GONE rather than INVISIBLE takes the tip out of layout, so the wrap-content window measures
     * only the remaining content.
     */
    public void setLocalBle(boolean isLocalBle){
        if(isLocalBle){
            mLocalBLETip.setVisibility(View.VISIBLE);
        }else{
            mLocalBLETip.setVisibility(View.GONE);

        }
    }

    public void setOnDeleteConfirmListener(OnDeleteConfirmListener listener){
        this.listener = listener;
    }

    public interface OnDeleteConfirmListener{
        void onDeleteConfirm();
    }
}
