/*
 * Marker type that adds nothing to ViewPager.OnPageChangeListener.
 */
package com.velvara.bluetoothunlock.Widget;

import android.support.v4.view.ViewPager;

public interface PageIndicator extends ViewPager.OnPageChangeListener
{
}
