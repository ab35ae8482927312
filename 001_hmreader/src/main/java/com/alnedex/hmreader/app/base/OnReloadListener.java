/*
 * Listener for the reload tap on a page's failure layer.
 */
package com.alnedex.hmreader.app.base;

/**
 * Called when the user taps "reload" on an error page.
 */
public interface OnReloadListener {
    void onClickReload();
}
