package net.lucode.hackware.magicindicator.buildins.commonnavigator.a;

import android.content.Context;

/**
 * Stand-in (MagicIndicator library): the app's adapter of the title strip: a() is the page count,
 * a(Context) makes the indicator, a(Context, index) makes the title of a page.
 */
public abstract class a_2 {
    public abstract int a();

    public abstract c a(Context context);

    public abstract d a(Context context, int index);
}
