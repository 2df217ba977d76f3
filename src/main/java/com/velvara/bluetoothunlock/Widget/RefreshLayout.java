/*
 * Watches every touch, then passes it to SwipeRefreshLayout unchanged, so pull-down refresh keeps
 * working. Each press records its Y. On release, an upward drag longer than the touch slop, while
 * the list is at its end, sets loading and calls onLoad. The loading flag blocks further loads
 * until the caller clears it.
 */
package com.velvara.bluetoothunlock.Widget;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;

/**
 * Pull down to refresh (SwipeRefreshLayout), and pull up at the end of its list to load more:
 * OnLoadListener.onLoad runs once per pull until setLoading(false).
 */
public class RefreshLayout extends SwipeRefreshLayout {

    public interface OnLoadListener {
        void onLoad();
    }

    private final int touchSlop;
    private OnLoadListener loadListener;
    private boolean loading;
    private float downY;

    public RefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnLoadListener(OnLoadListener listener) {
        this.loadListener = listener;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    private boolean listAtEnd() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof AbsListView) {
                // Only the first AbsListView child counts; canScrollVertically(1) being false
                // means its last row is fully shown. Without a list child the method returns
                // false, so no load fires.
                return !child.canScrollVertically(1);
            }
        }
        return false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                // Example: with a slop of 8 px, a press at y=500 released at y=490 is a 10 px
                // upward pull and qualifies; a release at y=495 is only 5 px and does not.
                if (downY - event.getY() > touchSlop && !loading && loadListener != null && listAtEnd()) {
                    loading = true;
                    loadListener.onLoad();
                }
                break;
            default:
                break;
        }
        return super.dispatchTouchEvent(event);
    }
}
