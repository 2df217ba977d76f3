/*
 * Declares a view lifecycle contract: obtain or create the view, then start, stop, reset and
 * release it.
 */
package com.velvara.bluetoothunlock.Setting.Security.widget;

import android.content.Context;
import android.view.View;

public interface LockStatusView {
    View getView();

    View createView(Context context);

    void start();

    void stop();

    void reset();

    void release();
}
