/*
 * Keeps one row's root view so BaseListAdapter can tag and recycle it.
 */
package com.velvara.bluetoothunlock.Base;

import android.view.View;

public class BaseViewHolder {
    private View itemView;

    public BaseViewHolder(View itemView) {
        this.itemView = itemView;
    }

    View getItemView() {
        return itemView;
    }
}
