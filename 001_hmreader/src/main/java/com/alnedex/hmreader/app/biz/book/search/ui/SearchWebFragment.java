/*
 * Runs a keyword web search inside a WebView. A SearchPresenter turns the keyword, hot-word type
 * and scope into a URL and engine, and a SearchWebPresenter, which is also the WebView's client,
 * opens that URL. Each load stops the page in progress, scrolls back to the top, sets state 3 and
 * asks the presenter to search. The presenter answers with openSearchUrl or onNoNetwork, and the
 * end of the page load sets state 3 or 2. onDestroy detaches the presenter and destroys the
 * WebView.
 */
package com.alnedex.hmreader.app.biz.book.search.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.iflytek.lab.util.StringUtils;
import com.iflytek.lab.widget.dragscroll.ScrollableLayout;
import com.alnedex.hmreader.R;
import com.alnedex.hmreader.app.bean.SearchEngine;
import com.alnedex.hmreader.app.biz.book.readstat.WebStatistics;
import com.alnedex.hmreader.app.biz.book.reading.ui.BookReadListenActivity;
import com.alnedex.hmreader.app.biz.book.search.presenter2.SearchPresenter;
import com.alnedex.hmreader.app.biz.book.search.presenter2.SearchWebPresenter;
import com.alnedex.hmreader.app.biz.common.webview.WebViewCapture;

public class SearchWebFragment extends SearchBaseFragment {

    private ScrollableLayout scrollLayout;
    private WebView webView;
    private SearchWebPresenter webClient;
    private SearchPresenter searchPresenter;
    private String keyword;
    private int hotWordsType;
    private int scope;

    /**
     * logBundle is copied so the caller's bundle stays unchanged; path is added only when it is
     * non-null, followed by the three search arguments.
     */
    public static final SearchWebFragment newInstance(String keyword, int hotWordsType, int scope,
                                                      Bundle logBundle, String path) {
        SearchWebFragment fragment = null;
        Bundle args = null;
        if (logBundle != null) {
            args = new Bundle(logBundle);
        } else {
            args = new Bundle();
        }
        if (path != null) {
            args.putString("path", path);
        }
        args.putInt("hotWordsType", hotWordsType);
        args.putString("keyword", keyword);
        args.putInt("scope", scope);
        fragment = new SearchWebFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_search_book_web_list2, container, false);
    }

    /**
     * Order matters here. The presenter and webClient must exist before loadSearch, because
     * openSearchUrl calls webClient, and loadSearch uses scrollLayout and searchPresenter.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initPresenter();

        // The arguments fill the search terms only when setSearchParams did not set a keyword
        // before the view was created.
        if (StringUtils.isBlank(keyword)) {
            Bundle parameters = getArguments();
            if (parameters != null) {
                keyword = parameters.getString("keyword");
                hotWordsType = parameters.getInt("hotWordsType");
                scope = parameters.getInt("scope");
            }
        }

        webView = (WebView) view.findViewById(R.id.webview);
        scrollLayout = (ScrollableLayout) view.findViewById(R.id.drag_layout);
        scrollLayout.getHelper().setCurrentScrollableContainer(webView);

        webClient = new SearchWebPresenter(getContext(), webView, new SearchWebPresenter.SearchWebSearchListener() {
            @Override
            public void onWebSearch(String keyword) {
                BookReadListenActivity.webSearch(getContext(), keyword, getLogBundle());
                // The statistics report gets the fragment's own search term and the keyword the
                // page passed in.
                WebStatistics.reportSearchResult(-1, SearchWebFragment.this.keyword, keyword);
            }
        });

        webClient.setLoadListener(new SearchWebPresenter.SearchWebLoadListener() {
            @Override
            public void onLoadFinished(boolean sucess) {
                if (sucess) {
                    // A successful load shows the content (state 3) and a failed one the
                    // network error state (2), as in loadSearch and onNoNetwork.
                    setStateView(3);
                } else {
                    setStateView(2);
                }
            }
        });

        webView.setWebViewClient(webClient);
        initStateView(view, scrollLayout);

        loadSearch();
    }

    private void initPresenter() {
        if (searchPresenter == null) {
            searchPresenter = new SearchPresenter();
            searchPresenter.attachView(new SearchPresenter.SearchView() {
                @Override
                public void onNoNetwork() {
                    setStateView(2);
                }

                @Override
                public void openSearchUrl(String url, SearchEngine engine) {
                    setStateView(3);
                    webClient.openUrl(url, engine);
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (searchPresenter != null) {
            searchPresenter.detachView();
            searchPresenter = null;
        }
        // The field is cleared after the WebView is destroyed, so later setSearchParams calls only
        // store the terms and do not start a load.
        WebViewCapture.destroyWebView(webView);
        webView = null;
    }

    /**
     * Before the view exists this only stores the terms, which onViewCreated then uses in place of
     * the arguments.
     */
    public void setSearchParams(String keyword, int hotWordsType, int scope) {
        this.keyword = keyword;
        this.hotWordsType = hotWordsType;
        this.scope = scope;
        if (webView != null) {
            loadSearch();
        }
    }

    @Override
    protected void reloadData() {
        super.reloadData();
        loadSearch();
    }

    private void loadSearch() {
        // Only stopLoading is guarded, while scrollLayout and searchPresenter are used
        // unconditionally, so this must run between onViewCreated and onDestroy.
        if (webView != null) {
            webView.stopLoading();
        }
        scrollLayout.scrollTo(0, 0);
        setStateView(3);
        searchPresenter.search(keyword, hotWordsType, scope);
    }


}
