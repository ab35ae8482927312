/*
 * Wraps PurchaseDialog with type "txt" to buy a book's chapters from startChapterId on. A purchase
 * success, which also arrives when nothing is left to buy, starts ChapterLoader.download for the
 * book. The download's Boolean result decides whether the caller hears onSuccess or FAILED_ERROR.
 * Purchase failures pass through with their reason unchanged.
 */
package com.alnedex.hmreader.app.biz.user.pay.ui.dialog;

import android.annotation.SuppressLint;

import com.alnedex.hmreader.app.base.HMBaseActivity;
import com.alnedex.hmreader.app.bean.Book;
import com.alnedex.hmreader.app.biz.converter.bookview.epub.ChapterLoader;
import com.alnedex.hmreader.app.biz.user.callback.PurchaseCallback;

import io.reactivex.functions.Consumer;

/**
 * Buys the chapters of a text book from the given chapter on, for downloading them. The callers
 * hear of success once the whole book is saved on the device.
 */
public class TxtPurchaseDialog extends PurchaseDialog {

    public TxtPurchaseDialog(HMBaseActivity activity, final Book book, int startChapterId, String errorText, String from,
                             final PurchaseCallback callback) {
        super(activity, book.getBookId(), book.getName(), "txt", startChapterId, errorText, from, new PurchaseCallback() {
            // The object that subscribe returns is not kept, so the download cannot be disposed
            // from here. The annotation silences the lint check about that ignored result.
            @SuppressLint("CheckResult")
            @Override
            public void onSuccess() {
                ChapterLoader.download(book).subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean whole) throws Exception {
                        if (whole) {
                            callback.onSuccess();
                        } else {
                            callback.onFailed(FAILED_ERROR);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // A download error is reported as FAILED_ERROR, the same as a download
                        // that did not save the whole book.
                        callback.onFailed(FAILED_ERROR);
                    }
                });
            }

            @Override
            public void onFailed(int reason) {
                callback.onFailed(reason);
            }
        });
    }
}
