/*
 * Wraps a PayResultListener and passes every callback on unchanged when a listener is present. The
 * one addition is that a successful payment first starts a shelf sync of the book through
 * ShelfManager.
 */
package com.alnedex.hmreader.app.biz.book.reading.ui.component;

import com.iflytek.lab.exception.IflyException;
import com.alnedex.hmreader.app.bean.IBook;
import com.alnedex.hmreader.app.biz.book.domain.TextChapter;
import com.alnedex.hmreader.app.biz.shelf.ShelfManager;
import com.alnedex.hmreader.app.biz.user.domain.OrderChapterInfo;
import com.alnedex.hmreader.app.biz.user.pay.callback.PayResultListener;

/**
 * 阅读器发起的一次购买：购买成功后刷新书架上的这本书，再把结果交给阅读模型。
 */
public class BuyRequest implements PayResultListener {
    private final IBook book;
    /**
     * May be null. Every forward checks for it, and the shelf sync on success still runs without
     * one.
     */
    private final PayResultListener listener;

    public BuyRequest(IBook book, PayResultListener listener) {
        this.book = book;
        this.listener = listener;
    }

    @Override
    public void onPayStart() {
        if (listener != null) {
            listener.onPayStart();
        }
    }

    @Override
    public void onPaySuccess(TextChapter chapter, OrderChapterInfo orderChapterInfo) {
        // The sync is started with a bare subscribe and its outcome is not observed here. It is
        // started before the listener hears of the success.
        ShelfManager.getInstance().syncBook(book).subscribe();
        if (listener != null) {
            listener.onPaySuccess(chapter, orderChapterInfo);
        }
    }

    @Override
    public void onPayFailed(IflyException e) {
        if (listener != null) {
            listener.onPayFailed(e);
        }
    }

    @Override
    public void onPayFinished() {
        if (listener != null) {
            listener.onPayFinished();
        }
    }

    @Override
    public void onCancelled() {
        if (listener != null) {
            listener.onCancelled();
        }
    }
}
