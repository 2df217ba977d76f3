/*
 * Runnable posted by the touch listener; when the delay expires it passes the pressed view to the
 * long-click callback, if one was given.
 */
package com.velvara.bluetoothunlock.Utils;

import android.view.View;

class LongPressTask implements Runnable {
    final LongPressTouchListener owner;

    LongPressTask(LongPressTouchListener owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        View.OnLongClickListener listener = owner.listener;
        if (listener != null) {
            listener.onLongClick(owner.view);
        }
    }
}
