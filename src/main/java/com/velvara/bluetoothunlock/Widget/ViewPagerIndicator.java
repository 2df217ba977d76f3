/*
 * Keeps a row of dot images in step with a ViewPager and tells the pager's fragments which page is
 * showing. The constructor and setPageCount fill the container with one dot per page, with the
 * first dot focused. On page selection the dots are refreshed, fragments implementing
 * StateListener are told false if hidden and true if shown, and the hosting MainActivity updates
 * its status text. The object acts only once it is registered as the pager's page change listener,
 * and the context must be a MainActivity that is also a FragmentActivity.
 */
package com.velvara.bluetoothunlock.Widget;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.velvara.bluetoothunlock.Main.MainActivity;
import com.velvara.bluetoothunlock.Main.callback.StateListener;
import com.velvara.bluetoothunlock.R;
import com.velvara.bluetoothunlock.Utils.AppLog;

import java.util.ArrayList;
import java.util.List;

public class ViewPagerIndicator implements ViewPager.OnPageChangeListener
{
    private Context context;
    private int count;
    private ViewPager viewPager;
    private LinearLayout container;
    private List<ImageView> indicators = new ArrayList<>();

    public ViewPagerIndicator(Context context, ViewPager viewPager, LinearLayout container, int count)
    {
        this.context = context;
        this.viewPager = viewPager;
        this.container = container;
        this.container.removeAllViews();
        this.count = count;
        indicators.clear();
        for(int i = 0; i < count; i++)
        {
            ImageView imageView = new ImageView(context);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // Margins are in pixels, so 10 on each side puts 20 px between neighbouring dots.
            layoutParams.leftMargin = 10;
            layoutParams.rightMargin = 10;
            layoutParams.gravity = Gravity.CENTER;
            imageView.setImageResource(i == 0 ? R.drawable.ic_page_indicator_focused : R.drawable.ic_page_indicator);
            container.addView(imageView, layoutParams);
            indicators.add(imageView);
        }
    }

    /**
     * 生成FragmentPager的Tag
     */
    private String makeFragmentTag(int viewId, int position)
    {
        // Follows the tag pattern FragmentPagerAdapter gives its fragments, which is what lets the
        // lookups find the pager's pages.
        return "android:switcher:" + viewId + ":" + position;
    }

    @Override
    public void onPageSelected(int position)
    {
        AppLog.debug("ViewPagerIndicator", "onPageSelected: " + position);
        // -2 is a special value: every page fragment is told it is hidden, and the dots are left
        // unchanged.
        if(position == -2)
        {
            for(int i = 0; i < count; i++)
            {
                String tag = makeFragmentTag(viewPager.getId(), i);
                Fragment fragment = ((FragmentActivity) context).getSupportFragmentManager().findFragmentByTag(tag);
                if(fragment != null && fragment instanceof StateListener)
                {
                    ((StateListener) fragment).onStateChanged(false);
                }
            }
            return;
        }
        updateIndicators(position);
        for(int i = 0; i < count; i++)
        {
            // position % count turns a position beyond the page count into a page index; for
            // example, position 7 with 3 pages selects page 1. Apart from -2, position is expected
            // to be non-negative.
            if(position % count != i)
            {
                String tag = makeFragmentTag(viewPager.getId(), i);
                Fragment fragment = ((FragmentActivity) context).getSupportFragmentManager().findFragmentByTag(tag);
                if(fragment != null && fragment instanceof StateListener)
                {
                    ((StateListener) fragment).onStateChanged(false);
                }
            }
        }
        if(count > 0 && indicators != null)
        {
            indicators.get(position % count).setImageResource(R.drawable.ic_page_indicator_focused);
            String tag = makeFragmentTag(viewPager.getId(), position % count);
            Fragment fragment = ((FragmentActivity) context).getSupportFragmentManager().findFragmentByTag(tag);
            if(fragment != null && fragment instanceof StateListener)
            {
                ((StateListener) fragment).onStateChanged(true);
            }
            ((MainActivity) context).updateStatusText(position);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {

    }

    @Override
    public void onPageScrollStateChanged(int state)
    {

    }

    /**
     * Rebuilds the dots as the constructor does and moves the focus back to the first dot; the
     * pager itself is not changed.
     */
    public void setPageCount(int count)
    {
        container.removeAllViews();
        this.count = count;
        indicators.clear();
        for(int i = 0; i < count; i++)
        {
            ImageView imageView = new ImageView(context);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            layoutParams.leftMargin = 10;
            layoutParams.rightMargin = 10;
            layoutParams.gravity = Gravity.CENTER;
            imageView.setImageResource(i == 0 ? R.drawable.ic_page_indicator_focused : R.drawable.ic_page_indicator);
            container.addView(imageView, layoutParams);
            indicators.add(imageView);
        }
    }

    public void updateIndicators(int current)
    {
        // Clears every dot except the current one, then focuses the current dot and updates the
        // status text. With a count of 0, nothing is touched.
        for(int i = 0; i < count; i++)
        {
            if(current % count == i)
            {
                continue;
            }
            indicators.get(i).setImageResource(R.drawable.ic_page_indicator);
        }
        if(count > 0 && indicators != null)
        {
            indicators.get(current % count).setImageResource(R.drawable.ic_page_indicator_focused);
            ((MainActivity) context).updateStatusText(current);
        }
    }
}
