/*
 * Fires a long-click listener once a view has been held for a given delay, using a Runnable posted
 * on the given Handler in place of the platform's own long-press detection. A down event schedules
 * the Runnable, and an up or cancel removes it. A move of more than 50 pixels on either axis from
 * the down point also removes it.
 */
package com.velvara.bluetoothunlock.Utils;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

public class LongClickUtil {

    private static final String TAG = "LongClickUtil";


    /**
     * 长按事件
     *
     * @param handler
     * @param longClickView        设置长按的view
     * @param delayMillis          时间(毫秒)
     * @param longClickListener
     */
    public static void setLongClick(final Handler handler, final View longClickView, final long delayMillis,
            final View.OnLongClickListener longClickListener) {
        longClickView.setOnTouchListener(new View.OnTouchListener() {
            private int TOUCH_MAX = 50;
            private int mLastMotionX , mLastMotionY ;
            private Runnable r = new Runnable() {
                @Override
                public void run() {
                    if(longClickListener != null){
                        longClickListener.onLongClick(longClickView);
                    }

                }
            };

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                final int x = (int) event.getX();
                final int y = (int) event.getY();
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        handler.removeCallbacks(r);
                        break;
                    case MotionEvent.ACTION_DOWN:
                        handler.removeCallbacks(r);
                        mLastMotionX = x;
                        mLastMotionY = y;
                        handler.postDelayed(r, delayMillis);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Example: down at (100,100), then a move to (151,100) gives an x distance
                        // of 51, over 50, so the pending callback is dropped; a move to (150,100)
                        // keeps it.
                        if (Math.abs(mLastMotionX - x) > TOUCH_MAX || Math.abs(mLastMotionY - y) > TOUCH_MAX) {
                            handler.removeCallbacks(r);
                        }
                        break;
                }
                // Returning true consumes every event, so the view's own onTouchEvent never runs
                // and its regular click and long-click listeners do not fire.
                return true;
            }
        });
    }




}
