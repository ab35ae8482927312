// Stand-in for the maker's UI library (com.iflytek.lab.widget): written from the app's calls.
package com.iflytek.lab.widget.PullToRefreshView;

import android.content.Context;
import android.util.AttributeSet;

import com.iflytek.lab.widget.ProgressWebView;

/** A ProgressWebView that can be pulled down to refresh while scrolled to its top. */
public class PullToRefreshProgressWebView extends PullToRefreshBase<ProgressWebView> {

    public PullToRefreshProgressWebView(Context context) {
        super(context);
    }

    public PullToRefreshProgressWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ProgressWebView createRefreshableView(Context context, AttributeSet attrs) {
        return new ProgressWebView(context);
    }

    @Override
    protected boolean isReadyForPullDown() {
        return getRefreshableView().getScrollY() == 0;
    }
}
