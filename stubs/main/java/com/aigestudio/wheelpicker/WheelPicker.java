package com.aigestudio.wheelpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the WheelPicker library's wheel (not served by any registry; only what the app
 * calls): a column of items, the selected one in the middle; dragging up or down moves the
 * selection one item per item height and reports it to the listener.
 */
public class WheelPicker extends View {
    public interface OnItemSelectedListener {
        void onItemSelected(WheelPicker picker, Object data, int position);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private List<?> data = new ArrayList<>();
    private int selected;
    private int visibleItems = 5;
    private int itemColor = Color.GRAY;
    private int selectedColor = Color.BLACK;
    private float downY;
    private OnItemSelectedListener listener;

    public WheelPicker(Context context) {
        this(context, null);
    }

    public WheelPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(18 * context.getResources().getDisplayMetrics().scaledDensity);
    }

    public void setData(List<?> data) {
        this.data = data;
        setSelectedItemPosition(Math.min(selected, Math.max(0, data.size() - 1)));
    }

    public List<?> getData() {
        return data;
    }

    public void setSelectedItemPosition(int position) {
        selected = Math.max(0, Math.min(position, data.size() - 1));
        invalidate();
    }

    public int getCurrentItemPosition() {
        return selected;
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    public void setVisibleItemCount(int count) {
        visibleItems = count;
        invalidate();
    }

    public void setItemTextColor(int color) {
        itemColor = color;
        invalidate();
    }

    public void setSelectedItemTextColor(int color) {
        selectedColor = color;
        invalidate();
    }

    private float itemHeight() {
        return Math.max(1f, (float) getHeight() / visibleItems);
    }

    /** Moves the selection by steps items and reports it. */
    protected void move(int steps) {
        int target = Math.max(0, Math.min(selected + steps, data.size() - 1));
        if (target != selected) {
            setSelectedItemPosition(target);
            if (listener != null) {
                listener.onItemSelected(this, data.get(target), target);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // Each full item height dragged moves the selection one step, and the selection is
                // reported on every step, even mid-drag. Motion stops as soon as the finger lifts.
                // The library's wheel instead scrolls smoothly, keeps flinging after release and
                // reports when it settles.
                int steps = (int) ((downY - event.getY()) / itemHeight());
                if (steps != 0) {
                    move(steps);
                    downY = event.getY();
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float height = itemHeight();
        int middle = visibleItems / 2;
        // Items are drawn flat: the selected item sits in the middle slot, with visibleItems / 2
        // items on each side and no wrap-around past either end. The library can also curve the
        // wheel and cycle the data.
        for (int i = -middle; i <= middle; i++) {
            int position = selected + i;
            if (position < 0 || position >= data.size()) {
                continue;
            }
            paint.setColor(i == 0 ? selectedColor : itemColor);
            float y = (middle + i) * height + height / 2 - (paint.descent() + paint.ascent()) / 2;
            canvas.drawText(String.valueOf(data.get(position)), getWidth() / 2f, y, paint);
        }
    }
}
