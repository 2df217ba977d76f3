/*
 * An ImageView whose three constructors all run init() to build a red, anti-aliased Paint, while
 * onDraw passes drawing straight to ImageView, so the view shows its image just as its parent
 * class would.
 */
package com.velvara.bluetoothunlock.Widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

public class BatteryImageView extends ImageView
{
    private int width;
    private int height;
    private Paint paint;

    public BatteryImageView(Context context)
    {
        super(context);
        init();
    }

    public BatteryImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public BatteryImageView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Every constructor calls this after super, so paint is set whichever constructor the layout
     * inflater or the calling code uses.
     */
    private void init()
    {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.RED);
        PorterDuffXfermode porterDuffXfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
        RectF rect = new RectF(0, 0, width, height);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
    }

    public void setOld(boolean old)
    {
    }
}
