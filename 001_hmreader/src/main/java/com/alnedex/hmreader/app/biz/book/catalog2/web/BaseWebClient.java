/*
 * Decides, per url, whether the WebView loads it or an outside app does, and sends download links
 * outside too; subclasses supply the Context used to start those apps.
 */
package com.alnedex.hmreader.app.biz.book.catalog2.web;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.iflytek.lab.util.Logging;

/**
 * WebView client of the web reading pages: pages stay in the WebView; other schemes (apps,
 * phone, mail) and downloads are handed to the system.
 */
public abstract class BaseWebClient extends WebViewClient implements DownloadListener {

    protected WebView webView;

    protected abstract Context getContext();

    protected abstract View getRootView();

    /**
     * @return true when the url was handled here instead of loading in the WebView
     */
    protected boolean interceptUrl(WebView view, String url) {
        if (url == null) {
            return true;
        }
        // A url without a scheme, such as a relative path, gives null here, matches none of the
        // four schemes and is sent outside.
        String scheme = Uri.parse(url).getScheme();
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme) || "about".equalsIgnoreCase(scheme)
                || "javascript".equalsIgnoreCase(scheme)) {
            return false;
        }
        // For example, tel:123 has the scheme tel, so a system app views it, and returning true
        // keeps the WebView from loading it.
        openOutside(url);
        return true;
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        openOutside(url);
    }

    private void openOutside(String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // Lets the start succeed even when getContext() is not an Activity, which Android
            // otherwise refuses.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logging.d("BaseWebClient", "没有能打开的应用: " + url);
        }
    }
}
