package com.alnedex.hmreader.app.biz.user.pay.ui.dialog;

import com.alnedex.hmreader.app.base.HMBaseActivity;
import com.alnedex.hmreader.app.bean.Book;
import com.alnedex.hmreader.app.biz.user.callback.PurchaseCallback;

/**
 * Buys the chapters of a text book from the given chapter on, for downloading them.
 */
public class TxtPurchaseDialog extends PurchaseDialog {

    public TxtPurchaseDialog(HMBaseActivity activity, Book book, int startChapterId, String errorText, String from,
                             PurchaseCallback callback) {
        super(activity, book.getBookId(), book.getName(), "txt", startChapterId, errorText, from, callback);
    }
}
