/*
 * Runs a round trip for a page's html. queryHtml injects a script that calls onHtml on the named
 * bridge with the page markup and a url. onHtml, called off the main thread, posts the result to
 * the callback on the view's thread. executeJS is the shared way to run a script and is also used
 * by DOMContentLoadedTool.
 */
package com.alnedex.hmreader.app.biz.book.search.presenter;

import android.annotation.SuppressLint;
import android.os.Build;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONObject;

/**
 * Reads the html of the page shown in a WebView through a JavaScript bridge of the given name.
 */
public class ExtractHTMLTool {

    private final WebView webView;
    private final String bridgeName;
    private final HtmlExtractCallback callback;

    @SuppressLint({"JavascriptInterface", "AddJavascriptInterface", "SetJavaScriptEnabled"})
    public ExtractHTMLTool(WebView webView, String bridgeName, HtmlExtractCallback callback) {
        this.webView = webView;
        this.bridgeName = bridgeName;
        this.callback = callback;
        webView.getSettings().setJavaScriptEnabled(true);
        // The injected script calls the bridge by this name, so queryHtml reaches only the
        // instance registered under bridgeName.
        webView.addJavascriptInterface(this, bridgeName);
    }

    /**
     * Asks the page for its html; the callback gets it on the main thread with the url given (or
     * the page's own url when none is given).
     */
    public void queryHtml(String url) {
        // JSONObject.quote makes the url a quoted and escaped JavaScript string literal. A null
        // url makes the script pass location.href instead.
        String urlExpr = url == null ? "location.href" : JSONObject.quote(url);
        // The markup is rebuilt as '<html>' + innerHTML + '</html>', so the attributes of the html
        // element itself are not included.
        executeJS(webView, "javascript:window." + bridgeName + ".onHtml('<html>'+document.documentElement.innerHTML+'</html>',"
                + urlExpr + ");");
    }

    @JavascriptInterface
    public void onHtml(final String html, final String url) {
        webView.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onHtmlExtracted(html, url);
                }
            }
        });
    }

    /**
     * Runs a script in the page, on the main thread.
     */
    public static void executeJS(final WebView webView, final String js) {
        // A null view does nothing.
        if (webView == null) {
            return;
        }
        // Posting keeps every WebView call on the view's thread, even when called from a bridge
        // callback.
        webView.post(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // evaluateJavascript, available from KitKat on, takes the bare script, so a
                    // leading javascript: prefix is stripped. Older versions load the text as a
                    // javascript: url, which needs the prefix.
                    webView.evaluateJavascript(js.startsWith("javascript:") ? js.substring("javascript:".length()) : js, null);
                } else {
                    webView.loadUrl(js);
                }
            }
        });
    }

    public interface HtmlExtractCallback {
        void onHtmlExtracted(String html, String url);
    }
}
