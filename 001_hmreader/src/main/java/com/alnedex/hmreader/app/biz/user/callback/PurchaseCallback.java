/*
 * Callers implement it to learn whether the purchase went through or why not.
 */
package com.alnedex.hmreader.app.biz.user.callback;

/**
 * Result of a whole-book purchase dialog; reason is one of the dialog's FAILED_* codes.
 */
public interface PurchaseCallback {
    void onSuccess();

    void onFailed(int reason);
}
