/*
 * Wraps PurchaseDialog with type "epub" and start chapter 0 to buy a whole book. Its own callback
 * stands between the dialog and the caller. A purchase success, which also arrives when nothing is
 * left to buy, starts a DownloadTask2 for the book. Only a full download is recorded in
 * DownloadRecordStore and reported as success. Purchase failures reach the caller with their
 * reason unchanged.
 */
package com.alnedex.hmreader.app.biz.user.pay.ui.dialog;

import com.alnedex.hmreader.app.base.HMBaseActivity;
import com.alnedex.hmreader.app.bean.Book;
import com.alnedex.hmreader.app.biz.user.callback.PurchaseCallback;
import com.alnedex.hmreader.app.biz.user.download.db.DownloadRecordStore;
import com.alnedex.hmreader.app.biz.user.download.task.DownloadTask2;
import com.alnedex.hmreader.common.storage.AudioStorage;

/**
 * Buys a whole EPUB book. The callers open the whole book file on success, so the bought (or free)
 * book is downloaded, and recorded as a download, before they hear of it.
 */
public class EpubPurchaseDialog extends PurchaseDialog {

    public EpubPurchaseDialog(HMBaseActivity activity, final Book book, String errorText, String from, final PurchaseCallback callback) {
        super(activity, book.getBookId(), book.getName(), "epub", 0, errorText, from, new PurchaseCallback() {
            @Override
            public void onSuccess() {
                DownloadTask2 task = new DownloadTask2(book, 1);
                task.attachView(new DownloadTask2.DownloadListener() {
                    @Override
                    public void onNotPurchased(DownloadTask2 task) {
                        // The download reports the book as not bought, so the caller gets
                        // FAILED_ERROR, not FAILED_BALANCE.
                        callback.onFailed(FAILED_ERROR);
                    }

                    @Override
                    public void onProgress(DownloadTask2 task, float progress) {
                    }

                    @Override
                    public void onComplete(DownloadTask2 task, boolean full) {
                        if (full) {
                            // The book is recorded first, so when the caller's onSuccess runs the
                            // book is already in the download records.
                            DownloadRecordStore.getInstance().add(book, AudioStorage.getBookFile(true, book.getBookId()));
                            callback.onSuccess();
                        } else {
                            // A partial download counts as a failure for a whole-book purchase.
                            callback.onFailed(FAILED_ERROR);
                        }
                    }

                    @Override
                    public void onError(DownloadTask2 task) {
                        callback.onFailed(FAILED_ERROR);
                    }
                });
                task.start();
            }

            @Override
            public void onFailed(int reason) {
                callback.onFailed(reason);
            }
        });
    }
}
