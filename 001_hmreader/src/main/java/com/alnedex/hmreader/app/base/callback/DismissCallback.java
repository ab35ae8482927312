package com.alnedex.hmreader.app.base.callback;

/**
 * Called when a dialog was dismissed.
 */
public interface DismissCallback {
    void onDismiss();
}
