/*
 * Registers itself as a JavaScript interface on a WebView and injects a script that calls onLoaded
 * once the DOM is ready. install can be called again for each page. The bridge is added only when
 * the WebView changes, while the callback is replaced and the script rerun on every call. onLoaded
 * arrives on a thread other than the view's, so it posts the callback to the view.
 */
package com.alnedex.hmreader.app.biz.book.search.presenter;

import android.annotation.SuppressLint;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

/**
 * Tells when the page in a WebView has its DOM loaded, through a JavaScript bridge.
 */
public class DOMContentLoadedTool {

    private static final String BRIDGE = "HM_DomLoadedBridge";

    private WebView webView;
    private DomLoadedCallback callback;

    @SuppressLint({"JavascriptInterface", "AddJavascriptInterface", "SetJavaScriptEnabled"})
    public void install(WebView webView, DomLoadedCallback callback) {
        this.callback = callback;
        // The interface is not added again for the same view. A new view gets its own bridge, and
        // the previous view keeps the one it already had.
        if (this.webView != webView) {
            this.webView = webView;
            webView.getSettings().setJavaScriptEnabled(true);
            webView.addJavascriptInterface(this, BRIDGE);
        }
        // A page already past loading reports at once, otherwise on its DOMContentLoaded event.
        ExtractHTMLTool.executeJS(webView, "javascript:(function(){if(document.readyState!='loading'){window." + BRIDGE
                + ".onLoaded();}else{document.addEventListener('DOMContentLoaded',function(){window." + BRIDGE + ".onLoaded();});}})();");
    }

    @JavascriptInterface
    public void onLoaded() {
        // Copied to a local so the posted Runnable uses the view current at call time. callback,
        // by contrast, is read when the Runnable runs, so a callback replaced in between gets the
        // event.
        final WebView view = webView;
        if (view == null) {
            return;
        }
        view.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onDomContentLoaded(view);
                }
            }
        });
    }

    public interface DomLoadedCallback {
        void onDomContentLoaded(WebView webView);
    }
}
