/*
 * Callbacks of a chapter purchase: onPayStart and onPayEnd bracket the attempt, and between them
 * comes onPaySuccess with the chapter and the server's order, or onPayError.
 */
package com.alnedex.hmreader.app.biz.user.pay.callback;

import com.iflytek.lab.exception.IflyException;
import com.alnedex.hmreader.app.biz.book.domain.TextChapter;
import com.alnedex.hmreader.app.biz.user.domain.OrderChapterInfo;

/**
 * Progress of a chapter purchase started by the reader itself.
 */
public interface PayCallback {
    void onPayStart();

    void onPaySuccess(TextChapter chapter, OrderChapterInfo info);

    void onPayError(IflyException e);

    void onPayEnd();
}
