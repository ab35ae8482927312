package com.alnedex.hmreader.app.biz.common.ui;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.alnedex.hmreader.R;
import com.alnedex.hmreader.app.biz.book.detail.ui.BookDetailActivity;

/**
 * Shows an H5 page of the server in a WebView; the hosting page may give it a JavaScript bridge
 * (window.HMBridge).
 */
public class BrowserFragment extends Fragment {

    public static final String JS_BRIDGE_NAME = "HMBridge";
    private static final String ARG_TITLE = "title";
    private static final String ARG_URL = "url";
    private static final String ARG_LOG = "log.bundle";

    private WebView webView;
    private ProgressBar progressBar;
    /**
     * Kept so that a bridge set before onCreateView is added once the WebView exists. It is added
     * again whenever the view is recreated.
     */
    private Object jsBridge;

    public static BrowserFragment newInstance(String title, String url, Bundle logBundle) {
        BrowserFragment fragment = new BrowserFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_URL, url);
        args.putBundle(ARG_LOG, logBundle);
        fragment.setArguments(args);
        return fragment;
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.c2_fragment_browser, container, false);
        webView = (WebView) view.findViewById(R.id.web_view);
        progressBar = (ProgressBar) view.findViewById(R.id.web_progress);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // a book of the page: "hmreader://book?bookId=ID" opens its detail, as in the store
                Uri uri = Uri.parse(url);
                // Only this scheme and host are intercepted. Returning false lets the WebView load
                // every other url itself.
                if ("hmreader".equals(uri.getScheme()) && "book".equals(uri.getHost())) {
                    // getQueryParameter gives null when the link has no bookId, and that null is
                    // passed on as is.
                    BookDetailActivity.start(getContext(), uri.getQueryParameter("bookId"), getArguments().getBundle(ARG_LOG));
                    return true;
                }
                return false;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
                // The bar hides once progress reaches 100 and shows again when a new load reports
                // less.
                progressBar.setVisibility(newProgress >= 100 ? View.GONE : View.VISIBLE);
            }
        });
        if (jsBridge != null) {
            webView.addJavascriptInterface(jsBridge, JS_BRIDGE_NAME);
        }
        // With no arguments or no url, the WebView stays blank.
        String url = getArguments() != null ? getArguments().getString(ARG_URL) : null;
        if (url != null) {
            webView.loadUrl(url);
        }
        return view;
    }

    public WebView getWebView() {
        return webView;
    }

    /** The page's JavaScript bridge; set before the fragment's view is made, or it is added now. */
    @SuppressLint({"JavascriptInterface", "AddJavascriptInterface"})
    public void setJsBridge(Object bridge) {
        this.jsBridge = bridge;
        // When there is no WebView yet, only the field is set, and onCreateView adds the bridge
        // later.
        if (webView != null && bridge != null) {
            webView.addJavascriptInterface(bridge, JS_BRIDGE_NAME);
        }
    }

    /** Goes back in the page history; false when there is none. */
    public boolean goBack() {
        // Also returns false after onDestroyView, once the field is null.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    @Override
    public void onDestroyView() {
        if (webView != null) {
            // The WebView is removed from its parent before destroy(), then the field is nulled so
            // that goBack and setJsBridge treat it as gone.
            ViewGroup parent = (ViewGroup) webView.getParent();
            if (parent != null) {
                parent.removeView(webView);
            }
            webView.destroy();
            webView = null;
        }
        super.onDestroyView();
    }
}
