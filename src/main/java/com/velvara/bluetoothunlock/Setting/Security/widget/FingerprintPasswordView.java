/*
 * Draws a fingerprint icon that, in status 1, plays a scanning animation and, in any other status,
 * shows a static success or fail image. onSizeChanged centres a rectangle sized to the idle
 * fingerprint bitmap and puts the scan line at its top. onDraw reads that rectangle and scanY, so
 * drawing depends on sizing having run first. During scanning, each frame reveals the scan image
 * above a line moving 3 pixels down, then invalidates itself to request the next frame.
 */
package com.velvara.bluetoothunlock.Setting.Security.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import com.velvara.bluetoothunlock.R;

public class FingerprintPasswordView extends View {

    /**
     * The scan line's bottom edge, in view pixels. It starts at the fingerprint's top and loops
     * between its top and bottom.
     */
    private int scanY = 0;
    private Rect fingerprintRect;
    private Rect scanLineSrc;
    private Rect scanLineRect;
    /**
     * 1 means scanning, the default. 2 means success, and any other value shows the fail image.
     */
    private int status = 1;
    private int viewWidth, viewHeight;
    private Bitmap fingerprintBitmap;
    private Bitmap scanLineBitmap;
    private Drawable idleDrawable;
    private Drawable scanDrawable;
    private Drawable successDrawable;
    private Drawable failDrawable;

    public FingerprintPasswordView(Context context) {
        this(context, null);
    }

    public FingerprintPasswordView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FingerprintPasswordView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initDrawables();
    }

    private void initDrawables() {
        idleDrawable = ContextCompat.getDrawable(getContext(), R.drawable.fingerprint_idle);
        scanDrawable = ContextCompat.getDrawable(getContext(), R.drawable.fingerprint_scan);
        successDrawable = ContextCompat.getDrawable(getContext(), R.drawable.fingerprint_success);
        failDrawable = ContextCompat.getDrawable(getContext(), R.drawable.fingerprint_fail);
        // This bitmap is only used for its size, which centres the fingerprint rectangle and
        // bounds the scan range.
        fingerprintBitmap = ((BitmapDrawable) ContextCompat.getDrawable(getContext(), R.drawable.fingerprint_idle)).getBitmap();
        scanLineBitmap = ((BitmapDrawable) ContextCompat.getDrawable(getContext(), R.drawable.fingerprint_scan_line)).getBitmap();
        // The source rectangle covers the whole scan-line bitmap, so the bitmap is stretched to
        // the full view width when drawn.
        scanLineSrc = new Rect(0, 0, scanLineBitmap.getWidth(), scanLineBitmap.getHeight());
        scanLineRect = new Rect();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (status == 1) {
            idleDrawable.setBounds(fingerprintRect);
            idleDrawable.draw(canvas);

            scanDrawable.setBounds(fingerprintRect);
            canvas.save();
            // Clipping to everything above scanY reveals the scanned image only where the line has
            // passed, so the highlighted part grows downward.
            canvas.clipRect(0, 0, viewWidth, scanY);
            scanDrawable.draw(canvas);
            canvas.restore();

            scanLineRect.set(0, scanY - scanLineBitmap.getHeight(), viewWidth, scanY);
            canvas.drawBitmap(scanLineBitmap, scanLineSrc, scanLineRect, null);

            // For example, with a view height of 300 and a bitmap height of 200, the top is 50 and
            // the bottom is 250. Once scanY reaches 250 it jumps back to 50.
            if (scanY >= (viewHeight - ((viewHeight - fingerprintBitmap.getHeight()) / 2))) {
                scanY = (viewHeight - fingerprintBitmap.getHeight()) / 2;
            }
            scanY += 3;

            // Invalidating from inside onDraw schedules the next frame. The animation keeps
            // running for as long as status stays 1.
            invalidate();
        } else {
            Drawable drawable;
            if (status == 2) {
                successDrawable.setBounds(fingerprintRect);
                drawable = successDrawable;
            } else {
                failDrawable.setBounds(fingerprintRect);
                drawable = failDrawable;
            }
            drawable.draw(canvas);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = getMeasuredWidth();
        viewHeight = getMeasuredHeight();
        // The bitmap is centred: a 400-pixel-wide view with a 200-pixel bitmap gives x = 100.
        int x = (viewWidth - fingerprintBitmap.getWidth()) / 2;
        int y = (viewHeight - fingerprintBitmap.getHeight()) / 2;
        fingerprintRect = new Rect(x, y, x + fingerprintBitmap.getWidth(), y + fingerprintBitmap.getHeight());
        scanY = (viewHeight - fingerprintBitmap.getHeight()) / 2;
    }

    /**
     * Switching back to 1 restarts the scan loop, because the next onDraw invalidates again.
     */
    public void setStatus(int status) {
        this.status = status;
        this.invalidate();
    }
}
