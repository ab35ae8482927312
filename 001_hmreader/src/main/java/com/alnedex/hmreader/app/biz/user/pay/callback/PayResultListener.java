/*
 * Only onPayFinished and onCancelled have empty defaults, so an implementer must handle start,
 * success and failure. BuyActivity reports a purchase page closed without an order as onPayFailed,
 * not onCancelled.
 */
package com.alnedex.hmreader.app.biz.user.pay.callback;

import com.iflytek.lab.exception.IflyException;
import com.alnedex.hmreader.app.biz.book.domain.TextChapter;
import com.alnedex.hmreader.app.biz.user.domain.OrderChapterInfo;

/**
 * Result of a purchase through the buy page: onPayStart, then onPaySuccess or onPayFailed, then
 * onPayFinished. onCancelled answers a purchase that was never started.
 */
public interface PayResultListener {
    void onPayStart();

    void onPaySuccess(TextChapter chapter, OrderChapterInfo orderChapterInfo);

    void onPayFailed(IflyException e);

    default void onPayFinished() {
    }

    default void onCancelled() {
    }
}
