/*
 * Wraps a row's root view, which LockBaseAdapter fetches through the package-private getView to
 * tag and return the row.
 */
package com.velvara.bluetoothunlock.Base;

import android.view.View;

/**
 * ViewHoler的基类,可以根据每个item的布局，在其子类中创建对应的成员变量
 */

public class ViewHolder {
    private View view;
    public ViewHolder(View view){
        this.view=view;
    }

    View getView(){
        return view;
    }
}
