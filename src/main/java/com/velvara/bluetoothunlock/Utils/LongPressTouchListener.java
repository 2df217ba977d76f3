/*
 * Detects a long press with a caller-chosen delay. A down event posts one reusable task on the
 * handler, and moving more than 50 pixels from the down point, lifting, or cancelling removes the
 * task before it runs. The task reads the listener and view fields, so the callback fires only
 * when the finger stays in range until the delay passes.
 */
package com.velvara.bluetoothunlock.Utils;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

final class LongPressTouchListener implements View.OnTouchListener {

    final Handler handler;
    final long delayMillis;
    final View.OnLongClickListener listener;
    final View view;
    private int lastY;
    private int lastX;
    private int slop; // a threshold to detect finger movement while long-pressing
    private Runnable pendingLongPress;

    LongPressTouchListener(final Handler handler, final long delayMillis, final View.OnLongClickListener listener, final View view) {
        this.handler = handler;
        this.delayMillis = delayMillis;
        this.listener = listener;
        this.view = view;

        slop = 50;
        pendingLongPress = new LongPressTask(this);
    }


    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        final int touchX = (int) motionEvent.getX();
        final int touchY = (int) motionEvent.getY();

        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Clearing any earlier posting first keeps a repeated down from queuing the task
                // twice.
                handler.removeCallbacks(pendingLongPress);
                lastX = touchX;
                lastY = touchY;
                handler.postDelayed(pendingLongPress, delayMillis);
                break;
            case MotionEvent.ACTION_MOVE:
                // prevent long press if the finger moves too far from where it went down
                if (Math.abs(lastX - touchX) > slop || Math.abs(lastY - touchY) > slop) {
                    handler.removeCallbacks(pendingLongPress);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                handler.removeCallbacks(pendingLongPress);
                break;
        }
        // Consuming every event means the view's own click and long-click handling never see these
        // touches.
        return true;
    }
}
