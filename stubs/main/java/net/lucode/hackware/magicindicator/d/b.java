package net.lucode.hackware.magicindicator.d;

import android.content.Context;

/**
 * Stand-in for the MagicIndicator library's unit helper (library not served by any registry;
 * only what the app calls).
 */
public class b {
    /** dp to pixels. */
    public static int a(Context context, double dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5);
    }
}
