/*
 * A ListView that asks a listener for more rows when the user stops scrolling at the last item,
 * and shows a footer row with a progress bar and status text while it waits. The list is its own
 * scroll listener: onScroll records the item count and onScrollStateChanged decides when to load.
 * The loading flag blocks repeat requests until the caller reports the result through hideFooter,
 * showNoMoreData or showLoadFailed, and each of these clears the flag.
 */
package com.velvara.bluetoothunlock.Widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velvara.bluetoothunlock.R;

public class LoadMoreListView extends ListView implements AbsListView.OnScrollListener
{
    private View footerView;
    private TextView footerText;
    private ProgressBar progressBar;
    private boolean loading = false;
    private int totalItemCount;
    private OnLoadMoreListener loadMoreListener;

    public LoadMoreListView(Context context)
    {
        super(context);
        initFooter(context);
    }

    public LoadMoreListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initFooter(context);
    }

    public LoadMoreListView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        initFooter(context);
    }

    private void initFooter(Context context)
    {
        // The footer is inflated with a null parent, so layout parameters on the footer layout's
        // root are not applied. This one view is added and removed as the footer.
        footerView = LayoutInflater.from(context).inflate(R.layout.listview_footer, null);
        progressBar = (ProgressBar) footerView.findViewById(R.id.load_more_progress);
        footerText = (TextView) footerView.findViewById(R.id.load_more_text);
        // Setting another scroll listener on this list later replaces this one and stops
        // load-more.
        this.setOnScrollListener(this);
    }

    public void hideFooter()
    {
        loading = false;
        this.removeFooterView(footerView);
    }

    public void showNoMoreData()
    {
        loading = false;
        if(getFooterViewsCount() == 0)
        {
            addFooterView(footerView);
        }
        progressBar.setVisibility(View.GONE);
        footerText.setText(R.string.loading_complete);
    }

    public void showLoadFailed()
    {
        loading = false;
        progressBar.setVisibility(View.GONE);
        footerText.setText(R.string.loading_failed);
        if(getFooterViewsCount() == 0)
        {
            addFooterView(footerView);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
    {
        this.totalItemCount = totalItemCount;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState)
    {
        int lastVisiblePosition = view.getLastVisiblePosition();
        // Runs only once scrolling has settled and the last adapter position, footers included, is
        // visible. For example, with 20 rows and no footer, totalItemCount is 20 and the check
        // needs position 19.
        if(!loading && scrollState == SCROLL_STATE_IDLE && lastVisiblePosition == totalItemCount - 1)
        {
            loading = true;
            // Removing the footer before adding it keeps a single copy when an earlier result
            // message is still shown.
            if(getFooterViewsCount() > 0)
            {
                removeFooterView(footerView);
            }
            addFooterView(footerView);
            progressBar.setVisibility(VISIBLE);
            footerText.setText(R.string.loading);

            if(loadMoreListener != null)
            {
                loadMoreListener.onLoadMore();
            }
        }
    }

    public void setOnLoadMoreListener(OnLoadMoreListener listener)
    {
        this.loadMoreListener = listener;
    }

    public interface OnLoadMoreListener
    {
        void onLoadMore();
    }
}
