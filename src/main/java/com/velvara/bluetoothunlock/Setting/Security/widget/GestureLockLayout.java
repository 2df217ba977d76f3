/*
 * Draws a square grid of dots and records the dots a finger crosses in one stroke, each dot at
 * most once, then judges the stroke when the finger lifts. In mode 0 the first long-enough stroke
 * is kept and the next stroke is compared with it, with results going to GestureLockListener. In
 * any other mode the stroke's dot indices, written as digits, are compared with answer, and the
 * result goes to OnLockVerifyListener. After a stroke the pad ignores touches for RESET_DELAY
 * milliseconds, then clears.
 */
package com.velvara.bluetoothunlock.Setting.Security.widget;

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
 * Gesture pad: a dotCount x dotCount grid of dots, numbered from 0 row by row. A pattern is the
 * dots touched in one stroke. Mode 0 sets a pattern (drawn twice, both at least minCount dots);
 * mode 1 checks a stroke against the answer, the digits of the dots in order.
 */
public class GestureLockLayout extends View {
    /**
     * Milliseconds the finished stroke stays drawn, with touches ignored, before the pad clears.
     */
    private static final long RESET_DELAY = 600;

    public interface GestureLockListener {
        void onConnectCountUnmatched(int lessNum, int total);

        void onFirstPasswordFinished(List<Integer> list);

        void onSetPasswordFinished(boolean equals, List<Integer> list);
    }

    public interface OnLockVerifyListener {
        void onVerifyComplete(boolean isMatch);

        void onDotSelected(int choosenIndex);

        void onTouchReset();
    }

    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<Integer> chosen = new ArrayList<>();
    /**
     * Used in mode 0 only: the first accepted stroke, kept until a second stroke fails to equal
     * it.
     */
    private List<Integer> firstPattern;
    private int dotCount = 3;
    private int minCount = 4;
    private int mode;
    /**
     * Held for callers only; the view itself never changes it.
     */
    private int tryTimes;
    private int choosenSize;
    /**
     * The digits of the expected dots in order, e.g. "0248" for dots 0, 2, 4 and 8.
     */
    private String answer = "";
    private boolean touchable = true;
    private GestureLockListener lockListener;
    private OnLockVerifyListener verifyListener;

    public GestureLockLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint.setColor(Color.parseColor("#3880E1"));
        linePaint.setStrokeWidth(6 * context.getResources().getDisplayMetrics().density);
    }

    public void setMinCount(int minCount) {
        this.minCount = minCount;
    }

    public void setDotCount(int dotCount) {
        this.dotCount = dotCount;
        invalidate();
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }

    public void setTryTimes(int tryTimes) {
        this.tryTimes = tryTimes;
    }

    public int getTryTimes() {
        return tryTimes;
    }

    /** Dots in the last finished stroke. */
    public int getChoosenSize() {
        return choosenSize;
    }

    public void setTouchable(boolean touchable) {
        this.touchable = touchable;
    }

    public void setOnLockResetListener(GestureLockListener listener) {
        this.lockListener = listener;
    }

    public void setOnLockVerifyListener(OnLockVerifyListener listener) {
        this.verifyListener = listener;
    }

    private float cell() {
        // The side of one grid cell is the shorter view side split into dotCount parts, so on a
        // non-square view the grid sits in the top-left corner. For example, a 300 x 400 view with
        // 3 dots gives cells of 100.
        return Math.min(getWidth(), getHeight()) / (float) dotCount;
    }

    private float centerX(int index) {
        return (index % dotCount + 0.5f) * cell();
    }

    private float centerY(int index) {
        return (index / dotCount + 0.5f) * cell();
    }

    /** The dot under (x, y), or -1. */
    private int dotAt(float x, float y) {
        // The hit radius is a third of the cell, twice the drawn dot radius, so a finger near a
        // dot still picks it.
        float radius = cell() / 3;
        for (int i = 0; i < dotCount * dotCount; i++) {
            float dx = x - centerX(i);
            float dy = y - centerY(i);
            if (dx * dx + dy * dy <= radius * radius) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchable) {
            return true;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                int dot = dotAt(event.getX(), event.getY());
                // A dot already in the stroke is skipped, so a pattern never repeats a dot.
                if (dot >= 0 && !chosen.contains(dot)) {
                    chosen.add(dot);
                    if (verifyListener != null) {
                        verifyListener.onDotSelected(dot);
                    }
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
                finishStroke();
                return true;
            // A cancelled gesture drops the stroke with no callback and without disabling touches.
            case MotionEvent.ACTION_CANCEL:
                chosen.clear();
                invalidate();
                return true;
            default:
                return true;
        }
    }

    private void finishStroke() {
        // A stroke that touched no dot is ignored and leaves the pad touchable.
        if (chosen.isEmpty()) {
            return;
        }
        // The copy handed to listeners stays intact when the delayed reset clears chosen.
        List<Integer> pattern = new ArrayList<>(chosen);
        choosenSize = pattern.size();
        touchable = false;
        if (mode == 0) {
            // A short stroke is reported and leaves firstPattern alone, so a first pattern already
            // kept still waits for its repeat.
            if (pattern.size() < minCount) {
                if (lockListener != null) {
                    lockListener.onConnectCountUnmatched(pattern.size(), minCount);
                }
            } else if (firstPattern == null) {
                firstPattern = pattern;
                if (lockListener != null) {
                    lockListener.onFirstPasswordFinished(pattern);
                }
            } else {
                boolean equals = firstPattern.equals(pattern);
                // A second stroke that differs drops the first one, so the next stroke starts the
                // setting over.
                if (!equals) {
                    firstPattern = null;
                }
                if (lockListener != null) {
                    lockListener.onSetPasswordFinished(equals, pattern);
                }
            }
        } else if (verifyListener != null) {
            // Indices are joined with no separator: dots 0, 4 and 8 make "048", which must equal
            // answer exactly.
            verifyListener.onVerifyComplete(digits(pattern).equals(answer));
        }
        postDelayed(new Runnable() {
            @Override
            public void run() {
                chosen.clear();
                touchable = true;
                invalidate();
                // The reset is reported to the verify listener in either mode, once the stroke has
                // been cleared.
                if (verifyListener != null) {
                    verifyListener.onTouchReset();
                }
            }
        }, RESET_DELAY);
    }

    private static String digits(List<Integer> pattern) {
        StringBuilder builder = new StringBuilder();
        for (Integer dot : pattern) {
            builder.append(dot);
        }
        return builder.toString();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Dots are drawn at a sixth of the cell. Lines are drawn first so the dots cover their
        // ends.
        float radius = cell() / 6;
        for (int i = 1; i < chosen.size(); i++) {
            canvas.drawLine(centerX(chosen.get(i - 1)), centerY(chosen.get(i - 1)),
                    centerX(chosen.get(i)), centerY(chosen.get(i)), linePaint);
        }
        for (int i = 0; i < dotCount * dotCount; i++) {
            // Dots in the current stroke take the line colour; the others take the second colour.
            dotPaint.setColor(chosen.contains(i) ? Color.parseColor("#3880E1") : Color.parseColor("#B8C4D6"));
            canvas.drawCircle(centerX(i), centerY(i), radius, dotPaint);
        }
    }
}
