/*
 * Static helpers around a WebView. capture draws the part currently scrolled into view onto a new
 * bitmap. attach and detach resume and pause the page around that use, and destroyWebView tears a
 * view down. All of them accept null and then do nothing.
 */
package com.alnedex.hmreader.app.biz.common.webview;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.ViewGroup;
import android.webkit.WebView;

/**
 * WebView helpers: drawing the page into a bitmap (web book covers) and the page's lifecycle.
 */
public class WebViewCapture {

    /** Draws the visible part of the page into a bitmap of the given size. */
    public static Bitmap capture(WebView webView, int width, int height) {
        if (webView == null || width <= 0 || height <= 0) {
            return null;
        }
        // RGB_565 has no alpha and takes two bytes per pixel, half the memory of ARGB_8888.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        // Shifting by the scroll offset lines the canvas up with the visible area, so the bitmap
        // shows what is on screen rather than the top of the page.
        canvas.translate(-webView.getScrollX(), -webView.getScrollY());
        webView.draw(canvas);
        return bitmap;
    }

    /** Lets the page draw its whole content so that it can be captured. */
    public static void attach(WebView webView) {
        if (webView != null) {
            webView.setDrawingCacheEnabled(true);
            // resumeTimers acts on all WebViews in the process, not only this one.
            webView.resumeTimers();
            webView.onResume();
        }
    }

    public static void detach(WebView webView) {
        if (webView != null) {
            webView.setDrawingCacheEnabled(false);
            // Only this page is paused; the timers resumed in attach keep running.
            webView.onPause();
        }
    }

    public static void destroyWebView(WebView webView) {
        if (webView == null) {
            return;
        }
        // The view is taken out of its parent before destroy, so it is no longer attached to the
        // window when destroyed.
        if (webView.getParent() instanceof ViewGroup) {
            ((ViewGroup) webView.getParent()).removeView(webView);
        }
        webView.stopLoading();
        webView.removeAllViews();
        webView.destroy();
    }
}
