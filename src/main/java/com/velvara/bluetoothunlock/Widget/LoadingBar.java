/*
 * A spinner View that redraws on every animation frame around the canvas centre. A ValueAnimator
 * built in init sweeps progress from 0 to 1 each second and repeats without end; each update calls
 * invalidate, so onDraw runs again. The public secondary flag makes onDraw trace either a moving
 * arc of a radius-100 circle or a two-stroke tick, cut from a PathMeasure of the full outline.
 * Attaching restarts the animator if it is not running, and detaching cancels it.
 */
package com.velvara.bluetoothunlock.Widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.velvara.bluetoothunlock.R;

public class LoadingBar extends View
{
    private Paint circlePaint;
    private PathMeasure circleMeasure;
    private Path circlePath;

    private Paint zigzagPaint;
    private PathMeasure zigzagMeasure;
    private Path zigzagPath;

    private float progress;
    private ValueAnimator animator;

    public LoadingBar(Context context)
    {
        super(context);
        init();
    }

    public LoadingBar(Context context, @Nullable AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public LoadingBar(Context context, @Nullable AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public LoadingBar(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init()
    {
        circlePath = new Path();
        // The circle is centred on the origin because onDraw moves the origin to the canvas
        // centre. Its length is about 628.
        circlePath.addCircle(0, 0, 100, Path.Direction.CW);
        circleMeasure = new PathMeasure(circlePath, false);
        circlePaint = new Paint();
        circlePaint.setStrokeWidth(20);
        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setAntiAlias(true);
        circlePaint.setColor(getResources().getColor(R.color.colorGreen));

        animator = ValueAnimator.ofFloat(0, 1);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate(ValueAnimator animation)
            {
                progress = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.setDuration(1000);
        animator.setRepeatCount(1);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.start();

        zigzagPath = new Path();
        // The tick uses the same centred coordinates: one stroke down-right to the origin, then a
        // longer one up-right, about 182 units in all.
        zigzagPath.moveTo(-50, -50);
        zigzagPath.lineTo(0, 0);
        zigzagPath.lineTo(50, -100);
        zigzagMeasure = new PathMeasure(zigzagPath, false);
        zigzagPaint = new Paint();
        zigzagPaint.setStrokeWidth(20);
        zigzagPaint.setColor(getResources().getColor(R.color.colorGreen));
        zigzagPaint.setStyle(Paint.Style.STROKE);
        zigzagPaint.setAntiAlias(true);
        zigzagPaint.setStrokeCap(Paint.Cap.ROUND);
        zigzagPaint.setStrokeJoin(Paint.Join.ROUND);
    }

    /**
     * Picks the shape onDraw traces. It is read each frame, so a change shows on the next redraw.
     */
    public boolean secondary;
    private Path drawnPath = new Path();

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // init already started the animator, so this only restarts it, from zero, after a detach
        // has cancelled it.
        if(!animator.isStarted())
        {
            animator.start();
        }
    }

    @Override
    protected void onDetachedFromWindow()
    {
        animator.cancel();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        canvas.drawColor(Color.TRANSPARENT);
        drawnPath.rLineTo(0, 0);
        drawnPath.reset();

        int width = canvas.getWidth();
        int height = canvas.getHeight();
        canvas.translate(width / 2, height / 2);
        if(!secondary)
        {
            // The head sits at progress times the length, and the tail trails by a window that
            // grows to half the circle at 0.5, then shrinks. At 0.25 the arc runs 0 to 157, at 0.5
            // it runs 0 to 314, at 0.75 it runs 314 to 471, and at 1 it is empty.
            float stop = circleMeasure.getLength() * progress;
            float start = (float) (stop - ((0.5 - Math.abs(progress - 0.5)) * circleMeasure.getLength()));
            drawnPath.moveTo(100, 0);
            circleMeasure.getSegment(start, stop, drawnPath, true);
            canvas.drawPath(drawnPath, circlePaint);
        }
        else
        {
            // The tick grows from its first point as progress rises, then starts empty again on
            // the next cycle.
            float end = zigzagMeasure.getLength() * progress;
            zigzagMeasure.getSegment(0, end, drawnPath, true);
            circlePath.addCircle(0, 0, 100, Path.Direction.CW);
            canvas.drawPath(drawnPath, zigzagPaint);
        }
    }
}
