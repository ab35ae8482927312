// Stand-in for the maker's UI library (com.iflytek.lab.widget): written from the app's calls.
package com.iflytek.lab.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

/**
 * A list that asks for more rows when scrolled to its end: OnLoadingMoreListener.onLoading runs
 * once until setLoadingMore(false); nothing is asked after setIsLoadAll(true).
 */
public class AutoLoadMoreListView extends ListView implements AbsListView.OnScrollListener {

    public interface OnLoadingMoreListener {
        void onLoading();
    }

    private final TextView footer;
    private OnLoadingMoreListener listener;
    private boolean loadAll;
    private boolean loadingMore;

    public AutoLoadMoreListView(Context context) {
        this(context, null);
    }

    public AutoLoadMoreListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        footer = new TextView(context);
        footer.setGravity(Gravity.CENTER);
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
        footer.setPadding(0, pad, 0, pad);
        addFooterView(footer, null, false);
        updateFooter();
        super.setOnScrollListener(this);
    }

    public void setOnLoadingMoreListener(OnLoadingMoreListener listener) {
        this.listener = listener;
    }

    public void setIsLoadAll(boolean loadAll) {
        this.loadAll = loadAll;
        updateFooter();
    }

    public void setLoadingMore(boolean loadingMore) {
        this.loadingMore = loadingMore;
        updateFooter();
    }

    private void updateFooter() {
        footer.setText(loadAll ? "已全部加载" : loadingMore ? "正在加载..." : "");
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        int dataCount = totalItemCount - getHeaderViewsCount() - getFooterViewsCount();
        if (listener == null || loadAll || loadingMore || dataCount <= 0) {
            return;
        }
        if (firstVisibleItem + visibleItemCount >= totalItemCount) {
            setLoadingMore(true);
            listener.onLoading();
        }
    }
}
