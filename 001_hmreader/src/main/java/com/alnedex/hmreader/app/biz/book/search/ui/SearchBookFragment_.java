/*
 * Inflates fragment_search_book, looks up its views into the fields of SearchBookFragment and then
 * calls initView, and clears those fields again when the view is destroyed.
 */
package com.alnedex.hmreader.app.biz.book.search.ui;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.iflytek.lab.widget.AutoLoadMoreListView;
import com.alnedex.hmreader.R;

/**
 * Binds the views of SearchBookFragment and then calls its initView.
 */
public final class SearchBookFragment_ extends SearchBookFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_search_book, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        stateView = view.findViewById(R.id.state_view);
        listView = (AutoLoadMoreListView) view.findViewById(R.id.list_view);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh_layout);
        loadingView = view.findViewById(R.id.loading_view);
        emptyView = (TextView) view.findViewById(R.id.empty_view);
        // initView runs only after every field is bound, so it can use all of them.
        initView();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the references lets the destroyed views be freed while the fragment lives on;
        // the fields stay null until the next onViewCreated.
        stateView = null;
        listView = null;
        refreshLayout = null;
        loadingView = null;
        emptyView = null;
    }
}
