package net.lucode.hackware.magicindicator.buildins.commonnavigator;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import net.lucode.hackware.magicindicator.buildins.commonnavigator.a.a_2;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.a.c;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.a.d;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in (MagicIndicator library): a scrolling row of the adapter's titles with the indicator
 * line under the selected one.
 */
public class CommonNavigator extends FrameLayout {
    private a_2 adapter;
    private final HorizontalScrollView scroll;
    private final LinearLayout titleRow;
    private final FrameLayout content;
    private final List<View> titles = new ArrayList<>();
    private c indicator;
    private int selected;

    public CommonNavigator(Context context) {
        super(context);
        scroll = new HorizontalScrollView(context);
        scroll.setHorizontalScrollBarEnabled(false);
        content = new FrameLayout(context);
        titleRow = new LinearLayout(context);
        content.addView(titleRow, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        scroll.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addView(scroll, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setAdapter(a_2 adapter) {
        this.adapter = adapter;
        build();
    }

    private void build() {
        titleRow.removeAllViews();
        titles.clear();
        if (indicator instanceof View) {
            content.removeView((View) indicator);
        }
        int count = adapter.a();
        for (int i = 0; i < count; i++) {
            View title = (View) adapter.a(getContext(), i);
            titles.add(title);
            titleRow.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        indicator = adapter.a(getContext());
        if (indicator instanceof View) {
            content.addView((View) indicator, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        select(Math.min(selected, Math.max(0, count - 1)));
    }

    /** Marks the title of page position, moves the line under it and scrolls it into the middle. */
    public void select(int position) {
        selected = position;
        for (int i = 0; i < titles.size(); i++) {
            ((d) titles.get(i)).a(i == position);
        }
        // The line and the scroll jump straight to the selected title once layout has run. In the
        // library they glide along with the pager's scroll offset, which this stub's
        // MagicIndicator ignores.
        post(new Runnable() {
            @Override
            public void run() {
                if (indicator != null && selected < titles.size()) {
                    View title = titles.get(selected);
                    indicator.a(title.getLeft(), title.getRight());
                    scroll.scrollTo(title.getLeft() - (scroll.getWidth() - title.getWidth()) / 2, 0);
                }
            }
        });
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (indicator != null && selected < titles.size()) {
            View title = titles.get(selected);
            indicator.a(title.getLeft(), title.getRight());
        }
    }
}
