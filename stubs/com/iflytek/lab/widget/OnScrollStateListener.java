// Stand-in for the maker's UI library (com.iflytek.lab.widget): written from the app's calls.
package com.iflytek.lab.widget;

import android.widget.AbsListView;

/** A list scroll listener where only the state changes need handling. */
public abstract class OnScrollStateListener implements AbsListView.OnScrollListener {

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }
}
