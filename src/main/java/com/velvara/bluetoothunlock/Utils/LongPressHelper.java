/*
 * Installs a touch listener on a view that runs the given long-click callback after a
 * caller-chosen delay, posted on the supplied handler.
 */
package com.velvara.bluetoothunlock.Utils;

import android.os.Handler;
import android.view.View;

public class LongPressHelper {

    public static void setLongPressListener(Handler handler, View button, long longPressDelayMs, final View.OnLongClickListener longClickListener) {
        button.setOnTouchListener(new LongPressTouchListener(handler, longPressDelayMs, longClickListener, button));
    }
}
