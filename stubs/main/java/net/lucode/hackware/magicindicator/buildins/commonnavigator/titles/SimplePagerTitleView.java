/*
 * A centred, padded text title that switches between normal and selected colours through
 * a(selected).
 */
package net.lucode.hackware.magicindicator.buildins.commonnavigator.titles;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import net.lucode.hackware.magicindicator.buildins.commonnavigator.a.d;

/**
 * Stand-in (MagicIndicator library): a title that takes the selected colour while its page is
 * current.
 */
public class SimplePagerTitleView extends TextView implements d {
    private int normalColor;
    private int selectedColor;

    public SimplePagerTitleView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        int padding = (int) (10 * context.getResources().getDisplayMetrics().density);
        setPadding(padding, 0, padding, 0);
    }

    public void setNormalColor(int color) {
        normalColor = color;
        setTextColor(color);
    }

    public void setSelectedColor(int color) {
        selectedColor = color;
    }

    @Override
    public void a(boolean selected) {
        setTextColor(selected ? selectedColor : normalColor);
    }
}
