/*
 * Acts as the WebViewClient for a web search page. openUrl loads an engine's result URL and
 * remembers the keyword that URL carries, and every later navigation is checked against it. A
 * navigation whose URL the engine parses to a different, non-blank keyword is cancelled, and that
 * keyword is passed to the search listener, so a new search typed into the page goes back to the
 * app. Other navigations load in place. The load listener is told a page failed when an error
 * arrived between that page's start and its finish.
 */
package com.alnedex.hmreader.app.biz.book.search.presenter2;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.iflytek.lab.util.StringUtils;
import com.alnedex.hmreader.app.bean.SearchEngine;

/**
 * Shows an engine's result page in a WebView. A new search made inside that page is handed to
 * the listener instead of being loaded here.
 */
public class SearchWebPresenter extends WebViewClient {

    private final WebView webView;
    private final SearchWebSearchListener searchListener;
    private SearchWebLoadListener loadListener;
    private SearchEngine engine;
    private String currentKeyword;
    private boolean loadFailed;

    public SearchWebPresenter(Context context, WebView webView, SearchWebSearchListener listener) {
        this.webView = webView;
        this.searchListener = listener;
        webView.getSettings().setJavaScriptEnabled(true);
    }

    public void setLoadListener(SearchWebLoadListener loadListener) {
        this.loadListener = loadListener;
    }

    public void openUrl(String url, SearchEngine engine) {
        this.engine = engine;
        // The keyword of the opened URL is kept so that this load, and any other page of the same
        // search, is not taken for a new search in shouldOverrideUrlLoading.
        this.currentKeyword = engine == null ? null : engine.parseKeyword(url, null);
        loadFailed = false;
        webView.loadUrl(url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Without an engine no keyword is found, so nothing is intercepted. Example: with current
        // keyword A, a link to the engine's results for B is cancelled and B is reported; a link
        // for A, or one with no keyword, loads here.
        String keyword = engine == null ? null : engine.parseKeyword(url, null);
        if (StringUtils.isNotBlank(keyword) && !TextUtils.equals(keyword, currentKeyword)) {
            if (searchListener != null) {
                searchListener.onWebSearch(keyword);
            }
            // The load is cancelled even when no search listener is set.
            return true;
        }
        return false;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // Each page start clears the flag, so an error on an earlier page does not mark this one
        // as failed.
        loadFailed = false;
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        loadFailed = true;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (loadListener != null) {
            loadListener.onLoadFinished(!loadFailed);
        }
    }

    public interface SearchWebSearchListener {
        void onWebSearch(String keyword);
    }

    public interface SearchWebLoadListener {
        void onLoadFinished(boolean sucess);
    }
}
