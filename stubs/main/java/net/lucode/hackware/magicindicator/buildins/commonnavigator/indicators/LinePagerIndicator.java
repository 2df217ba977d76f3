package net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import net.lucode.hackware.magicindicator.buildins.commonnavigator.a.c;

/**
 * Stand-in (MagicIndicator library): a line under the selected title, as wide as its span,
 * yOffset pixels above the bottom.
 */
public class LinePagerIndicator extends View implements c {
    public static final int MODE_MATCH_EDGE = 0;
    public static final int MODE_WRAP_CONTENT = 1;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mode;
    private float yOffset;
    private int left;
    private int right;

    public LinePagerIndicator(Context context) {
        super(context);
    }

    /**
     * mode is never read here, so the line always spans the whole title. In the library,
     * MODE_WRAP_CONTENT fits the line to the text instead.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setYOffset(float yOffset) {
        this.yOffset = yOffset;
    }

    public void setColors(Integer... colors) {
        paint.setColor(colors[0]);
    }

    @Override
    public void a(int left, int right) {
        this.left = left;
        this.right = right;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float height = 3 * getResources().getDisplayMetrics().density;
        float bottom = getHeight() - yOffset;
        canvas.drawRect(left, bottom - height, right, bottom, paint);
    }
}
