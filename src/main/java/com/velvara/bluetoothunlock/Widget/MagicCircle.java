/*
 * A filled blob that stretches from a circle, slides right and settles as a circle again, driven
 * by a time from 0 to 1 passed to setmInterpolatedTime. onLayout derives the radius and the Bézier
 * control length from the view size. onDraw picks one of five phases, and each phase first replays
 * the previous phase at its end time before adding its own change, so the shape stays continuous
 * at 0.2, 0.5, 0.8 and 0.9. Four cubic curves join the four anchors, and the whole shape shifts
 * right once time passes 0.2.
 */
package com.velvara.bluetoothunlock.Widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;

public class MagicCircle extends View implements Cloneable {
    private float radius, controlLength, scaleWidth, interpolatedTime;
    /**
     * kappa times the radius is the control length at which four cubic curves closely follow a
     * circle.
     */
    private float kappa = 0.55191505f, handleRadius, handleOffset;

    private Paint paint;
    private Path path;
    private Side topSide, bottomSide;
    private Handle topHandle, bottomHandle;
    private int viewWidth, viewHeight;

    public MagicCircle(Context context) {
        this(context, null);
    }

    public MagicCircle(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MagicCircle(Context context, AttributeSet attrs, int defstyleAttr) {
        super(context, attrs, defstyleAttr);

        init();
    }

    private void init() {
        paint = new Paint();
        paint.setColor(0xfffe626d);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(1f);
        paint.setAntiAlias(true);

        path = new Path();

        topHandle = new Handle();
        bottomHandle = new Handle();
        topSide = new Side();
        bottomSide = new Side();
    }

    /**
     * Resets the points to the circle, then pulls topHandle out along x by five times handleRadius
     * per unit of time; at 0.2 it sits at 2r, where r is radius.
     */
    private void phaseOne(float time) {
        positionPoints();
        topHandle.setX(this.radius + handleRadius * time * 5);
    }

    /**
     * An anchor whose two controls share its y, so the outline passes through it horizontally.
     */
    class Side {
        public float x, y;

        public PointF leftControl = new PointF();
        public PointF rightControl = new PointF();

        public void shiftX(float offset) {
            x += offset;
            leftControl.x += offset;
            rightControl.x += offset;
        }

        public void setY(float y) {
            this.y = y;
            leftControl.y = y;
            rightControl.y = y;
        }
    }

    /**
     * An anchor whose controls share its x. offsetControlsY moves the controls apart along y, or
     * together for a negative offset.
     */
    class Handle {
        public float x, y;
        public PointF leftControl = new PointF();
        public PointF rightControl = new PointF();

        public void shiftX(float offset) {
            x += offset;
            leftControl.x += offset;
            rightControl.x += offset;
        }

        public void offsetControlsY(float offset) {
            leftControl.y -= offset;
            rightControl.y += offset;
        }

        public void setX(float x) {
            this.x = x;
            leftControl.x = x;
            rightControl.x = x;
        }
    }

    /**
     * Puts the points on a circle of radius r around the origin: Sides at (0, r) and (0, -r),
     * Handles at (r, 0) and (-r, 0), each with controls controlLength away.
     */
    private void positionPoints() {
        topSide.setY(this.radius);
        bottomSide.setY(-this.radius);

        bottomSide.x = 0.0f;
        topSide.x = 0.0f;

        bottomSide.leftControl.x = -this.controlLength;
        topSide.leftControl.x = -this.controlLength;

        bottomSide.rightControl.x = this.controlLength;
        topSide.rightControl.x = this.controlLength;

        topHandle.setX(this.radius);
        bottomHandle.setX(-this.radius);

        bottomHandle.y = 0.0f;
        topHandle.y = 0.0f;

        bottomHandle.leftControl.y = -this.controlLength;
        topHandle.leftControl.y = -this.controlLength;

        bottomHandle.rightControl.y = this.controlLength;
        topHandle.rightControl.y = this.controlLength;
    }

    private void phaseTwo(float time) {
        phaseOne(0.2f);

        // Maps 0.2..0.5 onto 0..1. By 0.5 both Sides have moved r/2 right and the handle controls
        // have spread by handleOffset.
        time = (time - 0.2f) * 3.3333333f;
        topSide.shiftX(handleRadius / 2 * time);
        bottomSide.shiftX(handleRadius / 2 * time);

        topHandle.offsetControlsY(handleOffset * time);
        bottomHandle.offsetControlsY(handleOffset * time);
    }

    private void phaseThree(float time) {
        phaseTwo(0.5f);

        // Maps 0.5..0.8 onto 0..1. By 0.8 the Sides have moved r in all, the handle controls are
        // back at circle length, and bottomHandle has moved from -r to -r/2.
        time = (time - 0.5f) * 3.3333333f;

        topSide.shiftX(handleRadius / 2 * time);
        bottomSide.shiftX(handleRadius / 2 * time);

        topHandle.offsetControlsY(-handleOffset * time);
        bottomHandle.offsetControlsY(-handleOffset * time);

        bottomHandle.shiftX(handleRadius / 2 * time);
    }

    private void phaseFour(float time) {
        phaseThree(0.8f);

        // Maps 0.8..0.9 onto 0..1. By 0.9 bottomHandle reaches x 0, so the points again form a
        // circle, now centred at (r, 0).
        time = (time - 0.8f) * 10;

        bottomHandle.shiftX(handleRadius / 2 * time);
    }

    private void phaseFive(float time) {
        phaseFour(0.9f);

        time = time - 0.9f;

        // Half a sine cycle over 0.9..1 pushes bottomHandle right by up to 0.2r at 0.95 and
        // returns it to 0 at 1.
        bottomHandle.shiftX((float) (radius * 0.2f * Math.sin(time * Math.PI * 10)));
    }


    @Override
    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        path.reset();

        canvas.translate(viewWidth / 2, viewHeight / 2);

        // A time outside 0..1 matches no branch, so the points keep the positions the previous
        // frame left them in.
        if (interpolatedTime >= 0 && interpolatedTime <= 0.2) {//第一阶段
            phaseOne(interpolatedTime);
        } else if (interpolatedTime > 0.2 && interpolatedTime <= 0.5) {//第二阶段
            phaseTwo(interpolatedTime);
        } else if (interpolatedTime > 0.5 && interpolatedTime <= 0.8) {//第三阶段
            phaseThree(interpolatedTime);
        } else if (interpolatedTime > 0.8 && interpolatedTime <= 0.9) {//第四阶段
            phaseFour(interpolatedTime);
        } else if (interpolatedTime > 0.9 && interpolatedTime <= 1f) {//第五阶段
            phaseFive(interpolatedTime);
        }

        float offset = 0.0f;
        // The shape slides right by the view width times the time past 0.2, e.g. 150 px at 0.5 in
        // a 500 px view, and does not move before 0.2.
        offset = scaleWidth * (interpolatedTime - 0.2f);
        if (!(offset > 0.0f)) {
            offset = 0.0f;
        }
        topSide.shiftX(offset);
        topHandle.shiftX(offset);
        bottomSide.shiftX(offset);
        bottomHandle.shiftX(offset);

        path.moveTo(topSide.x, topSide.y);
        path.cubicTo(topSide.rightControl.x, topSide.rightControl.y, topHandle.rightControl.x, topHandle.rightControl.y, topHandle.x, topHandle.y);
        path.cubicTo(topHandle.leftControl.x, topHandle.leftControl.y, bottomSide.rightControl.x, bottomSide.rightControl.y, bottomSide.x, bottomSide.y);
        path.cubicTo(bottomSide.leftControl.x, bottomSide.leftControl.y, bottomHandle.leftControl.x, bottomHandle.leftControl.y, bottomHandle.x, bottomHandle.y);
        path.cubicTo(bottomHandle.rightControl.x, bottomHandle.rightControl.y, topSide.leftControl.x, topSide.leftControl.y, topSide.x, topSide.y);
        canvas.drawPath(path, paint);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        this.viewWidth = getWidth();
        this.viewHeight = getHeight();

        int centerX = this.viewWidth / 2;
        int centerY = this.viewHeight / 2;
        // Radius is half the view height, using integer division; all shifts are sized from it.
        radius = this.viewHeight / 2;
        controlLength = kappa * radius;
        handleRadius = radius;
        handleOffset = controlLength * 0.45f;
        scaleWidth = viewWidth;
    }

    /**
     * Expects a color resource id, not a color value.
     */
    public void setColor(int color) {
        paint.setColor(getResources().getColor(color));
        invalidate();
    }

    public void setmInterpolatedTime(float ratio) {
        this.interpolatedTime = ratio;
        invalidate();
    }


}
